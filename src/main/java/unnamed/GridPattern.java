package unnamed;

/**
 * Superclass for patterns plotted as 2D data grids.
 */
public abstract class GridPattern extends AntennaPattern {
   /** The input table. */
   protected final double[][] values;
   /** The position of the first point. */
   protected final Point2d origin;
   /** The interval between values. */
   protected final Point2d step;
   
   /**
    * The array is stored as given, so changes made through getValues() show in later gainAt calls.
    * Rows are y, columns are x.
    */
   public GridPattern(double[][] values, Point2d gridOrigin, Point2d gridStep) {
      this.values = values;
      origin = gridOrigin;
      step = gridStep;
   }

   @Override public final double[][] getValues() {return values;}
   @Override public final Point2d getOrigin() {return origin;}
   @Override public final Point2d getStep() {return step;}
}
