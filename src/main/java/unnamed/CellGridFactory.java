/*
 * Opens a packed, centred progress window sized by the settings' cores-per-simulation value and
 * returns the panel, which the caller then drives through the progress methods it inherits.
 */
package unnamed;

import javax.swing.JFrame;

public final class CellGridFactory extends ProgressPanel {

	public static CellGridFactory show(Settings context, String windowTitle, String firstTaskName,
			String secondTaskName) {
		JFrame frame = new JFrame(windowTitle);
		CellGridFactory panel = new CellGridFactory(context, frame, firstTaskName, secondTaskName);
		frame.add(panel);
		frame.pack();
		AppUtils.centerFrame(frame);
		frame.setVisible(true);
		return panel;
	}
	
	private CellGridFactory(Settings context, JFrame frame, String firstTaskName, String secondTaskName) {
		super(context, frame, context.coresPerSimulation, firstTaskName);
	}
}
