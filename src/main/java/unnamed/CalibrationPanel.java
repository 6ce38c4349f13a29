/*
 * Opens a window in which the power and electrical tilt of each sector of the selected sites can
 * be changed on a copy of the project, showing the field strength this gives at measurement points
 * typed or pasted into a table. The constructor builds one row of description, power spinner and
 * tilt field per sector, a 32-row point table whose first row holds the column titles, a checkbox
 * that limits the sum to the selected sites, and commit and cancel buttons. Each spinner, tilt or
 * checkbox change calls recalculate, which writes a field value into column 4 of every point row.
 * Commit copies the spinner and tilt values onto the sectors of the selected sites, matched by
 * their position in the lists.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Panel used to calibrate antenna attributes (tilt and power) against point measurements.
 */

public final class CalibrationPanel extends BasePanel {

	private final JFrame frame;

	private final ProjectPanel projectPanel;

	/**
	 * Receives every spinner and tilt edit and is the project that recalculate validates and sums
	 * over.
	 */
	private final Project projectCopy;

	/**
	 * Selected sites: their names pick the matching sites in the copy, and commit writes back to
	 * their own sectors.
	 */
	private final Project sites;

	private final String projectFilePath;

	/**
	 * Read-only sector labels, filled in the same order as the spinner and tilt lists.
	 */
	private final List descriptionFields;

	/**
	 * Holds one spinner per sector, ordered by site and then by sector; commit reads it with a
	 * running index, so the order must not change.
	 */
	private final List powerSpinners;
	private final List tiltFields;
	
	/**
	 * Package-visible because SiteTable2 reads the field column through it to colour the info
	 * column.
	 */
	JTable table;
	private final JCheckBox soloCheckBox;

	private final MunicipalityExport calcModel;

	/**
	 * Fetched on the first active antenna met in recalculate; a full pattern validation runs at
	 * that point, then no more.
	 */
	private PatternCache patternCache = null;	

	/**
	 * Translated titles, also read by the table model for the column count and headers.
	 */
	final String[] columnNames;


	/**
	 * The last key is empty, so the info column gets an empty title instead of a translation.
	 */
	private static final String[] columnKeys = { "X", "Y", "Quote", "Height", "Field", "" };
	static final Class[] columnClasses = { Double.class, Double.class, Double.class, Double.class, Double.class, String.class }; 	
	/**
	 * Only the four input columns can be edited; the field and info columns are filled by code.
	 */
	static final boolean[] editableColumns = { true, true, true, true, false, false };


	/**
	 * Builds a frame around a new panel, centres it and shows it; the frame is disposed only by
	 * the cancel button.
	 */
	public static void show(final Settings context, final Project project, final Project selectedSites,  final String filePath, final ProjectPanel projectPanel) {
		JFrame frame = new JFrame(context.translate("TitleCalibration"));
		CalibrationPanel dlg = new CalibrationPanel(context, frame, project, selectedSites, filePath, projectPanel);
		frame.add(dlg);
		frame.pack();
		AppUtils.centerFrame(frame);
		SwingHelper.setFrameIcon(frame);
		frame.setVisible(true);
	}

