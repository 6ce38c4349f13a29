package unnamed;

import javax.swing.JFrame;

/**
 * ProgressPanel whose core count starts from context.coresPerSimulation; show packs once and sets
 * no frame icon.
 */
public final class CellGridFactory extends ProgressPanel {

	public static CellGridFactory show(Settings context, String windowTitle, String firstTaskName,
			String addDummyPadding) {
		JFrame frame = new JFrame(windowTitle);
		CellGridFactory panel = new CellGridFactory(context, frame, firstTaskName, addDummyPadding);
		frame.add(panel);
		frame.pack();
		AppUtils.centerFrame(frame);
		frame.setVisible(true);
		return panel;
	}
	
	private CellGridFactory(Settings context, JFrame frame, String firstTaskName, String addDummyPadding) {
		super(context, frame, context.coresPerSimulation, firstTaskName);
	}
}
