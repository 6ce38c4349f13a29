package unnamed;

import java.util.List;

import app.Launcher;

/**
 * Simulation of measurements evaluating field strength in CSV-loaded sampling
 * points.
 */
public final class ReadingsFileCalcTask extends CalcTask {

	private String pointsFile;
	private ColumnConfig pointSpec;
	private String separator;


	// ---
	
	protected ReadingsFileCalcTask(Settings bundle, Project model, String inputPath, RecordStore progress, FieldExporter output, MunicipalityExport params, String pointsFile, double scaleFactor, ColumnConfig pointSpec, String separator) {
		super(bundle, model, inputPath, progress, output, params, scaleFactor);
		this.pointsFile = pointsFile;
		this.pointSpec = pointSpec;
		this.separator = separator;
	}
	
	
	// ---

    @Override
	public final void run() {
		progress.setProgress(bundle.translate("FieldCalcReadingMeasurementsFile") + "...", 0);

		// Read the file with points.
		ParsedGrid grid = new CsvExporter().readCsv(bundle, pointsFile, separator, pointSpec);
		// An unreadable points file aborts before the model is touched.
		if (grid == null) {
			progress.showError(bundle.translate("Aborted"), bundle.translate("FieldCalcInvalidPointsFile"));
			return;
		}
		Point3d[] points = grid.getPoints();
		
		// Quote of the first cell of the first site; aborts if the model has
		// no cells.
		double towerQuote;
		try {
			towerQuote = model.first().getSectors().get(0).position.getZ();
		}  catch (Exception e) {
			AppUtils.showMessage(bundle.translate("ErrorFindingQuote") + ":\n" + e.toString(), bundle.translate("ErrorInvalidMeasureFile"));
			progress.showError(bundle.translate("Aborted"), bundle.translate("ErrorFindingQuote"));
			return;
		}
		
		// Loop through network to calculate electric field at each point.
		Site[] sites = model.getItems();
		int cellsTotal = model.countActive(true);
		
		progress.clear();
		// Index of a second progress line that tracks the cells for the current point; updateTask()
		// rewrites it on each active cell.
		int cellCounterIndex = progress.addTask(bundle.translate("Points"));
		
		for (int i = 0; i < points.length; i++) {

			// Points without a value are skipped.
			if (points[i] == null) continue;

			// Check if stopped by the user.
			if (!running) {
				progress.showError(bundle.translate("Aborted"), bundle.translate("CalcAbortedByUser"));
				return;
			}

			// Increase progress.
          	progress.setProgress(bundle.translate("Point") + " " + (i + 1) + "/" + points.length, (int) Math.round(100d * i / points.length));

            int cellCounter = 0;
            double sumE = 0;
			for (Site site : sites) {
				for (AntennaCell cell : site.getSectors()) {
					// Check exit flag.
					if (!running) return;
	
					if (cell.active) {
						cellCounter++;
						progress.updateTask(cellCounterIndex, bundle.translate("Cell") + " (" + cellCounter + "/" + cellsTotal + ")", (int) (100d * cellCounter / cellsTotal));

						// Contribution of this cell.
						double contribution = 0;

						// Calc electric field if running.
						if (running) {
							// Load the antenna characteristics file.
				        	PatternCache patterns = PatternCache.getInstance();
				        	AntennaModel pattern = patterns.getPattern(bundle, cell.resolveFile(bundle, inputPath));
							if (pattern == null) {
								// A cell without pattern adds nothing.
								continue;
							}

							String frequencyAttenuation = params.getFrequencyAttenuation();
							double frequencyAtt = Cli.frequencyAttenuation(frequencyAttenuation, cell.frequency);
							String attenuationLabel = params.getAttenuation();
		        			double tx = cell.weight;
		        			double mux = cell.load;
			            	double attenuation = Cli.attenuationFactor(attenuationLabel, tx, mux, cell.usage, frequencyAtt);
			            	
			            	// Apply area statistic.
							PropagationModel propagation = params.getInterpolation();

							// Peak gain comes from the pattern file when isGainFromAntenna is set,
							// otherwise from the cell.
							double maxGain = (params.isGainFromAntenna() ? pattern.getGain() : cell.gain);

							// Field term of this cell before the pattern gain
							// in the point direction and the distance are applied.
							double maxE = (30d * cell.power * attenuation) * Math.pow(10d, (maxGain - params.getWallAttenuation() - cell.gainOffset) / 10d) * Math.pow(scaleFactor, 2);
							double actualE = maxE;
							
							// Compute the azimuth and phi angles of the desired point
							// directed to cell, in relation to the cell's axis.
							double xDist = points[i].getX() - cell.position.getX();
							double yDist = points[i].getY() - cell.position.getY();
							// The source height is the cell position's Z plus cell.height.
							double zDist = points[i].getZ() - (cell.height + cell.position.getZ());
			            	// Squared distance, never rooted: dividing by it later gives the
			            	// inverse-square decay.
			            	double distanceSq = (xDist * xDist) + (yDist * yDist) + (zDist * zDist);
			            	
			            	// Compared squared, so this means a distance below 0.01 (0.0001
			            	// squared).
			            	if (distanceSq < MIN_DISTANCE_SQ) {
			            		// Too close to the cell: no contribution.
			            		actualE = 0;
			            	} else {
				            	// Arguments are (x, y), so the angle is measured from +Y toward
				            	// +X: a point at dx=1, dy=0 gives 90, one at dx=0, dy=1 gives 0.
				            	double azimuth = Math.atan2(xDist, yDist) * 180 / Math.PI;
				            	double phi;
				            	// Straight above or below the cell, a point below gives +90, so
				            	// positive phi points downward; for example dz=-10 at horizontal
				            	// 10 gives 45.
				            	if (xDist == 0 && yDist == 0) {
				            		phi = zDist < 0 ? 90 : -90;
				            	} else {
				            		phi = Math.atan2(-zDist, Math.sqrt((xDist * xDist) + (yDist * yDist))) * 180 / Math.PI;
				            	}
				    			
				    			// Apply the gain in that direction.
				            	double gain = pattern.interpolate(azimuth - cell.azimuth, phi - cell.mechanicalTilt, propagation);
				    			actualE *= gain;
				    			
				    			// Inverse-square decay with the distance.
				            	contribution = actualE / distanceSq;
			            	}
						}
		    			
		    			// Sum the contributions of all cells.
		    			sumE += contribution;
					}
				}
			}
							
			// Cell terms add as squares and the root is stored: terms 9 and 16 give 5. Null points
			// are skipped and keep no value.
			grid.setValue(i, Math.sqrt(sumE));
		}

		// Export grid.
		if (running) {
			// The FREE edition perturbs values before they are exported.
			if (Launcher.edition == LicenseType.FREE) grid.perturb();
			String fileName = output.fileName();
			if (!AppUtils.confirmOverwrite(fileName)) {
				final Exporter exporter;
				// Names ending in xls or xlsx, in any case, go to the XLSX writer; all others are
				// written as CSV.
				if (fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx")) {
					exporter = new XlsxExporter();
				} else {
					exporter = new CsvExporter();
				}
				exporter.export(bundle, grid, fileName);
			}
		}
    	
		// Re-signal normal status.
	    progress.showDone(bundle.translate("Done"), bundle.translate("CalcCompleted"));
	}
}
