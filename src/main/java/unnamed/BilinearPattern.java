package unnamed;

/**
 * Pattern interpolated bilinearly between grid points.
 */
public final class BilinearPattern extends GridPattern {

   public BilinearPattern(double[][] values, Point2d gridOrigin, Point2d gridStep) {
      super(values, gridOrigin, gridStep);
   }

   @Override
   public final double gainAt(Point2d p) {
      // Same conversion to grid units as NearestPattern.
      p = Point2d.subtract(p, origin);
      p = Point2d.multiply(p, new Point2d(1 / step.getX(), 1 / step.getY()));
      double gridX = p.getX();
      double gridY = p.getY();
      int x = (int) Math.floor(gridX);
      int y = (int) Math.floor(gridY);
      // Fractions inside the cell, e.g. gridX=2.25 gives x=2, fracX=0.25.
      double fracX = gridX - x, fracY = gridY - y;
      try {
         // Beyond the first or last row the value is clamped to that row and interpolated along x
         // only. Beyond the columns it is clamped and interpolated along y. Corners return the
         // corner value.
         if (y < 0 || y >= values.length - 1) {
            if (y < 0) {
               if (x < 0) {
                  return values[0][0];
               } else {
                  if (x >= values[0].length - 1) {
                     return values[0][values[0].length - 1];
                  } else {
                     return lerp(values[0][x], values[0][x + 1], fracX);
                  }
               }
            } else {
               if (x < 0) {
                  return values[values.length - 1][0];
               } else {
                  if (x >= values[values.length - 1].length - 1) {
                     return values[values.length - 1][values[values.length - 1].length - 1];
                  } else {
                     return lerp(values[values.length - 1][x], values[values.length - 1][x + 1], fracX);
                  }
               }
            }
         } else {
            if (x < 0 || x >= values[y].length - 1) {
               if (x < 0) {
                  return lerp(values[y][0], values[y + 1][0], fracY);
               } else {
                  return lerp(values[y][values[y].length - 1],
                              values[y + 1][values[y + 1].length - 1], fracY);
               }
            } else {
               // Weights sum to 1: fracX=0.25, fracY=0.5 gives 0.375, 0.125, 0.375, 0.125.
               double fXY = (1 - fracX) * (1 - fracY) * values[y][x] + fracX * (1 - fracY) * values[y][x + 1]
                          + (1 - fracX) * (    fracY) * values[y + 1][x] + fracX * (    fracY) * values[y + 1][x + 1];
               return fXY;
            }
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         // Index errors, e.g. from rows of unequal length, give the same sentinel as
         // NearestPattern.
         return -9999.0;
      }
   }

   /**
    * Mixes linearly the given values.
    * @param v0 first value.
    * @param v1 second value.
    * @param t parameter.
    * @return a combination of v0 and v1, with weights 1 - t and t respectively.
    */
   private static double lerp(double v0, double v1, double t) {
      // t=0 gives v0 and t=1 gives v1; t outside [0,1] extrapolates.
      return (1 - t) * v0 + t * v1;
   }
}
