package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.Launcher;

/**
 * Computes the field for one height on a square grid centred on the task's spacing point. It adds
 * every active cell's contribution, takes square roots once, then records, accumulates and exports
 * the result.
 */
final class CellWorker
extends Thread
{
	final double height;
	boolean started;
	private double[][] azimuths = null;
	private double[][] elevations = null;
	private double[][] distancesSq = null;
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
		int cellsId = this.task.progress.getInt(this.task.bundle.translate("Cells"));
		PatternCache obstacles = this.task.obstacleIndex;
		Collection groups = this.task.cellGroups;
		RecordStore progressStore = this.task.progress;
		Point2d spacing = this.task.spacing;
		double radius = this.task.radius;
		double cellSpacing = this.task.cellSpacing;
		double height = this.height;
		double cellSpacingCopy = cellSpacing;
		double radiusCopy = radius;
		Point2d spacingCopy = spacing;
		int cellsIdCopy = cellsId;
		RecordStore progressCopy = progressStore;
		Collection groupsCopy = groups;
		PatternCache obstaclesCopy = obstacles;
		CellWorker worker = this;
		Point3d origin = new Point3d(spacingCopy.getX(), spacingCopy.getY(), height);
		// Grid size comes from GridField.cellCount, the same as task.offsets, so both arrays share
		// indexes.
		GridField field = GridField.create(origin, radiusCopy, cellSpacingCopy);
		double[][] grid = field.getValues();
		int done = 0;
		int total = worker.task.model.countActive(true);
		Iterator iterator1 = groupsCopy.iterator();
		GridField result;
		l1: while (true)
		{
			if (!iterator1.hasNext())
			{
				// The root is taken only after all groups are summed, because summed squares must
				// be added before the root and not after.
				field.takeSquareRoots();
				result = field;
				break;
			}
			List group = (List)iterator1.next();
			int size;
			if ((size = group.size()) > 0)
			{
				// In this mode each group is summed into its own grid. Only cells whose group sum
				// reaches params.getValue() squared are added, because the grid still holds
				// pre-root values. For example, a value of 3 gives 9, so a cell at 8 is dropped.
				if (worker.task.params.hasPositiveValue())
				{
					GridField field2 = GridField.create(origin, radiusCopy, cellSpacingCopy);
					double[][] grid1 = field2.getValues();
					for (AntennaCell antenna : (List<AntennaCell>)group)
					{
						if (!worker.task.running)
						{
							result = null;
							break l1;
						}
						AntennaCell antenna2 = antenna;
						if (antenna.active)
						{
							done++;
							progressCopy.insert(
								cellsIdCopy,
								worker.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
								(int)(100 * (double)done / total)
							);
							worker.accumulate(obstaclesCopy, grid1, origin, cellSpacingCopy, antenna);
						}
					}
					double[][] grid2 = grid1;
					double[][] grid3 = grid;
					double thresholdSq = worker.task.params.getValue() * worker.task.params.getValue();
					for (int row = 0; row < grid3.length; row++)
					{
						for (int col = 0; col < grid3[row].length; col++)
						{
							if (grid2[row][col] >= thresholdSq)
							{
								grid3[row][col] += grid2[row][col];
							}
						}
					}
					continue;
				}
				// Groups smaller than params.getIndex() are computed antenna by antenna. Larger
				// groups compute the geometry once, from the first cell, and reuse it for every
				// antenna in the group.
				if (size < worker.task.params.getIndex())
				{
					Iterator iterator = group.iterator();
					while (true)
					{
						if (!iterator.hasNext())
						{
							continue l1;
						}
						AntennaCell antenna = (AntennaCell)iterator.next();
						if (!worker.task.running)
						{
							result = null;
							break;
						}
						AntennaCell antenna2 = antenna;
						if (antenna.active)
						{
							done++;
							progressCopy.insert(
								cellsIdCopy,
								worker.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
								(int)(100 * (double)done / total)
							);
							worker.accumulate(obstaclesCopy, grid, origin, cellSpacingCopy, antenna);
						}
					}
					// Reached only on cancellation: result is null and the group loop is left.
					break;
				}
				int columns = grid.length;
				int rows = grid.length;
				int cols = columns;
				CellWorker worker2 = worker;
				if (cols > 0 && rows > 0)
				{
					// The scratch arrays are kept between groups and reallocated only when too
					// small.
					if (worker2.azimuths == null || worker2.azimuths.length < rows || worker2.azimuths[rows - 1].length < cols)
					{
						worker2.azimuths = new double[rows][cols];
						worker2.elevations = new double[rows][cols];
						worker2.distancesSq = new double[rows][cols];
					}
				}
				AntennaCell first = (AntennaCell)group.get(0);
				AntennaCell firstCopy = first;
				double x = first.position.getX();
				AntennaCell firstCopy2 = first;
				double y = first.position.getY();
				AntennaCell firstCopy3 = first;
				double frequency = first.frequency;
				AntennaCell firstCopy4 = first;
				double zTop = frequency + first.position.getZ();
				double y1 = y;
				double x1 = x;
				double cellSpacing3 = cellSpacingCopy;
				Point3d origin1 = origin;
				CellWorker worker3 = worker;
				l3: for (int row = 0; row < worker3.distancesSq.length; row++)
				{
					// Integer division centres the rows: with 21 rows, the offsets run -10..10
					// times cellSpacing.
					double ny = origin1.getY() + (row - (worker3.distancesSq.length - 1) / 2) * cellSpacing3;
					double dy = ny - y1;
					for (int col = 0; col < worker3.distancesSq[row].length; col++)
					{
						if (!worker3.task.running)
						{
							break l3;
						}
						double nx = origin1.getX() + (col - (worker3.distancesSq[row].length - 1) / 2) * cellSpacing3;
						double dx = nx - x1;
						double horizontalSq = dx * dx + dy * dy;
						double dz = origin1.getZ() - zTop;
						// Vertical gap from the antenna top to the grid height, corrected by that
						// cell's terrain offset.
						dz += worker3.task.offsets[row][col];
						worker3.distancesSq[row][col] = horizontalSq + dz * dz;
						// Cells inside MIN_DISTANCE_SQ get no angles and are skipped later, so
						// there is no division by a near-zero distance.
						if (worker3.distancesSq[row][col] > CalcTask.MIN_DISTANCE_SQ)
						{
							// Azimuth is measured from +y toward +x in degrees. For example, dx=1,
							// dy=0 gives 90.
							worker3.azimuths[row][col] = Math.atan2(dx, dy) * 180.0 / Math.PI;
							// Straight above or below has no horizontal part. The sign matches
							// atan2(-dz, h): points below the antenna get +90.
							worker3.elevations[row][col] = dx == 0.0 && dy == 0.0 ? (double)(dz < 0.0 ? 90 : -90) : Math.atan2(-dz, Math.sqrt(horizontalSq)) * 180.0 / Math.PI;
						}
					}
				}
				l4: for (AntennaCell antenna3 : (List<AntennaCell>)group)
				{
					if (!worker.task.running)
					{
						result = null;
						break l1;
					}
					AntennaCell antenna4 = antenna3;
					if (antenna3.active)
					{
						done++;
						progressCopy.insert(
							cellsIdCopy,
							worker.task.bundle.translate("Cells") + " (" + done + "/" + total + ")",
							(int)(100 * (double)done / total)
						);
						AntennaCell antenna5 = antenna3;
						double[][] grid4 = grid;
						PatternCache obstacles2 = obstaclesCopy;
						CellWorker worker4 = worker;
						// An antenna whose pattern cannot be loaded adds nothing but is still
						// counted in progress.
						AntennaModel model1 = obstacles2.getPattern(worker4.task.bundle, antenna5.resolveFile(worker4.task.bundle, worker4.task.inputPath));
						PropagationModel propagation = worker4.task.params.getStatistic();
						if (model1 != null)
						{
							String frequencyFolder = worker4.task.params.getFolder();
							AntennaCell antenna6 = antenna5;
							double heightAtt = Cli.heightAttenuation(frequencyFolder, antenna5.rotation);
							String attenuationLabel = worker4.task.params.getLabel();
							AntennaCell antenna7 = antenna5;
							double weight = antenna5.weight;
							AntennaCell antenna8 = antenna5;
							double load = antenna5.load;
							AntennaCell antenna9 = antenna5;
							double attenuationValue = Cli.attenuationFactor(attenuationLabel, weight, load, antenna5.usage, heightAtt);
							double antennaGain;
							if (worker4.task.params.isEnabled())
							{
								antennaGain = model1.getGain();
							}
							else
							{
								AntennaCell antenna10 = antenna5;
								antennaGain = antenna5.gain;
							}
							double gain = antennaGain;
							AntennaCell antenna11 = antenna5;
							double scaled = 30 * antenna5.mechanicalTilt * attenuationValue;
							double diff = gain - worker4.task.params.getThreshold();
							AntennaCell antenna12 = antenna5;
							// A gain of 15, threshold of 0 and gainOffset of 5 give 10^(10/10) =
							// 10 as the linear factor.
							double contribution = scaled * Math.pow(10, (diff - antenna5.gainOffset) / 10) * Math.pow(worker4.task.scaleFactor, 2.0);
							for (int row2 = 0; row2 < grid4.length; row2++)
							{
								for (int col2 = 0; col2 < grid4[row2].length; col2++)
								{
									if (!worker4.task.running)
									{
										// On cancellation this jumps to the next antenna, whose
										// running check then sets result to null and leaves the
										// group loop.
										continue l4;
									}
									if (worker4.distancesSq[row2][col2] > CalcTask.MIN_DISTANCE_SQ)
									{
										double az = worker4.azimuths[row2][col2];
										AntennaCell antenna13 = antenna5;
										double diffAz = az - antenna5.azimuth;
										double el = worker4.elevations[row2][col2];
										AntennaCell antenna14 = antenna5;
										double interpolated = model1.interpolate(diffAz, el - antenna5.power, propagation);
										grid4[row2][col2] += contribution * interpolated / worker4.distancesSq[row2][col2];
									}
								}
							}
						}
					}
				}
			}
		}
		GridField finished = result;
		if (this.task.running && finished != null)
		{
			// The FREE edition perturbs the field before it is recorded or exported.
			if (Launcher.edition == LicenseType.FREE)
			{
				finished.addNoise();
			}
			String fileName = this.task.output.namedFile(this.height);
			if (this.task.output.isActive())
			{
				SimulationSummary summary = this.task.result;
				double frequency2 = this.height;
				String fileName2 = fileName;
				GridField finished2 = finished;
				SimulationSummary summary1 = summary;
				// Entries are appended in the order workers finish, which need not be height
				// order; the lock keeps the three lists in step across workers.
				synchronized (summary) {
					summary.simulationFileNames.add(fileName2);
					summary1.heights.add(frequency2);
					summary1.maxFields.add(finished2.getMaximum());
				}
			}
			CoverageGrid[] outputs;
			int outputCount = (outputs = this.task.outputs).length;
			for (int i = 0; i < outputCount; i++)
			{
				CoverageGrid output;
				(output = outputs[i]).accumulate(finished);
			}
			// An empty file name skips the export; the field is still accumulated.
			if (!fileName.isEmpty() && this.task.running)
			{
				if (!this.task.output.exportField(this.task.bundle, finished, fileName))
				{
					this.task.progress.put(this.task.bundle.translate("Error"), this.task.bundle.translate("ErrorWritingResultFile"));
				}
			}
			// When cancelled, this point is not reached and the owner is not notified; the owner's
			// polling loop ends on running instead.
			this.task.progress.removeAt(cellsId);
			this.owner.onWorkerDone(this);
			return;
		}
	}
	
	/**
	 * Same formula as the cached branch in run, but it computes the geometry from this antenna's
	 * own position and stores none of it.
	 */
	private void accumulate(PatternCache obstacles, double[][] grid, Point3d origin, double cellSpacing, AntennaCell antenna)
	{
		AntennaModel model;
		if ((model = obstacles.getPattern(this.task.bundle, antenna.resolveFile(this.task.bundle, this.task.inputPath))) == null)
		{
			return;
		}
		String frequencyFolder = this.task.params.getFolder();
		AntennaCell antenna2 = antenna;
		double heightAtt = Cli.heightAttenuation(frequencyFolder, antenna.rotation);
		String label = this.task.params.getLabel();
		AntennaCell antenna3 = antenna;
		double weight = antenna.weight;
		AntennaCell antenna4 = antenna;
		double load = antenna.load;
		AntennaCell antenna5 = antenna;
		double attenuation = Cli.attenuationFactor(label, weight, load, antenna.usage, heightAtt);
		double antennaGain;
		if (this.task.params.isEnabled())
		{
			antennaGain = model.getGain();
		}
		else
		{
			AntennaCell antenna6 = antenna;
			antennaGain = antenna.gain;
		}
		double gain = antennaGain;
		AntennaCell antenna7 = antenna;
		double scaled = 30 * antenna.mechanicalTilt * attenuation;
		double diff = gain - this.task.params.getThreshold();
		AntennaCell antenna8 = antenna;
		double contribution = scaled * Math.pow(10, (diff - antenna.gainOffset) / 10) * Math.pow(this.task.scaleFactor, 2.0);
		PropagationModel propagation = this.task.params.getStatistic();
		AntennaCell antenna9 = antenna;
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
				AntennaCell antenna10 = antenna;
				double dz = oz - (antenna.frequency + position.getZ());
				dz += this.task.offsets[row][col];
				double distSq = horizontalSq + dz * dz;
				if (distSq > CalcTask.MIN_DISTANCE_SQ)
				{
					double az = Math.atan2(dx, dy) * 180.0 / Math.PI;
					double el = dx == 0.0 && dy == 0.0 ? (double)(dz < 0.0 ? 90 : -90) : Math.atan2(-dz, Math.sqrt(horizontalSq)) * 180.0 / Math.PI;
					AntennaCell antenna11 = antenna;
					double diffAz = az - antenna.azimuth;
					double interpolated = model.interpolate(diffAz, el - antenna.power, propagation);
					grid[row][col] += contribution * interpolated / distSq;
				}
			}
		}
	}
}
