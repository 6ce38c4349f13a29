package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes one "x y value" line per cell, as XyzGridLoader reads it back. Row i gives y = origin.y +
 * i·step.y and column j gives x. With origin (0,0) and step (5,5), cell [2][3] is written as "15.0 10.0 v".
 */
public final class XyzGridWriter implements GridWriter {

	@Override
	public final boolean write(AntennaPattern pattern, String path) throws IOException {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(path));
			final double[][] values = pattern.getValues();
			final Point2d origin = pattern.getOrigin();
			final Point2d step = pattern.getStep();
			double y;
			for (int i = 0; i < values.length; i++) {
				y = origin.getY() + step.getY() * i;
				for (int j = 0; j < values[i].length; j++) {
					out.write((origin.getX() + step.getX() * j) + " " + y + " " + values[i][j] + "\n");
				}
			}
			// Closed here so that a failed final flush throws instead of being dropped below.
			out.close();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final Exception ex2) {
				}
			}
		}
		// Success is always reported, and write failures surface only as IOException.
		return true;
	}
}
