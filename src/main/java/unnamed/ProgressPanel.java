/*
 * Shows a calculation's progress in a window where the user also sets the cores per simulation and
 * can cancel. A caller hands over the task through setTask, calls clear to start the clock, then
 * reports through setProgress and the task methods. setProgress also reworks the remaining-time
 * estimate. clear, setProgress and the task and result methods are synchronized on the panel, so
 * the timing fields, task lists and padding count change one call at a time.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Progress window with an overall bar, one bar per registered task and an ETA label. Its
 * RecordStore methods drive it: setProgress sets overall progress, addTask registers a task, updateTask
 * updates one, removeTask removes one, showDone completes all and closes.
 */
public class ProgressPanel extends BasePanel implements RecordStore {
	private final JSpinner coresSpinner;
	private final JProgressBar progressBar;
	private final JLabel titleLabel;
	private final JLabel etaLabel;
	/**
	 * startTime is set by clear and endTime by each progress update; their difference is the
	 * elapsed time the estimate works from.
	 */
	private volatile long startTime = 0, endTime = 0;
	/**
	 * progressDelta is the previous progress minus the new one, so it is negative while progress
	 * rises.
	 */
	private volatile int progress = 0, progressDelta = 0;
	private final JFrame frame;
	/**
	 * taskId is the next id addTask hands out, starting at 1 and only growing, so ids are never
	 * reused; shownTasks counts the tasks taken to be on screen.
	 */
	private int taskId, shownTasks;
	private final JPanel taskPanel;
	/**
	 * Parallel lists: one index refers to the same task in each. taskIds holds the ids handed out
	 * by addTask.
	 */
	private final ArrayList taskLabels, taskBars, taskIds, taskGridRows; 
	/**
	 * Eight blank label pairs pad the two-column grid; relayoutSlots keeps those from index
	 * shownTasks on.
	 */
	private final ArrayList paddingLabels, paddingBars; // riempivano il layout.
	private CalcTask task = null;
	
	public static ProgressPanel create(Settings context, int corePerSimulationCount, String windowTitle, String firstTaskName,
			String unusedLabel) {
		JFrame frame = new JFrame(windowTitle);
		ProgressPanel panel = new ProgressPanel(context, frame, corePerSimulationCount, firstTaskName);
		frame.add(panel);
		frame.pack();
		AppUtils.centerFrame(frame);
		SwingHelper.setFrameIcon(frame);
		frame.pack();
		frame.setVisible(true);
		return panel;
	}
	
