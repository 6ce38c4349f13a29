/*
 * Returns one stored value at every point, and reports it as a one-by-one value table whose origin
 * and step are both the zero point.
 */
package unnamed;

/**
 * Always returns the same value.
 */
public final class ConstantPattern extends AntennaPattern {
   private double value;
   
   public ConstantPattern(double value) {
      this.value = value;
   }
   
   @Override 
   public final double gainAt(Point2d p) {
      return value;
   }

   @Override
   public final double[][] getValues() {
      return new double[][]{{value}};
   }

   @Override public final Point2d getOrigin() {return Point2d.ZERO;}
   @Override public final Point2d getStep() {return Point2d.ZERO;}
}
