package unnamed;

/**
 * Reads and writes antenna models by name; load receives the warning flag unchanged from the
 * caller.
 */
public interface PatternSource {
   AntennaModel load(Settings settings, String source, boolean warn);

   boolean save(Settings settings, AntennaModel model, String fileName);
}
