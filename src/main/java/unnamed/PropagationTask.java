/*
 * Runs a field computation over a range of heights around a center point. run reads the DTM and
 * prepares the summary, one CoverageGrid per threshold, the cell groups and terrain offsets on the
 * same square grid CellWorker builds. It then creates one CellWorker per height. Workers start in
 * batches capped by progress.coreCount(); each finishing worker calls onWorkerDone, which removes
 * it and starts more, while run polls until the list is empty. If still running, run then writes
 * the summary and one height file per threshold.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class PropagationTask
extends CalcTask
{
	@Override
	public final void run()
	{
		progress.setProgress(this.bundle.translate("ReadingDTM") + "...", 0);
		this.dtm = this.dtmReader.read(this.bundle, true);
		
		// Without terrain no offsets can be sampled, so the task stops before any worker exists.
		if (this.dtm == null)
		{
			this.progress.showError("Couldn't read DTM", this.bundle.translate("Error") + " - " + this.bundle.translate("Aborted"));
			return;
		}
		
		this.patternCache = PatternCache.getInstance();
		this.summary = new SimulationSummary(
			this.center, this.cellSpacing, this.endHeight, this.startHeight, this.heightStep,
			this.output.getThreshold(), this.output.getValueDigits(), radius
		);
		this.summary.interpolation = this.params.getInterpolation().modelName();
		this.summary.antennaGainEnabled = this.params.isGainFromAntenna();
		this.summary.simulationFlag = false;
		this.summary.attenuation = this.params.getAttenuation();
		this.summary.wallAttenuation = this.params.getWallAttenuation();
		this.summary.auxiliaryFlag = false;
		this.summary.extraFlag = false;
		this.summary.minFieldFilter = this.params.getMinField();
		this.summary.kCoord = this.scaleFactor;
		this.summary.frequencyAttenuation = this.params.getFrequencyAttenuation();
		// outputs[i] stays paired with fieldThresholds[i] for the export at the end.
		this.fieldThresholds = this.output.getValues();
		this.outputs = new CoverageGrid[this.fieldThresholds.length];
		
		
		for (int i = 0; i < this.outputs.length; i++)
		{
			this.outputs[i] = new CoverageGrid(this.fieldThresholds[i]);
		}
		
		this.fractionDigits = Math.max(
			AppUtils.countDecimals(this.heightStep),
			Math.max(AppUtils.countDecimals(this.startHeight), AppUtils.countDecimals(this.endHeight))
		);
		// Number of digits of the integer part
		this.integerDigits = Math.max(
			("" + (int)Math.abs(this.startHeight)).length(),
			("" + (int)Math.abs(this.endHeight)).length()
		);
		// With start 1.5 and end 12, integerDigits is max(1, 2) = 2; fractionDigits is the largest
		// decimal count of step, start and end.
		this.output.setDigits(this.integerDigits, this.fractionDigits);
		
		progress.clear();
		Collection collection;
		// With hasMinField each site's sector list becomes one group, and workers filter each
		// group's sum against a threshold. Otherwise active cells are grouped by position.
		if (this.params.hasMinField())
		{
			ArrayList list = new ArrayList();
			for (Site site : this.model.getItems())
			{
				list.add(site.getSectors());
			}
			collection = list;
		}
		else
		{
			collection = groupCells(this.model);
		}
		this.cellGroups = collection;
		int cellCount = GridField.cellCount(this.radius, this.cellSpacing);
		// Offsets are sampled on a cellCount by cellCount grid around center, so workers can index
		// them [row][col] against their own grids.
		this.offsets = this.dtm.sample(cellCount, cellCount, this.center, this.cellSpacing);
		// The loop counts in integer thousandths: start 1.5, end 3.0 and step 0.5 give indices
		// 1500 to 3000 by 500, so four workers at 1.5, 2.0, 2.5 and 3.0, with height itself summed
		// as a double.
		this.scale = 1000;
		this.endIndex = (int)(this.endHeight * this.scale);
		this.startIndex = (int)(this.startHeight * this.scale);
		this.indexStep = (int)(this.heightStep * this.scale);
		double height = this.startHeight;
		this.workers = new ArrayList();
		this.workerCount = 0;
		
		for (int h = this.startIndex; h <= this.endIndex && this.running; h += this.indexStep)
		{
			CellWorker worker = new CellWorker(
				this, // task
				this, // owner
				height // height
			);
			this.workers.add(worker);
			this.workerCount++;
			
			// With equal start and end and a step of zero or less, the index would never move, so
			// only one worker is made.
			if (this.startHeight == this.endHeight && this.heightStep <= 0.0)
			{
				// Infinite loop guard
				break;
			}
			
			height += this.heightStep;
		}
		
		progress.setProgress(this.bundle.translate("CalcHeight") + " " + this.finishedCount + "/" + this.workerCount, 0);
		this.startWorkers();
		
		// Polls every 100 ms until onWorkerDone has removed every worker or the task stops; each
		// poll retries starting workers.
		while (this.running && this.workers.size() > 0)
		{
			try
			{
				Thread.sleep(100);
				startWorkers();
			}
			catch (InterruptedException ex)
			{
			}
		}
		
		// After a stop, neither the summary nor the height files are written.
		if (this.running)
		{
			if (this.output.isSummaryEnabled())
			{
				if (!this.summary.writeSummary(this.output.summaryFileName()))
				{
					this.progress.showError(this.bundle.translate("Error"), this.bundle.translate("ErrorWritingResultFile"));
				}
			}
			
			for (int i = 0; i < this.outputs.length; i++)
			{
				if (this.running)
				{
					this.output.exportHeights(this.bundle, this.outputs[i], this.output.hcritFileName(this.fieldThresholds[i]));
				}
			}
			
			progress.showDone(this.bundle.translate("Done"), this.bundle.translate("CalcCompleted"));
		}
	}
	
	/**
	 * Called from each worker thread when its height is done; synchronized so the count and list
	 * stay consistent. Progress rounds up, so 1 of 3 gives ceil(33.3) = 34. Removing the worker is
	 * what lets run's polling loop end.
	 */
	synchronized void onWorkerDone(CellWorker worker)
	{
		this.finishedCount++;
		progress.setProgress(this.bundle.translate("CalcHeight") + " " + this.finishedCount + "/" + this.workerCount, (int)(this.workerCount == 0 ? 100 : Math.ceil(100 * (double)finishedCount / workerCount)));
		this.workers.remove(worker);
		if (this.workers.size() > 0)
		{
			startWorkers();
		}
	}
	
	/**
	 * Synchronized so the polling loop and finishing workers cannot start the same worker twice.
	 * started is set before start() so later counts include it. Each outer pass starts at most one
	 * unstarted worker, until progress.coreCount() workers are flagged.
	 */
	private synchronized void startWorkers()
	{
		int startedCount = 0;
		
		for (CellWorker w : (ArrayList<CellWorker>)this.workers)
		{
			if (w.started)
			{
				startedCount++;
			}
		}
		
		
		int index = 0;
		
		// With coreCount 4 and six unstarted workers, each pass starts the next unstarted one, so
		// workers 0 to 3 start and the loop ends at a count of 4.
		while (startedCount < progress.coreCount())
		{
			while (index < this.workers.size())
			{
				CellWorker worker = (CellWorker)this.workers.get(index);
				
				if (!worker.started)
				{
					worker.started = true;
					worker.start();
					break;
				}
				
				index++;
			}
			
			// Counted even when no unstarted worker was found, so the loop always ends once index
			// reaches the list size.
			startedCount++;
		}
	}
	
	// Groups the active cells by antenna position (height includes the cell's offset)
	private static Collection groupCells(Project project)
	{
		// values() returns the groups in the HashMap's own order, not in site order.
		HashMap map = new HashMap();
		for (Site site : project.getItems())
		{
			for (AntennaCell aCell : (List<AntennaCell>)site.getSectors())
			{
				if (!aCell.active)
				{
					continue;
				}
				
				double x = aCell.position.getX();
				double y = aCell.position.getY();
				double z = aCell.position.getZ();
				// z is raised by the cell's height field, the same zTop CellWorker uses, so all
				// cells in one group share the point that distances are measured from.
				Point3d position = new Point3d(x, y, z + aCell.height);
				((List)map.computeIfAbsent(position, key -> new ArrayList())).add(aCell);
			}
		}
		return map.values();
	}
	
	
	/**
	 * The shared task inputs go to CalcTask; the height range, grid geometry and DTM reader are
	 * kept here for run.
	 */
	protected PropagationTask(Settings settings, Project model, String inputPath, RecordStore progress, FieldExporter output, GridLoader dtmReader, MunicipalityExport params, Point2d center, double radius, double cellSpacing, double startHeight, double endHeight, double heightStep, double scaleFactor)
	{
		super(
			settings,
			model,
			inputPath,
			progress,
			output,
			params,
			scaleFactor
		);
		this.dtmReader = dtmReader;
		this.center = center;
		this.radius = radius;
		this.cellSpacing = cellSpacing;
		this.startHeight = startHeight;
		this.endHeight = endHeight;
		this.heightStep = heightStep;
	}
	
	final Point2d center;
	final double radius;
	final double cellSpacing;
	private final double startHeight;
	private final double endHeight;
	private final double heightStep;
	private final GridLoader dtmReader;
	private AntennaPattern dtm = null;
	PatternCache patternCache = null;
	SimulationSummary summary = null;
	private double[] fieldThresholds = null;
	CoverageGrid[] outputs;
	private int fractionDigits;
	private int integerDigits;
	Collection cellGroups = null;
	/**
	 * Terrain offsets indexed [row][col] on the worker grid, added to each point's vertical gap.
	 */
	double[][] offsets = null;
	private int scale;
	private int endIndex;
	private int startIndex;
	private int indexStep;
	/**
	 * Workers not yet finished; onWorkerDone removes them, and run waits until this list is empty.
	 */
	private ArrayList workers = new ArrayList();
	/**
	 * workerCount and finishedCount feed the "n/m" progress text and percentage.
	 */
	private int workerCount = 0;
	private int finishedCount = 0;
}
