/*
 * Writes an AntennaPattern grid to a path, returning a success flag.
 */
package unnamed;

import java.io.IOException;

public interface GridWriter {
	boolean write(AntennaPattern pattern, String path) throws IOException;
}
