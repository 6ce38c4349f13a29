/*
 * Runs as one thread per height, filling a square grid centred on the task's center with squared
 * field values and then turning it into the field for that height. Each group in the task's
 * cellGroups is added in one of three ways. It can be summed into a separate grid and kept only
 * where it passes a threshold, added cell by cell through accumulate, or added using one geometry
 * table computed from the group's first cell. After all groups, square roots are taken once. The
 * result then goes into the summary, is merged into every CoverageGrid output and is exported
 * before the owner is told the worker is done. Loops over antennas check task.running, so a stop
 * leaves result null and skips all output.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.Launcher;

/**
 * Computes the field for one height on a square grid centred on the task's center point. It adds
 * every active cell's contribution, takes square roots once, then records, accumulates and exports
 * the result.
 */
final class CellWorker
extends Thread
{
	/**
	 * Becomes origin z, so every distance and elevation in this worker is measured from this
	 * plane.
	 */
	final double height;
	/**
	 * Set true by startWorkers before start() and again at the top of run; startWorkers counts
	 * these flags to cap how many threads run at once.
	 */
	boolean started;
	/**
	 * Geometry tables for the shared-geometry path, indexed [row][col] like the grid; allocated on
	 * first use and replaced only when too small, so later groups reuse them.
	 */
	private double[][] azimuths = null;
	private double[][] elevations = null;
	private double[][] distancesSq = null;
	/**
	 * PropagationTask passes itself for both task and owner; task supplies the inputs, owner
	 * receives onWorkerDone.
	 */
	private PropagationTask task;
	private PropagationTask owner;
	
	public CellWorker(PropagationTask task, PropagationTask owner, double height)
	{
		super();
		this.task = task;
		this.owner = owner;
		this.height = height;
		this.started = false;
	}
	
	@Override
	public final void run()
	{
		this.started = true;
		// The returned id is used for every progress update below and removed when the result is
		// done.
		int cellsId = this.task.progress.addTask(this.task.bundle.translate("Cells"));
		PatternCache patterns = this.task.patternCache;
		Collection groups = this.task.cellGroups;
		RecordStore progress = this.task.progress;
		Point2d center = this.task.center;
		double radius = this.task.radius;
		double cellSpacing = this.task.cellSpacing;
		Point3d origin = new Point3d(center.getX(), center.getY(), this.height);
		// The grid holds squared field values until takeSquareRoots; its side is cellCount(radius,
		// cellSpacing), the same size as task.offsets, so [row][col] indexes match.
		GridField field = GridField.create(origin, radius, cellSpacing);
		double[][] grid = field.getValues();
		int done = 0;
		// Denominator for the percentage: 3 of 12 active cells gives (int)(100 * 3 / 12) = 25.
		int total = this.task.model.countActive(true);
		Iterator groupIterator = groups.iterator();
		GridField result;
		groupLoop: while (true)
		{
			if (!groupIterator.hasNext())
			{
				// Roots are taken once, after every group, because contributions are added as
				// squared values.
				field.takeSquareRoots();
				result = field;
				break;
			}
			List group = (List)groupIterator.next();
			int size;
			// Empty groups are skipped, which also keeps group.get(0) below from failing.
			if ((size = group.size()) > 0)
			{
				// In this mode each group is summed into its own grid. Only cells whose group sum
				// reaches params.getMinField() squared are added, because the grid still holds
				// pre-root values. For example, a value of 3 gives 9, so a cell at 8 is dropped.
				if (this.task.params.hasMinField())
				{
					GridField groupField = GridField.create(origin, radius, cellSpacing);
					double[][] groupGrid = groupField.getValues();
					for (AntennaCell antenna : (List<AntennaCell>)group)
					{
						if (!this.task.running)
						{
							result = null;
							break groupLoop;
						}
						if (antenna.active)
						{
							done++;
							progress.updateTask(
								cellsId,
								this.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
								(int)(100 * (double)done / total)
							);
							this.accumulate(patterns, groupGrid, origin, cellSpacing, antenna);
						}
					}
					double thresholdSq = this.task.params.getMinField() * this.task.params.getMinField();
					for (int row = 0; row < grid.length; row++)
					{
						for (int col = 0; col < grid[row].length; col++)
						{
							if (groupGrid[row][col] >= thresholdSq)
							{
								grid[row][col] += groupGrid[row][col];
							}
						}
					}
					// Filtered groups never reach the per-cell or shared-geometry branches.
					continue;
				}
				// Groups smaller than params.getMinCellPositionGrouping() are computed antenna by antenna. Larger
				// groups compute the geometry once, from the first cell, and reuse it for every
				// antenna in the group.
				if (size < this.task.params.getMinCellPositionGrouping())
				{
					Iterator iterator = group.iterator();
					while (true)
					{
						if (!iterator.hasNext())
						{
							// The whole group is done, so move to the next group.
							continue groupLoop;
						}
						AntennaCell antenna = (AntennaCell)iterator.next();
						if (!this.task.running)
						{
							result = null;
							// Leaves the inner loop; the break after it then ends the group loop
							// with result still null.
							break;
						}
						if (antenna.active)
						{
							done++;
							progress.updateTask(
								cellsId,
								this.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
								(int)(100 * (double)done / total)
							);
							this.accumulate(patterns, grid, origin, cellSpacing, antenna);
						}
					}
					break;
				}
				// The grid is square, so its length serves for both dimensions.
				int columns = grid.length;
				int rows = grid.length;
				if (columns > 0 && rows > 0)
				{
					if (this.azimuths == null || this.azimuths.length < rows || this.azimuths[rows - 1].length < columns)
					{
						this.azimuths = new double[rows][columns];
						this.elevations = new double[rows][columns];
						this.distancesSq = new double[rows][columns];
					}
				}
				// The first cell's position and height give the top point used for the whole
				// group.
				AntennaCell first = (AntennaCell)group.get(0);
				double x = first.position.getX();
				double y = first.position.getY();
				double heightOffset = first.height;
				double zTop = heightOffset + first.position.getZ();
				geometryLoop: for (int row = 0; row < this.distancesSq.length; row++)
				{
					// Row offset from the centre: with 21 rows, (21 - 1) / 2 = 10, so row 0 lies
					// 10 spacings before origin y and row 10 sits on it.
					double ny = origin.getY() + (row - (this.distancesSq.length - 1) / 2) * cellSpacing;
					double dy = ny - y;
					for (int col = 0; col < this.distancesSq[row].length; col++)
					{
						if (!this.task.running)
						{
							break geometryLoop;
						}
						double nx = origin.getX() + (col - (this.distancesSq[row].length - 1) / 2) * cellSpacing;
						double dx = nx - x;
						double horizontalSq = dx * dx + dy * dy;
						double dz = origin.getZ() - zTop;
						// The terrain offset for this grid point shifts the vertical gap.
						dz += this.task.offsets[row][col];
						this.distancesSq[row][col] = horizontalSq + dz * dz;
						// Points closer than MIN_DISTANCE_SQ get no angles and are skipped again
						// by the same test in the antenna loop, so they receive no contribution.
						if (this.distancesSq[row][col] > CalcTask.MIN_DISTANCE_SQ)
						{
							// Azimuth is measured from +y toward +x, so a point due +x gives 90
							// degrees.
							this.azimuths[row][col] = Math.atan2(dx, dy) * 180.0 / Math.PI;
							// Points below the antenna get positive elevation; straight above or
							// below, the angle is set to -90 or 90 with the same sign rule.
							this.elevations[row][col] = dx == 0.0 && dy == 0.0 ? (double)(dz < 0.0 ? 90 : -90) : Math.atan2(-dz, Math.sqrt(horizontalSq)) * 180.0 / Math.PI;
						}
					}
				}
				antennaLoop: for (AntennaCell antenna : (List<AntennaCell>)group)
				{
					if (!this.task.running)
					{
						result = null;
						break groupLoop;
					}
					if (antenna.active)
					{
						done++;
						progress.updateTask(
							cellsId,
							this.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
							(int)(100 * (double)done / total)
						);
						AntennaModel pattern = patterns.getPattern(this.task.bundle, antenna.resolveFile(this.task.bundle, this.task.inputPath));
						PropagationModel propagation = this.task.params.getInterpolation();
						if (pattern != null)
						{
							String frequencyAttenuation = this.task.params.getFrequencyAttenuation();
							double frequencyAtt = Cli.frequencyAttenuation(frequencyAttenuation, antenna.frequency);
							String attenuationLabel = this.task.params.getAttenuation();
							double weight = antenna.weight;
							double load = antenna.load;
							double attenuationValue = Cli.attenuationFactor(attenuationLabel, weight, load, antenna.usage, frequencyAtt);
							double antennaGain;
							if (this.task.params.isGainFromAntenna())
							{
								antennaGain = pattern.getGain();
							}
							else
							{
								antennaGain = antenna.gain;
							}
							double scaled = 30 * antenna.power * attenuationValue;
							double diff = antennaGain - this.task.params.getWallAttenuation();
							// A gain of 15, wall attenuation of 0 and gainOffset of 5 give
							// 10^(10/10) = 10 as the linear factor.
							double contribution = scaled * Math.pow(10, (diff - antenna.gainOffset) / 10) * Math.pow(this.task.scaleFactor, 2.0);
							// The formula is the same as in accumulate, but angles and distances
							// come from the shared tables instead of being recomputed for each
							// antenna.
							for (int row = 0; row < grid.length; row++)
							{
								for (int col = 0; col < grid[row].length; col++)
								{
									if (!this.task.running)
									{
										// On a stop this moves to the next antenna, whose running
										// check then ends the group loop with result null.
										continue antennaLoop;
									}
									if (this.distancesSq[row][col] > CalcTask.MIN_DISTANCE_SQ)
									{
										double az = this.azimuths[row][col];
										double diffAz = az - antenna.azimuth;
										double el = this.elevations[row][col];
										double interpolated = pattern.interpolate(diffAz, el - antenna.mechanicalTilt, propagation);
										// Adds contribution times pattern value over squared
										// distance, so the grid stays in squared units.
										grid[row][col] += contribution * interpolated / this.distancesSq[row][col];
									}
								}
							}
						}
					}
				}
			}
		}
		if (this.task.running && result != null)
		{
			// In the FREE edition the result is altered by addNoise before it is recorded or
			// exported.
			if (Launcher.edition == LicenseType.FREE)
			{
				result.addNoise();
			}
			// An empty name skips the file export below, but the summary and outputs still get
			// this height.
			String fileName = this.task.output.namedFile(this.height);
			if (this.task.output.isSummaryEnabled())
			{
				SimulationSummary summary = this.task.summary;
				// Entries are appended in the order workers finish, which need not be height
				// order; the lock keeps the three lists in step across workers.
				synchronized (summary) {
					summary.simulationFileNames.add(fileName);
					summary.heights.add(this.height);
					summary.maxFields.add(result.getMaximum());
				}
			}
			CoverageGrid[] outputs;
			// One CoverageGrid per threshold, each merging this height's result.
			int outputCount = (outputs = this.task.outputs).length;
			for (int i = 0; i < outputCount; i++)
			{
				outputs[i].accumulate(result);
			}
			if (!fileName.isEmpty() && this.task.running)
			{
				if (!this.task.output.exportField(this.task.bundle, result, fileName))
				{
					this.task.progress.showError(this.task.bundle.translate("Error"), this.task.bundle.translate("ErrorWritingResultFile"));
				}
			}
			this.task.progress.removeTask(cellsId);
			// Lets the owner remove this worker and start the next waiting one.
			this.owner.onWorkerDone(this);
			return;
		}
	}
	
	/**
	 * Adds one antenna's squared contribution to every grid point, computing azimuth, elevation
	 * and distance per point. It returns with no change when no pattern is found for the antenna,
	 * and stops part-way when the task stops.
	 */
	private void accumulate(PatternCache patterns, double[][] grid, Point3d origin, double cellSpacing, AntennaCell antenna)
	{
		AntennaModel pattern;
		if ((pattern = patterns.getPattern(this.task.bundle, antenna.resolveFile(this.task.bundle, this.task.inputPath))) == null)
		{
			return;
		}
		String frequencyAttenuation = this.task.params.getFrequencyAttenuation();
		double frequencyAtt = Cli.frequencyAttenuation(frequencyAttenuation, antenna.frequency);
		String label = this.task.params.getAttenuation();
		double weight = antenna.weight;
		double load = antenna.load;
		double attenuation = Cli.attenuationFactor(label, weight, load, antenna.usage, frequencyAtt);
		double antennaGain;
		if (this.task.params.isGainFromAntenna())
		{
			antennaGain = pattern.getGain();
		}
		else
		{
			antennaGain = antenna.gain;
		}
		double scaled = 30 * antenna.power * attenuation;
		double diff = antennaGain - this.task.params.getWallAttenuation();
		double contribution = scaled * Math.pow(10, (diff - antenna.gainOffset) / 10) * Math.pow(this.task.scaleFactor, 2.0);
		PropagationModel propagation = this.task.params.getInterpolation();
		Point3d position = antenna.position;
		for (int row = 0; row < grid.length; row++)
		{
			double ny = origin.getY() + (row - (grid.length - 1) / 2) * cellSpacing;
			double dy = ny - position.getY();
			for (int col = 0; col < grid[row].length; col++)
			{
				if (!this.task.running)
				{
					return;
				}
				double nx = origin.getX() + (col - (grid[row].length - 1) / 2) * cellSpacing;
				double dx = nx - position.getX();
				double horizontalSq = dx * dx + dy * dy;
				double oz = origin.getZ();
				// The top point is the antenna height above its position z, as in the
				// shared-geometry path.
				double dz = oz - (antenna.height + position.getZ());
				dz += this.task.offsets[row][col];
				double distSq = horizontalSq + dz * dz;
				if (distSq > CalcTask.MIN_DISTANCE_SQ)
				{
					double az = Math.atan2(dx, dy) * 180.0 / Math.PI;
					double el = dx == 0.0 && dy == 0.0 ? (double)(dz < 0.0 ? 90 : -90) : Math.atan2(-dz, Math.sqrt(horizontalSq)) * 180.0 / Math.PI;
					double diffAz = az - antenna.azimuth;
					double interpolated = pattern.interpolate(diffAz, el - antenna.mechanicalTilt, propagation);
					grid[row][col] += contribution * interpolated / distSq;
				}
			}
		}
	}
}
