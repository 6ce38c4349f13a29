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
	private final String inputPath;
	private final String otherPath;
	private final String outputPath;

	private final Component parent;

	public DiffWorker(final Settings context, final Component mw, final String inp, final String compare, final String output) {
		this.context = context;
		inputPath = inp;
		otherPath = compare;
		outputPath = output;
		parent = mw;
	}

	@Override
	public final void run() {
		// If this returns null, an error was already shown, so nothing is written.
		HashMap values = DiffDialog.loadValues(context, parent, otherPath);
		if (values == null) return;
		int lineNumber = 0;
		BufferedWriter w = null; 
		BufferedReader r = null;
		boolean completed = false;
		try {
			w = new BufferedWriter(new FileWriter(outputPath));
			// The output always starts with this header line, even if reading later fails.
			w.write("X\tY\tCE(V/m)\n");
			String str = null;
			r = new BufferedReader(new FileReader(inputPath));
			while ((str = r.readLine()) != null) {
				lineNumber += 1;
				// Skip the first input line as a header.
				if (lineNumber > 1) {
					StringTokenizer tk = new StringTokenizer(str);
					Point2d c = new Point2d(Float.parseFloat(tk.nextToken()), Float.parseFloat(tk.nextToken()));
					float v = Float.parseFloat(tk.nextToken());
					float toWrite = v;
					Float vv = (Float)values.get(c);
					// Where the coordinates match, write the other file's value minus this one.
					// For example, 3.5 and 2.0 give 1.5. Otherwise the input value is copied
					// unchanged.
					if (vv != null) toWrite = vv - v;
					w.write(c.getX() + "\t" + c.getY() + "\t" + toWrite + "\n");
				}
			}
			completed = true;
		} catch (Exception ex) {
			// After a failure only this error is shown, not the completion message.
			AppUtils.showMessage(parent, ex.toString(), context.translate("ERROR"));
		} finally {
			// chiudo il buffer
			if (w != null) try {
				w.close();
			} catch (Exception ex) {
			}
			if (r != null) try {
				r.close();
			} catch (Exception ex) {
			}
			if (completed)
				AppUtils.showMessage(parent, context.translate("DiffCompleted") + ": " + outputPath, context.translate("OperationCompleted"));
		}
	}
	
}
