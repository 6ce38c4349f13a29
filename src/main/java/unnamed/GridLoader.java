/*
 * Contract for reading grid data into an AntennaPattern, optionally with bilinear interpolation.
 */
package unnamed;

public interface GridLoader {
  AntennaPattern read( Settings settings, boolean bilinearInterpolation );
  
}
