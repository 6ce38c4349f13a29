/*
 * Dialog asking for two field files and a result file, then starting a DiffWorker that writes
 * their point-by-point difference. OK checks that all three paths are filled in, starts the worker
 * on its own thread and closes the frame straight away, so the worker's messages report the
 * outcome. The static loadValues reads a field file into a map from point to value and is used by
 * the worker for the second file.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 
 * Dialog to compute the difference between two field files.
 *
 */
public final class DiffDialog extends BasePanel {

	private final JFrame frame;
	private final JTextField firstFileField;
	private final JTextField secondFileField;
	private final JTextField resultField;

	public static void show(final Settings context) {
		JFrame frame = new JFrame(context.translate("TitleCalculateDiff"));
		DiffDialog dlg = new DiffDialog(context, frame);
		frame.add(dlg);
		frame.pack();
		AppUtils.centerFrame(frame);
		frame.setVisible(true);
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.DiffFields;
	}

	private DiffDialog(final Settings context, final JFrame frame) {
		super(context);
		this.frame = frame;

		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(0, 2));

		firstFileField = new JTextField();
		secondFileField = new JTextField();
		resultField = new JTextField();

		// activate select on tab 
		if (context.onTabSelectAll) {
			firstFileField.addFocusListener(SelectAllOnFocus.INSTANCE);
			secondFileField.addFocusListener(SelectAllOnFocus.INSTANCE);
			resultField.addFocusListener(SelectAllOnFocus.INSTANCE);
		}

		mainPanel.add(new JLabel(context.translate("Field1")));
		mainPanel.add(AppUtils.filePickerPanel(this, firstFileField, context.translate("FileTXT"), "txt"));
		mainPanel.add(new JLabel(context.translate("Field2")));
		mainPanel.add(AppUtils.filePickerPanel(this, secondFileField, context.translate("FileTXT"), "txt"));

		mainPanel.add(new JLabel(context.translate("FieldResult")));
		mainPanel.add(AppUtils.filePickerPanel(this, resultField, context.translate("FileTXT"), "txt"));

		// OK/Cancel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());


		JButton okButton = new JButton(context.translate(context.translate("OK")));
		okButton.addActionListener((e) -> {
			// All three paths are required; with any empty the dialog stays open and shows an
			// error.
			if (firstFileField.getText().isEmpty() || secondFileField.getText().isEmpty() || resultField.getText().isEmpty()) AppUtils.showMessage(this, context.translate("InsertDestination"), context.translate("ERROR"));
			else {
				// The worker runs by itself, so disposing the frame right after does not stop it.
				new DiffWorker(context, this, firstFileField.getText(), secondFileField.getText(), resultField.getText()).start();
				frame.dispose();
			}
		});

		JButton cancelButton = new JButton(context.translate(context.translate("CANCEL")));
		cancelButton.addActionListener((e) -> { frame.dispose(); });

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);;

		add(mainPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(400, 112));
	}

	/**
	 * 
	 * Load values and positions from a file.
	 * 
	 */
	public static HashMap loadValues(final Settings context, final Component dialog, final String filePath) {
		// Skips the first line as a header; each further line gives X, Y and a value separated by
		// whitespace, any extra tokens being ignored. A point seen twice keeps its last value.
		HashMap result = new HashMap();
		BufferedReader reader = null;
		int lineNumber = 0;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			String line = null;
			while ((line = reader.readLine()) != null) {
				lineNumber += 1;
				if (lineNumber > 1) {
					StringTokenizer tokens = new StringTokenizer(line);
					Point2d point = new Point2d(Float.parseFloat(tokens.nextToken()), Float.parseFloat(tokens.nextToken()));
					float value = Float.parseFloat(tokens.nextToken());
					result.put(point, value);
				}
			}
		} catch (Exception ex) {
			// Any read or parse error shows the path and error and makes the method return null
			// instead of a partial map.
			AppUtils.showMessage(dialog, context.translate("ErrorReading") + " \"" + filePath + "\": " + ex.toString(), context.translate("ERROR"));
			result = null;
		} finally {
			// chiudo il buffer
			if (reader != null) try {
				reader.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

}
