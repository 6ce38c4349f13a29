package unnamed;

/**
 * Pattern with constant areas.
 */
public final class NearestPattern extends GridPattern {

   public NearestPattern(double[][] values, Point2d gridOrigin, Point2d gridStep) {
      super(values, gridOrigin, gridStep);
   }

   @Override
   public final double gainAt(Point2d p) {
      // Converts p to grid units: (p - origin) / step.
      p = Point2d.subtract(p, origin);
      p = Point2d.multiply(p, new Point2d(1 / step.getX(), 1 / step.getY()));
      double gridX = p.getX();
      double gridY = p.getY();
      // Rounds down: 2.7 steps selects index 2 and -0.3 steps index -1. Points past the grid
      // return the -9999 sentinel.
      int x = (int) Math.floor(gridX);
      int y = (int) Math.floor(gridY);
      try {
         return values[y][x];
      } catch (ArrayIndexOutOfBoundsException e) {
         return -9999;
      }
   }
}
