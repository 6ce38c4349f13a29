/*
 * Lets the user pick existing sites around a point from the site database and add them to a
 * project. The dialog queries sites within the typed distance, honouring the only-favourite check
 * box, shows them in a SiteTable and preselects candidate rows. OK adds the selected sites to the
 * project panel, may save the project, writes the selection to a CSV and an xlsx file and, when
 * checkAntennasPreesistenti is set, runs PatternValidator before closing. SiteTable and
 * SiteTableModel read the table and column names straight from this class.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public final class SiteEditorDialog extends BasePanel {
	private final String outputDir;
	private final JFrame frame;
	private final Point2d center;
	/**
	 * Shared by every dialog opened through show as the frame's preferred size.
	 */
	private static Dimension defaultSize = new Dimension(800, 500);
	private final MainWindow mainWindow;
	/**
	 * Package-visible: SiteTable reads cell values through it to colour rows.
	 */
	JTable table;
	/**
	 * Eleven headers in the order of the model's column switch; index 7 is the raw state code,
	 * hidden after each query, and 8 is its text, so both use the State key.
	 */
	final String[] columnNames;
	private final JTextField distanceField;
	private final ProjectPanel projectPanel;
	private final JCheckBox onlyFavoriteCheck;
	public static void show(Settings context, ProjectPanel projectPanel, Point2d center, MainWindow mainWindow,
			String outputDir) {
		JFrame frame = new JFrame(context.translate("SelectPreesistenti") + " (" +
				context.formatHorr(center.getX()) + ", " + context.formatHorr(center.getY()) + ")");
		frame.add(new SiteEditorDialog(context, frame, projectPanel, center, mainWindow, outputDir));
		frame.setPreferredSize(defaultSize);
		frame.pack();
		AppUtils.centerFrame(frame);
		SwingHelper.setFrameIcon(frame);
		frame.setVisible(true);
	}
	
	private SiteEditorDialog(Settings context, JFrame frame, ProjectPanel projectPanel, Point2d center, MainWindow mainWindow,
			String outputDir) {
		super(context);
		this.outputDir = outputDir;
		this.frame = frame;
		this.mainWindow = mainWindow;
		this.projectPanel = projectPanel;
		this.center = center;
		columnNames = new String[]{
				context.translate("ID"),
				context.translate("Operator"),
				context.translate("Address"),
				context.translate("Father"),
				context.translate("X"),
				context.translate("Y"),
				context.translate("H"),
				context.translate("State"),
				context.translate("State"),
				context.translate("Note1"),
				context.translate("Note2")
		};
		distanceField = new JTextField(context.cadastreRadius);
		table = new SiteTable(this, new SiteTableModel(this, null), projectPanel);
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		SwingHelper.fitRowHeights(table);
		// The model starts over a null list, so the table has no rows here and nothing is selected
		// until requery at the end of the constructor fills it.
		selectCandidates();
		JButton allButton = new JButton(context.translate("All"));
		allButton.addActionListener(e -> {
			selectCandidates();
		});
		JButton noneButton = new JButton(context.translate("None"));
		noneButton.addActionListener(e -> {
			table.clearSelection();
		});
		JButton okButton = new JButton(context.translate("OK"));
		okButton.addActionListener(e -> {
			if (this.projectPanel != null) {
				// Selected rows are view indexes under the row sorter, so each is mapped back to
				// the model to pick the right site from the model's list.
				int[] selRows = table.getSelectedRows();
				List<Site> sites = new ArrayList<Site>();
				SiteTableModel model = (SiteTableModel) table.getModel();
				List<Site> rowSites = model.sites;
				for (int selRow : selRows) {
					sites.add(rowSites.get(table.convertRowIndexToModel(selRow)));
				}
				this.projectPanel.addSites(sites);
				if (this.context.savePrjOnDBExport) {
					mainWindow.saveProjectTab(false, this.projectPanel);
				}
				// Files go to the given output directory, or to the project path when none was
				// given, with a separator appended if missing.
				String dstDir = (this.outputDir != null ? this.outputDir : Cli.instance.getProjectPath());
				if (!dstDir.endsWith(File.separator))
					dstDir += File.separator;
				{
					// An unsaved project only raises a warning naming the directory; the files
					// below are still written.
					boolean fileNameNonEmpty = this.projectPanel.fileName != null && !this.projectPanel.fileName.isEmpty();
					if (!fileNameNonEmpty) {
						AppUtils.showMessage(
								this,
								context.translate("WarningPrjUnsaved") + ":\n" + dstDir,
							context.translate("Warning"));
					}
				}
				Site[] sitesArr = sites.toArray(new Site[0]);
				Cli.writeCsv(context, dstDir + "posizioni_altre_antenne.csv",
						sitesArr, context.savePrjOnDBExport);
				Cli.writeResults(context, dstDir + "tabella_preesistenti.xlsx",
						sitesArr, context.savePrjOnDBExport);
				if (this.context.checkAntennasPreesistenti) {
					PatternValidator.validate(context, this.projectPanel.project, AppUtils.parentDirectory(this.projectPanel.fileName),
							context.checkAntennasTilts, context.gainSmallErrorThreshold, context.gainCriticalErrorThreshold);
				}
			}
			this.frame.dispose();
		});
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JPanel distancePanel = new JPanel();
		distancePanel.setLayout(new GridLayout(0, 2));
		distancePanel.add(new JLabel(context.translate("Distance") + ": "));
		distancePanel.add(distanceField);
		JButton requeryButton = new JButton(context.translate("Requery"));
		requeryButton.addActionListener(e -> {
			requery();
		});
		onlyFavoriteCheck = new JCheckBox(context.translate("OnlyFavorevoli"), true);
		panel.add(distancePanel);
		panel.add(onlyFavoriteCheck);
		panel.add(requeryButton);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(panel, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(table);
		table.setFillsViewportHeight(true);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		southPanel.add(allButton, BorderLayout.WEST);
		JPanel okPanel = new JPanel();
		okPanel.setLayout(new FlowLayout());
		okPanel.add(okButton);
		southPanel.add(okPanel, BorderLayout.CENTER);
		southPanel.add(noneButton, BorderLayout.EAST);
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
		requery();
	}
	
	/**
	 * Reloads the table from the site database around the centre; on a bad distance or a failed
	 * query it shows an error and keeps the current rows.
	 */
	private void requery() {
		int distance;
		try {
			// The distance is rounded up to a whole number, so 12.3 becomes 13; blank or
			// non-numeric text goes to the error branch.
			distance = (int) Math.ceil(Double.parseDouble(distanceField.getText()));
		}
		catch (Exception ex) {
			AppUtils.showMessage(this, this.context.translate("ErrorInvalidDistance") + " \"" + distanceField.getText() + "\"",
					this.context.translate("ERROR"));
			return;
		}
		try {
			List<Site> sites = this.context.dsBtsRead.queryBySiteCoords(this.context, center.getX(), center.getY(), distance, onlyFavoriteCheck.isSelected(),
					AppUtils.parentDirectory(this.projectPanel.fileName));
			// The new model replaces the table's columns, so hiding column 7 and fitting the
			// widths must follow setModel.
			table.setModel(new SiteTableModel(this, sites));
			repaint();
			// nascondo lo stato
			table.getColumnModel().getColumn(7).setWidth(0);
			table.getColumnModel().getColumn(7).setMinWidth(0);
			table.getColumnModel().getColumn(7).setMaxWidth(0);
			
			for (int column = 0; column < table.getColumnCount(); ++column) {
				SwingHelper.fitColumnWidth(table, column, 1);
			}
			selectCandidates();
		}
		catch (Exception ex) {
			AppUtils.showMessage(this, this.context.translate("ErrorExecutingQuery") + ":\n" + ex.getMessage(), this.context.translate("ERROR"));
		}
	}
	
	/**
	 * Selects each view row whose site name is not yet in the project and whose state is 1 or 4: a
	 * new site in state 4 is selected, one in state 2 is not. Values are read by view row, so this
	 * holds under any sort order.
	 */
	private void selectCandidates() {
		table.clearSelection();
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; ++i) {
			boolean isCandidate = true;
			try {
				String name = (String) table.getValueAt(i, 0);
				String state = (String) table.getValueAt(i, 7);
				// If reading a row throws, for example on a null state, isCandidate stays true and
				// the row is selected.
				isCandidate = (this.projectPanel.project.findByName(name) == null && (state.equals("1") || state.equals("4")));
			} catch (Exception e) {
			}
			if (isCandidate) {
				table.addRowSelectionInterval(i, i);
			}
		}
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.Preesistenti;
	}
}