	public ProgressPanel(Settings context, JFrame frame, int corePerSimulationCount, String firstTaskName) {
		super(context);
		this.frame = frame;
		this.taskId = 1;
		this.taskPanel = new JPanel();
		this.taskLabels = new ArrayList();
		this.taskBars = new ArrayList();
		this.taskIds = new ArrayList();
		this.taskGridRows = new ArrayList();
		this.progressBar = new JProgressBar(0, 100);
		this.titleLabel = new JLabel(firstTaskName);
		this.etaLabel = new JLabel(this.context.translate("TimeEtaPrequel") + ": ");
		paddingLabels = new ArrayList();
		paddingBars = new ArrayList();
		final int paddingPairs = 8;
		for (int k = 0; k < paddingPairs; ++k) {
			paddingLabels.add(new JLabel());
			paddingBars.add(new JLabel());
		}
		this.setPreferredSize(new Dimension(400, 260));
		this.setLayout(new BorderLayout());
		JPanel coresCountPanel = new JPanel();
		coresCountPanel.setLayout(new GridLayout(1, 0));
		coresCountPanel.add(new JLabel(context.translate("CoresPerSimulation")));
		// The spinner starts at the caller's core count and accepts any integer from 1 up, in
		// steps of 1; coreCount reads it back.
		SpinnerNumberModel coresCountModel = new SpinnerNumberModel(corePerSimulationCount, 1, Integer.MAX_VALUE, 1);
		coresSpinner = new JSpinner(coresCountModel);
		coresCountPanel.add(coresSpinner);
		this.add(coresCountPanel, BorderLayout.NORTH);
		JPanel progressBarPanel = new JPanel();
		progressBarPanel.setLayout(new BorderLayout());
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new GridLayout(0, 1));
		titlePanel.add(titleLabel);
		titlePanel.add(progressBar);
		progressBarPanel.add(titlePanel, BorderLayout.NORTH);
		taskPanel.setLayout(new GridLayout(0, 2));
		progressBarPanel.add(taskPanel, BorderLayout.CENTER);
		JPanel etaPanel = new JPanel();
		etaPanel.setLayout(new FlowLayout());
		etaPanel.add(etaLabel);
		progressBarPanel.add(etaPanel, BorderLayout.SOUTH);
		// Before any task exists the eight padding pairs make up the whole grid, so it already
		// shows eight rows.
		for (int k = 0; k < paddingLabels.size(); ++k) {
			this.taskPanel.add((Component) paddingLabels.get(k));
			this.taskPanel.add((Component) paddingBars.get(k));
		}
		this.add(progressBarPanel, BorderLayout.CENTER);
		JButton cancelButton = new JButton(
				this.context.translate("CANCEL"));
		// Uses the task handed over through setTask, so setTask must have been called before this
		// button is pressed.
		cancelButton.addActionListener(event -> {
			task.cancel();
			frame.dispose();
		});
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout());
		buttonsPanel.add(cancelButton);
		this.add(buttonsPanel, BorderLayout.SOUTH);
		this.setPreferredSize(new Dimension(400, 260));
	}

	@Override
	public final int coreCount() {
		try {
			return (int) coresSpinner.getValue();
		}
		catch (Exception e) {
			return 1;
		}
	}

	@Override
	public final synchronized void clear() {
		// The clock restarts before progress returns to 0; at 0 updateEta leaves the label as it
		// is, so the previous estimate stays until the next positive value arrives.
		this.startTime = System.currentTimeMillis();
		this.setProgress(0);
	}

	@Override
	public final synchronized void showError(String text, String taskText) {
		titleLabel.setText(text);
		for (Object label : this.taskLabels) {
			((JLabel) label).setText(taskText);
		}
	}

	@Override
	public final synchronized void showDone(String text, String unused) {
		titleLabel.setText(text);
		// Fills every bar to 100 with an empty note, which keeps each task's label text, before
		// the window closes.
		for (Object id : this.taskIds) {
			this.updateTask(((Integer) id).intValue(), "", 100);
		}
		this.frame.dispose();
	}
	
	private synchronized void setProgress(int progress) {
		this.endTime = System.currentTimeMillis();
		this.progressDelta = (this.progress - progress);
		this.progress = progress;
		progressBar.setValue(progress);
		updateEta();
	}
	
	private synchronized void updateEta() {
		if (this.progress > 0) {
			double elapsedTime = this.endTime - this.startTime;
			// The share done is scaled by the last step: going from 40 to 50 gives a delta of -10
			// and a fraction of 0.5 × 0.9 = 0.45, so 90 s elapsed projects to 200 s in total and
			// 110 s left, shown as 1 minute, 50 seconds.
			double fraction = ((double) this.progress / 100.) * (1. + (double) this.progressDelta / 100.);
			if (fraction > 0.) {
				double projectedTotal = elapsedTime / fraction;
				double etaMillisec = projectedTotal - elapsedTime;
				double etaSeconds = etaMillisec / 1000.;
				int etaH = (int) (etaSeconds / 3600.);
				// Hours, minutes and seconds are truncated parts of the total; a unit of zero is
				// left out, and when the estimate is zero or negative only the prefix is shown.
				int etaM = (int) ((etaSeconds - etaH * 3600) / 60.);
				int etaS = (int) (etaSeconds - etaH * 3600 - etaM * 60);
				String etaText = "";
				if (etaH > 0) {
					etaText += etaH + " " + (etaH > 1 ? this.context.translate("Hours") : this.context.translate("Hour"));
				}
				if (etaM > 0) {
					if (!etaText.isEmpty()) {
						etaText += ", ";
					}
					etaText += etaM + " " + (etaM > 1 ? this.context.translate("Minutes") : this.context.translate("Minute"));
				}
				if (etaS > 0) {
					if (!etaText.isEmpty()) {
						etaText += ", ";
					}
					etaText += etaS + " " + (etaS > 1 ? this.context.translate("Seconds") : this.context.translate("Second"));
				}
				etaLabel.setText(this.context.translate("TimeEtaPrequel") + ": " + etaText);
			}
		}
	}
	
	@Override
	public final synchronized void setProgress(String text, int val) {
		titleLabel.setText(text);
		this.setProgress(val);
	}

	@Override
	public final synchronized int addTask(String text) {
		int id = this.taskId;
		++this.taskId;
		// Raised here and lowered by every removeTask call, even for unknown ids; relayoutSlots uses
		// it as the number of padding pairs to drop.
		++this.shownTasks;
		JProgressBar bar = new JProgressBar(0, 100);
		JLabel label = new JLabel(text);
		this.taskIds.add(id);
		this.taskLabels.add(label);
		this.taskBars.add(bar);
		// Records the grid's row setting, 0 for the two-column layout set in the constructor; any
		// failure skips the entry.
		try {
			GridLayout gridLayout = (GridLayout) taskPanel.getLayout();
			this.taskGridRows.add(gridLayout.getRows());
		}
		catch (Exception e) {
		}
		taskPanel.add(label);
		taskPanel.add(bar);
		// The new pair was appended after the padding, so relayoutSlots pulls the padding out and
		// puts the needed part back behind the tasks; validate and repaint then make the change
		// visible.
		this.relayoutSlots();
		taskPanel.validate();
		taskPanel.repaint();
		return id;
	}
	
	private int indexOfTask(int id) {
		int position = -1;
		for (int k = 0; k < this.taskIds.size(); ++k) {
			if (id == ((Integer) this.taskIds.get(k)).intValue()) {
				position = k;
				break;
			}
		}
		return position;
	}

	@Override
	public final synchronized void removeTask(int id) {
		--this.shownTasks;
		// find
		int position = indexOfTask(id);
		if (position < 0) {
			return;
		}
		{ // remove
			// Only the components go; the list entries stay, so updateTask and showDone still find this
			// id.
			taskPanel.remove((Component) this.taskLabels.get(position));
			taskPanel.remove((Component) this.taskBars.get(position));
		}
		// With shownTasks one lower, one more padding pair returns at the end of the grid in place
		// of the removed task's row.
		this.relayoutSlots();
		taskPanel.validate();
		taskPanel.repaint();
	}
	
	/**
	 * Removes every padding pair and re-appends pairs from shownTasks up to 7 at the end, so tasks
	 * plus padding fill eight rows: three tasks leave pairs 3 to 7, five pairs, and eight or more
	 * tasks leave none.
	 */
	private void relayoutSlots() {
		for (Object label : paddingLabels) {
			taskPanel.remove((JLabel) label);
		}
		for (Object bar : paddingBars) {
			taskPanel.remove((JLabel) bar);
		}
		for (int k = this.shownTasks; k < this.paddingLabels.size(); ++k) {
			this.taskPanel.add((Component) this.paddingLabels.get(k));
			this.taskPanel.add((Component) this.paddingBars.get(k));
		}
	}

	@Override
	public final synchronized void updateTask(int id, String note, int val) {
		int position = indexOfTask(id);
		if (position < 0) {
			return;
		}
		// A null or empty note keeps the current label text; the value goes to the bar's 0–100
		// model, which clamps values outside that range.
		if (note != null && !note.isEmpty()) {
			((JLabel) this.taskLabels.get(position)).setText(note);
		}
		((JProgressBar) this.taskBars.get(position)).setValue(val);
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.Progress;
	}

	@Override
	public final void setTask(CalcTask task) {
		this.task = task;
	}
}
