package unnamed;

/**
 * A helper for horizontal sections of {@link AntennaModel}.
 */
public final class CircularPattern {
   /**
    * Two samples at minus infinity: every direction gives no gain, and sectorWidth is 180.
    */
   public static final CircularPattern EMPTY = 
         new CircularPattern(new double[] {Double.NEGATIVE_INFINITY, 
                                           Double.NEGATIVE_INFINITY});
   
   public final double sectorWidth;
   private final double invSectorWidth;
   public final double[] gains;
   /**
    * Equals about 3.0103, the drop below the maximum that marks a beam edge.
    */
   private static double threshold = Math.log10(1024.0);
   
   /**
    * Converts a monodimensional array of any length into a circular pattern.
    * @param values points regularly spaced on a 360 degrees circle.
    */
   public CircularPattern(double[] values) {
      gains = values;
      // e.g. 360 samples give 1 degree and 72 give 5. An empty array gives an infinite width.
      sectorWidth = 360.0 / gains.length;
      invSectorWidth = 1.0 / sectorWidth;
   }
   
   /**
    * Samples the pattern using linear interpolation.
    * 
    * @param degrees azimuth.
    * @return the neighbouring gains and their weights.
    */
   public final DataSourceXmlParser sampleAt(double degrees) {
      DataSourceXmlParser result = new DataSourceXmlParser();
      // Only one wrap is applied, so degrees in [0, 720) work. Below -sectorWidth the index goes
      // negative and the array access throws.
      int index = (int) (degrees * invSectorWidth);
      if (index >= gains.length) {
         index -= gains.length;
         degrees -= 360;
      }
      result.firstValue = gains[index];
      result.scale = index * sectorWidth;
      // Fraction of the sector past the lower sample. With 72 samples at 12 degrees: index 2,
      // scale 10, first 0.4, second 0.6.
      result.first = (degrees - result.scale) * invSectorWidth;
      result.second = 1 - result.first;
      // The last sector pairs with gains[0], so angles just below 360 blend with the 0 degree
      // sample.
      ++index;
      if (index < gains.length) {
         result.secondValue = gains[index];
      } else {
         // elements wrap up
         result.secondValue = gains[0];
      }
      return result;
   }
   
   /**
    * Finds the index of the strongest element of the internal array.
    * 
    * @return the index of the maximum.
    */
   public int indexOfMax() {
      // An empty array gives 0. On ties the first index wins.
      if (gains.length <= 0)
         return 0;
      double max = gains[0];
      int maxIndex = 0;
      for (int j = 1; j < gains.length; ++j) {
         if (gains[j] > max) {
            max = gains[j];
            maxIndex = j;
         }
      }
      return maxIndex;
   }
   
   /**
    * Finds the maximum antenna gain.
    * 
    * @return the value of the highest gain.
    */
   public final double maxGain() {
      if (gains.length > 0)
         return gains[indexOfMax()];
      else
         return 0;
   }
   
   /**
    * Searches the pattern to locate the leftmost point where the antenna gain is 3dB
    * lower than the maximum.
    * 
    * @return the angle that identifies the left extreme of the azimuthal width of 
    * an horizontal pattern.
    */
   private double leftBeamEdge() {
      // Scans from index 0, not from the maximum, for the first adjacent pair where (max - gain -
      // threshold) changes sign or is zero, and returns the angle of the lower-gain sample of that
      // pair. Returns 0 when no pair crosses.
      int maxIndex = indexOfMax();
      for (int j = 1; j < gains.length - 1; ++j) {
         if ((gains[maxIndex] - gains[j] - threshold) * (gains[maxIndex] - gains[j - 1] - threshold) <= 0) {
            return (gains[j] < gains[j - 1] ? j : j - 1) * sectorWidth;
         }
      }
      return 0;
   }
   
   /**
    * Searches the pattern to locate the rightmost point where the antenna gain is 3dB
    * lower than the maximum.
    * 
    * @return the angle that identifies the right extreme of the azimuthal width of 
    * an horizontal pattern.
    */
   private double rightBeamEdge() {
      int maxIndex = indexOfMax();
      // Same test, scanning down from the last index.
      for (int j = gains.length - 1; j > 0; --j) {
         if ((gains[maxIndex] - gains[j] - threshold) * (gains[maxIndex] - gains[j - 1] - threshold) <= 0) {
            return (gains[j] < gains[j - 1] ? j : j - 1) * sectorWidth;
         }
      }
      return 0;
   }
   
   /**
    * Determines the HPBW (Half Power Beam Width) 
    * 
    * @return width in degrees.
    */
   public final double beamWidth() {
      double leftEdge = leftBeamEdge();
      double rightEdge = rightBeamEdge();
      // Edges above 180 are folded to 360 - edge, and the larger one is returned: edges 30 and 330
      // both give 30.
      return Math.max((leftEdge > 180 ? 360 - leftEdge : leftEdge), (rightEdge > 180 ? 360 - rightEdge : rightEdge));
   }
   
   /**
    * Finds the gain in a specified direction.
    * @param degrees azimuthal angle that lies between 0 and 360.
    * 
    * @return the gain value.
    */
   public final double gainAt(double degrees) {
      // Nearest lower sample with no interpolation; same single wrap as sampleAt.
      int index = (int) (degrees * invSectorWidth);
      if (index >= gains.length) {
         index -= gains.length;
      }
      return gains[index];
   }
}
