package unnamed;

/**
 * Antenna patterns are functions that returns arbitrary gain in any point belonging to a grid.
 */
public abstract class AntennaPattern {
   /**
    * Returns the antenna gain at the given point.
    * @param p the argument used as input.
    * @return a value representing an arbitrary gain in that point.
    */
   public abstract double gainAt(Point2d p);

   /**
    * The gain at the given point.
    * @param x abscissa.
    * @param y ordinate.
    * @return a value representing an unspecified gain in that point.
    */
   public final double gainAt(double x, double y) {return gainAt(new Point2d(x, y));}

   /**
    * Anything that comes in a matrix.
    * @return a bidimensional table.
    */
   public abstract double[][] getValues();

   /**
    * The position of the first grid point.
    * @return a point.
    */
   public abstract Point2d getOrigin();

   /**
    * The horizontal and vertical interval between adjacent grid points.
    * @return a vector.
    */
   public abstract Point2d getStep();

   /**
    * Pulls nSamplesX*nSamplesY values around the specified point, with the given step.
    * @param nSamplesX number of column of the resulting matrix.
    * @param nSamplesY number of row of the resulting matrix.
    * @param around the centre of the sampled area.
    * @param step the interval between values.
    * @return the matrix resulting from the sampling.
    */
   public final double[][] sample(int nSamplesX, int nSamplesY, Point2d around, double step) {
      // Non-positive counts give an empty matrix instead of an exception.
      if (nSamplesX <= 0
            || nSamplesY <= 0) {
         return new double[0][0];
      }

      // Rows are y, columns are x.
      double[][] result = new double[nSamplesY][nSamplesX];
      for (int j = 0; j < nSamplesY; ++j) {
         // Integer division centres the samples: n=5 gives offsets -2..+2; n=4 gives (4-1)/2=1,
         // offsets -1..+2, so the extra sample of an even count lies on the positive side.
         final double y = around.getY() + (j - ((nSamplesY - 1) / 2)) * step;
         for (int i = 0; i < nSamplesX; ++i) {
            final double x = around.getX() + (i - ((nSamplesX - 1) / 2)) * step;
            result[j][i] = gainAt(x, y);
         }
      }
      return result;
   }
}
