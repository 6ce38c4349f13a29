/*
 * Dialog panel that turns the active flag of antenna cells on or off across a whole project. The
 * constructor collects the distinct operator options of the host panel's sites and the distinct
 * cell gain values. Each list starts with an empty choice that means no filter. OK and Apply both
 * run applySelection, which sets the active flag of every matching cell to the checkbox state and
 * refreshes the host list. OK closes the frame only if that succeeds, and Cancel closes it without
 * changes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ActivateCellsPanel extends BasePanel {

	@Override
	public final PanelType getPanelType() {
		return PanelType.ActivateCells;
	}

	private final JFrame dialog;
	private final ProjectPanel projectPanel;
	private final JComboBox operatorBox;
	private final JComboBox frequencyBox;
	private final JCheckBox stateBox;

	ActivateCellsPanel(Settings settings, JFrame parent, ProjectPanel hostPanel) {
		super(settings);

		this.dialog = parent;
		this.projectPanel = hostPanel;

		// The set drops operators shared by several sites, and sites with a missing or empty
		// operator add nothing.
		final HashSet<String> operatorSet = new HashSet<String>();

		for (final Site site : hostPanel.project.getItems()) {
			final String operator = site.getOptions().get("operator");

			if (operator != null && !operator.isEmpty()) {
				operatorSet.add(operator);
			}}

		final String[] operators = new String[operatorSet.size() + 1];

		int i = 0;
		operators[i++] = "";

		for (final String operator : operatorSet)
			operators[i++] = operator;

		// Sorting keeps the empty choice at index 0, because the empty string sorts before any
		// other string.
		Arrays.sort(operators);

		final String[] frequencies = collectFrequencyChoices(hostPanel);

		this.setLayout(new BorderLayout());

		final JPanel centralPane = new JPanel();
		centralPane.setLayout(new GridLayout(0, 2));

		this.operatorBox = new JComboBox(operators);
		this.frequencyBox = new JComboBox(frequencies);
		this.stateBox = new JCheckBox();

		centralPane.add(new JLabel(settings.translate("HeaderOperatore") + ":"));
		centralPane.add(this.operatorBox);

		centralPane.add(new JLabel(settings.translate("HeaderFrequency") + ":"));
		centralPane.add(this.frequencyBox);

		centralPane.add(new JLabel(settings.translate("HeaderState") + ":"));
		centralPane.add(this.stateBox);

		final JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout());

		final JButton ok = new JButton(settings.translate("OK"));
		ok.addActionListener((ActionEvent e) -> {

			if (applySelection())
				this.dialog.dispose();

		});

		buttonPane.add(ok);

		final JButton apply = new JButton(settings.translate("Apply"));
		apply.addActionListener((ActionEvent e) -> {
			applySelection();
		});

		buttonPane.add(apply);

		final JButton cancel = new JButton(settings.translate("CANCEL"));
		cancel.addActionListener((ActionEvent e) -> {
			this.dialog.dispose();
		});

		buttonPane.add(cancel);

		this.add(centralPane, BorderLayout.CENTER);
		this.add(buttonPane, BorderLayout.SOUTH);
	}

	/**
	 * Returns false after showing the exception message, so OK leaves the dialog open when parsing
	 * or iteration fails. Cells already changed before the failure stay changed.
	 */
	private boolean applySelection() {
		try {
			final String operator = (String)this.operatorBox.getSelectedItem();
			final boolean hasFrequency = !((String)this.frequencyBox.getSelectedItem()).isEmpty();
			final double frequency = hasFrequency ? Double.parseDouble((String)this.frequencyBox.getSelectedItem()) : 0;
			final boolean state = this.stateBox.isSelected();

			for (final Site site : this.projectPanel.project.getItems()) {
				// An empty operator choice matches every site; otherwise sites whose operator
				// option is missing or different are skipped.
				if (!operator.isEmpty()) {
					if (!site.getOptions().values.containsKey("operator") || !site.getOptions().get("operator").equals(operator)) {
						continue;
					}}

				for (final AntennaCell cell : site.getSectors()) {
					final double cellGain = cell.gain;

					//We take some margin
					if (hasFrequency && !(Math.abs(cellGain - frequency) < 50)) {
						continue;
					}

					if (cell.active != state) {
						cell.active = state;
					}}}

			this.projectPanel.refreshList();
		} catch (final Exception e) {
			AppUtils.showMessage(this, e.getMessage(), context.translate("ERROR"));
			return false;
		}

		return true;
	}

	/**
	 * Builds the frequency choices: the distinct gain values sorted in ascending order, formatted
	 * by AppUtils.formatNumber, with an empty entry first. For example, gains 900, 1800 and 900
	 * give the empty entry, then 900, then 1800.
	 */
	private static String[] collectFrequencyChoices(ProjectPanel hostPanel) {
		final HashSet<Double> gainSet = new HashSet<Double>();

		for (final Site site : hostPanel.project.getItems()) {
			// If listing a site's sectors throws, that site is skipped silently, and any gains
			// already added from it stay in the set.
			try {
				for (final AntennaCell cell : site.getSectors()) {

					gainSet.add(cell.gain);
				}} catch (final Exception e) {
			}}

		final double[] converted = new double[gainSet.size()];
		int i = 0;

		for (final Double gain : gainSet) {
			converted[i++] = gain;
		}

		Arrays.sort(converted);

		final String[] frequencies = new String[gainSet.size() + 1];
		frequencies[0] = "";

		for (int j = 0; j < converted.length; j++)
			frequencies[j + 1] = AppUtils.formatNumber(converted[j]);

		return frequencies;
	}
}