	private CalibrationPanel(final Settings context, final JFrame frame, final Project project, final Project sites, final String filePath, final ProjectPanel projectPanel) {
		super(context);
		this.frame = frame;
		// Work on a copy of the project so that spinner and tilt field edits change only this copy
		// until the commit button writes them back.
		projectCopy = project.copy();
		this.projectPanel= projectPanel;
		this.sites = sites;
		this.projectFilePath = filePath;
		Site[] selectedSites = sites.getItems();
		Site[] siteCopies = new Site[selectedSites.length];
		// Swaps each selected site for the site of the same name in the copy, so edits never touch
		// the open project.
		for (int i = 0; i < siteCopies.length; i++) siteCopies[i] = projectCopy.findByName(selectedSites[i].getName());
		// Only the frequency attenuation, attenuation, interpolation and gain-from-antenna setting
		// of this model are read here.
		calcModel = new MunicipalityExport(context, PropagationModels.DEFAULT, context.useGainFromAntenna, false, "b * Ftdc|Fpr|a24", 0, "1", 0);
		JPanel mainPanel = new JPanel(), editPanel = new JPanel();

		setLayout(new BorderLayout());
		mainPanel.setLayout(new BorderLayout());
		editPanel.setLayout(new GridLayout(0, 3));
		descriptionFields = new ArrayList();
		powerSpinners = new ArrayList();
		tiltFields = new ArrayList();
		editPanel.add(new JLabel(context.translate("Name")));
		editPanel.add(new JLabel(context.translate("Power")));
		editPanel.add(new JLabel(context.translate("TiltM")));
		for (Site site: siteCopies) {
			List sectors = site.getSectors();
			for (int i = 0; i < sectors.size(); i++) {
				AntennaCell antenna = (AntennaCell)sectors.get(i);
				// Shows the site name, the 1-based sector number, the frequency cut to an integer,
				// and the azimuth.
				JTextField descriptionField = new JTextField(" " + site.getName() + " - " + (i+1) + " - " + (int)antenna.frequency + " " + antenna.azimuth);
				descriptionField.setEditable(false);
				// The power range runs from 0 to twice the current power in steps of 1.
				// For example, a power of 4 gives 0..8, and a power of 0 allows only 0.
				SpinnerNumberModel spinModel = new SpinnerNumberModel(antenna.power, 0.000, antenna.power * 2, 1);
				JSpinner spinner = new JSpinner(spinModel);
				JTextField tiltField = new JTextField("" + antenna.electricalTilt);
				// Writes the new power into the copy's antenna; any failure is ignored and the
				// field is not recomputed.
				spinner.addChangeListener( (e) -> {
					try {
						antenna.power = (double) spinner.getValue();
						recalculate();
					} catch (Exception ex) {}
				});
				// Fires on Enter; text that does not parse restores the previous tilt into the
				// field.
				tiltField.addActionListener( (e) -> {
					try {
						antenna.electricalTilt = Double.parseDouble(tiltField.getText());
						recalculate();
					} catch (Exception ex) {
						tiltField.setText("" + antenna.electricalTilt);
					}
				});
				descriptionFields.add(descriptionField);
				powerSpinners.add(spinner);
				tiltFields.add(tiltField);
				editPanel.add(descriptionField);
				editPanel.add(spinner);
				editPanel.add(tiltField);
			}
		}
		JPanel pointsPanel = new JPanel();
		pointsPanel.setLayout(new GridLayout(0, 1));

		columnNames = new String[columnKeys.length];
		for (int i = 0; i < columnNames.length; i++) columnNames[i] = columnKeys[i].isEmpty() ? "" : context.translate(columnKeys[i]);
		// Row 0 holds the titles, leaving 31 point rows whose cells start as null.
		Object[][] data = new Object[32][columnKeys.length];
		System.arraycopy(columnNames, 0, data[0], 0, columnNames.length);

		// Both the model and the table keep a reference to this panel for titles, context and the
		// field column.
		table = new SiteTable2(this, new CalibrationTableModel(this, data, this));			
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setFillsViewportHeight(true);
		table.setAutoCreateRowSorter(true);

		// Ctrl+V, handled only while the table has focus.
		final KeyStroke pasteKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
		ActionListener listener = (e) -> { 
			String paste = AppUtils.getClipboardText();
			int startRow = table.getSelectedRow();
			String[] rows = paste.split("\n");
			// scroll trough the pasted data. Break pasted rows at newline and then break those at tab.
			// Nothing is pasted without a selected row, and lines past the last row are dropped.
			for (int r = 0; startRow >= 0 && r < rows.length && startRow + r < table.getRowCount(); r++) {
				String[] colsInRow = rows[r].split("\t");
				// scroll trough single row by tabs
				for (int c = 0; c < 4 && c < colsInRow.length; c++) {
					int row = startRow + r, col = c + 0;
					if (table.isCellEditable(row, col)) { 
						try {
							table.setValueAt(Double.parseDouble(colsInRow[c].trim()), row, col);
						} catch (Exception ex) {
							// ignore values which can't be parsed
						}
					}
				}
			}
			// Pasting does not recompute the field column. It is refreshed on the next spinner,
			// tilt field or checkbox change.
			table.repaint(); 
		};
		table.registerKeyboardAction(listener, "Paste", pasteKey, JComponent.WHEN_FOCUSED);

		pointsPanel.add(table);

		// checkbox for solo sites
        JPanel soloPanel = new JPanel();
        soloPanel.setLayout(new GridLayout(0, 2));
        soloPanel.add(new JLabel("Solo siti selezionati"));
        soloCheckBox = new JCheckBox();
        // Switching between selected sites and all sites changes which antennas are summed, so the
        // fields are recomputed.
        soloCheckBox.addChangeListener( (e) -> {
        	recalculate();
        });
        soloPanel.add(soloCheckBox);
		
		// buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		JButton okButton = new JButton(context.translate("CommitToProject"));
		okButton.addActionListener((e) -> {
			// copy the edited values back to the selected sites
			Site[] selSites = sites.getItems();
			try {
				int index = 0;
				for (Site site: selSites) {
					List sectors = site.getSectors();
					for (int i = 0; i < sectors.size(); i++) {
						AntennaCell antenna = (AntennaCell)sectors.get(i);
						// The running index follows the same site-then-sector order used to build
						// the lists.
						antenna.power = (double)((JSpinner)powerSpinners.get(index)).getValue();
						antenna.electricalTilt = Double.parseDouble(((JTextField)tiltFields.get(index)).getText());
						index++;
					}
				}
			} catch (Exception ex) {
				AppUtils.showMessage(this, context.translate("ErrorParsingNumbers") + "\n" + ex.toString(), context.translate("Error"));
			}
			
			// set selection antennas on original site
			Site original = projectPanel.project.findByName(selSites[0].getName());
			if (original != null) projectPanel.sitePanel.setSite(original);		
		});
		
		JButton cancelButton = new JButton(context.translate("CANCEL"));
		// Disposing the frame drops every edit, since only the copy held them.
		cancelButton.addActionListener((e) -> {
			if (this.frame != null) this.frame.dispose();
		});
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		mainPanel.add(editPanel, BorderLayout.WEST);
		mainPanel.add(soloPanel, BorderLayout.CENTER);
		mainPanel.add(pointsPanel, BorderLayout.EAST);
		add(mainPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		setPreferredSize(new Dimension(1100, 600));
	}


	/**
	 * Computes the field at every point row from the active antennas and writes it into column 4,
	 * or null where it cannot be computed.
	 */
	private void recalculate() {
		// check unsuitable antennas in project
		PatternValidator checker = new PatternValidator(false, 0, 0);
		checker.validate(context, projectCopy, projectFilePath);
		Site[] activeSites;
		// Solo mode looks up the selected sites in the copy; otherwise every site of the copy is
		// summed.
		if (soloCheckBox.isSelected()) {
			Site[] selectedSites = sites.getItems();
			activeSites = new Site[selectedSites.length];
			for (int i = 0; i < activeSites.length; i++) activeSites[i] = projectCopy.findByName(selectedSites[i].getName());
		} else {
			activeSites = projectCopy.getItems();
		}
		
		int nRows = table.getModel().getRowCount();
		// Starts at row 1 to skip the titles row.
		for (int row = 1; row < nRows ; row++) {
			try {
				// Unboxing a null or non-numeric X or Y throws, and the outer catch clears the
				// field for that row.
				double x = (double)(table.getValueAt(row, 0));
				double y = (double)(table.getValueAt(row, 1));
				double z = 0;
				int missingCount = 0;
				// The point height is quote plus height, a missing one counting as zero; with both
				// missing the field is cleared.
				try { z = (double)(table.getValueAt(row, 2)); } catch (Exception ex) { missingCount++; }
				try { z += (double)(table.getValueAt(row, 3)); } catch (Exception ex) { missingCount++; }
				if (missingCount == 2) {
					table.setValueAt(null, row, 4);
					continue;
				}
				Point3d point = new Point3d(x, y, z);
				double fieldValue = 0;
				// calculate SS fields for single point
				for (Site site: activeSites) for (Object sector: site.getSectors()) {
					AntennaCell antenna = (AntennaCell) sector;
					if (antenna.active) {
						if (patternCache == null) {
							patternCache = PatternCache.getInstance();
							PatternValidator validator = new PatternValidator(context.checkAntennasTilts, context.gainSmallErrorThreshold, context.gainCriticalErrorThreshold);
							validator.validate(context, projectCopy, projectFilePath);
						}

						AntennaModel pattern = patternCache.getPattern(context, antenna.resolveFile(context, projectFilePath));
						if (pattern != null) {
							// calculate the other parameters used to calculate the attenuation factor
							double frequencyAtt = Cli.frequencyAttenuation(calcModel.getFrequencyAttenuation(), antenna.frequency), 
									attFactor = Cli.attenuationFactor(calcModel.getAttenuation(), antenna.weight, antenna.load, antenna.usage, frequencyAtt);

							PropagationModel propagation = calcModel.getInterpolation();
							// Vertical offset from the antenna, whose height is added to its
							// position's Z.
							double dz = point.getZ() - (antenna.position.getZ() + antenna.height); 
							double dy = point.getY() - antenna.position.getY(), 
							dx = point.getX() - antenna.position.getX(), 
							ds2 = dx * dx + dy * dy + dz * dz;

							double gain = (calcModel.isGainFromAntenna()) ? pattern.getGain() : antenna.gain;
							// Example: gain minus gainOffset of 10 dB gives a factor of 10. With
							// power 2 and attFactor 1, the result is 30 * 2 * 1 * 10 =
							// 600.
							double power = 30 * antenna.power * attFactor * Math.pow(10, (gain - antenna.gainOffset) / 10);
							// consider distance
							if (ds2 < CalcTask.MIN_DISTANCE_SQ) continue;

							// calculate point angle respect to antenna center
							double azimuth = Math.atan2(dx, dy) * 180 / Math.PI;
							// Positive for points below the antenna; straight below gives 90,
							// straight above gives -90. For example, dx 3, dy 4 and dz -5 give
							// atan2(5, 5) = 45.
							double tilt = (dx == 0 && dy == 0) ? (dz < 0 ? 90 : -90) : Math.atan2(-dz, Math.sqrt(dx * dx + dy * dy)) * 180 / Math.PI;
							azimuth -= antenna.azimuth;
							tilt -= antenna.electricalTilt;
							// calculate power for this point using the antenna pattern
							double contribution = pattern.interpolate(azimuth, tilt, propagation) * power / ds2;
							fieldValue += contribution;
						}
					}
				}	
				// Square root of the summed contributions; for example, contributions of 600 and
				// 300 give 30.
				fieldValue = Math.sqrt(fieldValue);
				table.setValueAt(fieldValue, row, 4);
			} catch (Exception ex) {
				table.setValueAt(null, row, 4);
			}
		}
		table.repaint();
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.CalculateCalibrate;
	}

}
