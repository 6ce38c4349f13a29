package unnamed;

import java.io.IOException;

import app.Launcher;

/**
 * Worker thread that calculates the strength in a vertical plane in a certain
 * direction.
 */
final class DirectionWorker extends Thread {

	boolean started;
	private DtmCalcTask calc;
	/**
	 * calc and owner are the same task.
	 */
	private DtmCalcTask owner;

	final int index;

	
	// ---
	
	
	public DirectionWorker(DtmCalcTask calc, DtmCalcTask owner, int index) {
		super();
		this.calc = calc;
		this.owner = owner;
		this.index = index;
		this.started = false;
	}

	@Override
    public final void run() {
        Point3d from, to;
        started = true;
        
    	// Export a file containing the center location, only for the first
    	// direction.
        if (index == 0) {
	        // The center file holds the midpoint of section 0: endpoints x 0 and 100 give x 50. A
	        // write failure does not stop the section.
	        double x = (calc.segments[0].x1 + calc.segments[0].x2) / 2;
	        double y = (calc.segments[0].y1 + calc.segments[0].y2) / 2;
	        double altitude = (calc.segments[0].z1 + calc.segments[0].z2) / 2;
	        try {
	        	AppUtils.writeCsv(
		        		AppUtils.formatNumber(x), 
	        			AppUtils.formatNumber(y), 
	        			AppUtils.formatNumber(altitude), 
	        			calc.output.centerFileName());
	        } catch (IOException e) {
	        	// Ignored.
	        }
        }
        
		// Start and end points of the vertical section.
		from = new Point3d(calc.segments[index].x1, 
				calc.segments[index].y1, 
				calc.segments[index].z1);
		to = new Point3d(calc.segments[index].x2, 
				calc.segments[index].y2, 
				calc.segments[index].z2);
		
		// Add a progress line for the cells.
  		int cellsLineIndex = calc.progress.addTask(calc.bundle.translate("Cells")); 

        // Size the grid from the horizontal and vertical extent of the section.
        Point3d delta = Point3d.subtract(to, from);
        // Columns come from the horizontal span and rows from the height span, truncated: a 105
        // span at spacing 10 gives 10. A flat section (dz 0) gets 0 rows and an empty grid.
        double horizontal = Math.sqrt(delta.getX() * delta.getX() + delta.getY() * delta.getY());
        double vertical = Math.abs(delta.getZ());
        int columns = (int) (horizontal / calc.gridSpacing.getX());
        int rows = (int) (vertical / calc.gridSpacing.getY());
        GridRegion grid = new GridRegion(new double[rows][columns], from, to, calc.gridSpacing);
        Point3d[][] hiresPoints = grid.computeGrid();

        // Loop through network to calculate electric field in all points in
        // the grid. Stops if calculation is aborted by the user.
        Site[] sites = calc.model.getItems();
        int cellCounter = 0;
        int cellsTotal = calc.model.countActive(true);
        loop: for (Site site : sites) {
			for (AntennaCell cell : site.getSectors()) {
				// Check exit flag.
				if (!calc.running) {
					// On cancel, the grid is dropped, so normalize and export are skipped.
					grid = null;
					break loop;
				}
	
				if (cell.active) {
		    		// Increase progress.
		        	++cellCounter;
		          	calc.progress.updateTask(cellsLineIndex, calc.bundle.translate("Cells") + " (" + cellCounter + "/" + cellsTotal + ")", (int) (100d * cellCounter / cellsTotal));

					// Load the antenna characteristics file.
		        	PatternCache patterns = PatternCache.getInstance();
		        	AntennaModel pattern = patterns.getPattern(calc.bundle, cell.resolveFile(calc.bundle, calc.inputPath));

		        	// Values of this cell; left at 0 if its pattern can't be found.
					double[][] hiresValues = new double[hiresPoints.length][(hiresPoints.length > 0) ? hiresPoints[0].length : 0];

		        	if (pattern != null) {
						String frequencyAttenuation = calc.params.getFrequencyAttenuation();
						double frequencyAtt = Cli.frequencyAttenuation(frequencyAttenuation, cell.frequency); 
						String attenuationLabel = calc.params.getAttenuation();
		        		double tx = cell.weight;
		        		double mux = cell.load;
	
		            	// Calculate average attenuation from the attenuation expression
		            	// weighted by Tx and MUOS values.
		            	double attenuation = Cli.attenuationFactor(attenuationLabel, tx, mux, cell.usage, frequencyAtt);

		    			double maxGain = (calc.params.isGainFromAntenna() ? pattern.getGain() : cell.gain);

		    			// Field term of this cell before the pattern gain in
		    			// the point direction and the distance are applied.
		    			double maxE = (30d * cell.power * attenuation) * Math.pow(10d, (maxGain - calc.params.getWallAttenuation() - cell.gainOffset) / 10d) * Math.pow(calc.scaleFactor, 2);
		    			PropagationModel propagation = calc.params.getInterpolation();
		    			
		    			// Compute the contribution of this cell to each point of
		    			// the grid.
		    			cells: for (int x = 0; x < hiresValues.length; x++) {
		    				for (int y = 0; y < hiresValues[x].length; y++) {
		    					// Check exit flag.
		    					if (!calc.running) {
		    						break cells;
		    					}

			                	// Coordinates of the cell.
			            		double cellX = cell.position.getX(),
			                			cellY = cell.position.getY(),
			                			cellZ = cell.height + cell.position.getZ();
	
			                	// Compute the azimuth and phi angles of the desired point
			                	// directed to model, in relation to the cell's axis.
				        		double dx = hiresPoints[x][y].getX() - cellX,
					        			dy = hiresPoints[x][y].getY() - cellY,
					        			dz = hiresPoints[x][y].getZ() - cellZ,
					        			azimuth, phi,
					        			distanceSq = (dx * dx) + (dy * dy) + (dz * dz);
					        	
			                	// Points at or within the minimum distance get 0.
			                	if (distanceSq > CalcTask.MIN_DISTANCE_SQ) {
					            	azimuth = Math.atan2(dx, dy) * 180 / Math.PI;
					            	if (dx == 0 && dy == 0) {
					            		phi = (hiresPoints[x][y].getZ() - cellZ) < 0 ? 90 : -90;
					            	} else {
					            		phi = Math.atan2(-dz, Math.sqrt((dx * dx) + (dy * dy))) * 180 / Math.PI;
					            	}
	
									double gain = pattern.interpolate(azimuth - cell.azimuth,
			            					phi - cell.mechanicalTilt,
					            			propagation);
		
			    					// Same inverse-square term as the readings calculation, with
			    					// no square root applied here.
			    					hiresValues[x][y] = maxE * gain / distanceSq;
			                	} else {
			                		// Too close to the cell: no contribution.
			                		hiresValues[x][y] = 0;
			                	}
		    				}
	            		}
		        	}

		        	grid.addGrid(hiresValues);
				}
			}
        }
        if (grid != null) grid.takeSquareRoots();
		
        // Export the grid.
        if (calc.running) {
        	if (Launcher.edition == LicenseType.FREE) grid.addNoise();
        	calc.output.exportVertical(calc.bundle, grid, calc.output.gridFileName(calc.segments[index].angle));
        		
        	// Export the building profile with binary values.
	    	if (calc.exportProfiles) {
	    		calc.progress.updateTask(cellsLineIndex, calc.bundle.translate("ExportingBuildingProfile"), 100);
	    			
	    		// Uses the DTM the owner read before starting the workers.
	    		AntennaPattern terrain = calc.terrain;
		    	GridRegion fieldGrid = grid;
	    			
	    	    // Create the profile grid over the same section, with values
	    	    // 0 or 1.
		        double[][] fieldValues = grid.getValues();
		    	double[][] binaryProfile = new double[fieldValues.length][(fieldValues.length > 0) ? fieldValues[0].length : 0];
		    	grid = new GridRegion(binaryProfile, fieldGrid.from, fieldGrid.to, fieldGrid.getCellSize());

		    	Point3d[][] profilePoints = grid.computeGrid();
		    	binaryProfile = new double[profilePoints.length][(profilePoints.length > 0) ? profilePoints[0].length : 0];
		    	// The profile grid covers the same endpoints and spacing as the field grid. Its
		    	// array is resized from computeGrid() and starts as all zeros, so a null DTM
		    	// exports only zeros.
		    	grid.setGrid(binaryProfile);
		    	if (terrain != null) {
				    profileLoop: for (int x = 0; x < binaryProfile.length; x++) {
				    	for (int y = 0; y < binaryProfile[x].length; y++) {
		    				// Check exit flag.
		    				if (!calc.running) {
		    					break profileLoop;
		    				}

				            double px = profilePoints[x][y].getX(),
				            		py = profilePoints[x][y].getY(),
				            		pz = profilePoints[x][y].getZ();
				            double terrainHeight = terrain.gainAt(px, py);
		
				    		// Points below the DTM are inside the building outline.
				            binaryProfile[x][y] = (pz < terrainHeight) ? 1 : 0;
				    	}
				    }
	    		}
	    			
	        	calc.output.exportInsideDem(calc.bundle, grid, calc.output.demFileName(calc.segments[index].angle));
	    	}
        }

		// Remove the cells progress line.
		calc.progress.removeTask(cellsLineIndex);

		// Notify the owner.
		owner.onWorkerFinished(this);
	}
	
}
