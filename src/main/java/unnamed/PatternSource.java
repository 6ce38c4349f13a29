package unnamed;

/**
 * Reads and writes antenna models by name; load receives the interpolation flag unchanged from the
 * caller.
 */
public interface PatternSource {
   AntennaModel load(Settings settings, String source, boolean interpolation);

   boolean save(Settings settings, AntennaModel am, String fileName);
}
