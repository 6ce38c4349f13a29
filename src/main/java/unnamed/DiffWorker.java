/*
 * Thread that subtracts one field file from another: it first loads the other file into a map by
 * point, then reads the input file line by line and writes X, Y and the other value minus the
 * input value. A point missing from the other file keeps its input value. A header line is written
 * first, and a completion message is shown only if every line was written.
 */
package unnamed;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Worker thread that writes the point-by-point difference between two field files.
 */
public final class DiffWorker extends Thread {

	// settings and task
	private final Settings context;
	/**
	 * The file read line by line; its points set the rows of the output.
	 */
	private final String inputPath;
	/**
	 * The file loaded whole into a map and looked up by point.
	 */
	private final String otherPath;
	private final String outputPath;

	private final Component parent;

	public DiffWorker(final Settings context, final Component parent, final String inputPath, final String otherPath, final String outputPath) {
		this.context = context;
		this.inputPath = inputPath;
		this.otherPath = otherPath;
		this.outputPath = outputPath;
		this.parent = parent;
	}

	@Override
	public final void run() {
		// Null means loadValues has already shown the error, so nothing is written.
		HashMap otherValues = DiffDialog.loadValues(context, parent, otherPath);
		if (otherValues == null) return;
		int lineNumber = 0;
		BufferedWriter writer = null; 
		BufferedReader reader = null;
		boolean completed = false;
		try {
			writer = new BufferedWriter(new FileWriter(outputPath));
			writer.write("X\tY\tCE(V/m)\n");
			String line = null;
			reader = new BufferedReader(new FileReader(inputPath));
			while ((line = reader.readLine()) != null) {
				lineNumber += 1;
				// The first line of the input is a header and is skipped.
				if (lineNumber > 1) {
					StringTokenizer tokens = new StringTokenizer(line);
					Point2d point = new Point2d(Float.parseFloat(tokens.nextToken()), Float.parseFloat(tokens.nextToken()));
					float value = Float.parseFloat(tokens.nextToken());
					float toWrite = value;
					Float otherValue = (Float)otherValues.get(point);
					// For example, input 2.5 and other 4.0 write 1.5; a point missing from the
					// other file writes 2.5.
					if (otherValue != null) toWrite = otherValue - value;
					writer.write(point.getX() + "\t" + point.getY() + "\t" + toWrite + "\n");
				}
			}
			// Set only after the last line, so a failure part-way leaves it false.
			completed = true;
		} catch (Exception ex) {
			// After a failure only this error is shown, not the completion message.
			AppUtils.showMessage(parent, ex.toString(), context.translate("ERROR"));
		} finally {
			// chiudo il buffer
			if (writer != null) try {
				writer.close();
			} catch (Exception ex) {
			}
			if (reader != null) try {
				reader.close();
			} catch (Exception ex) {
			}
			// Checked after both streams are closed, so the message refers to a complete file.
			if (completed)
				AppUtils.showMessage(parent, context.translate("DiffCompleted") + ": " + outputPath, context.translate("OperationCompleted"));
		}
	}
	
}
