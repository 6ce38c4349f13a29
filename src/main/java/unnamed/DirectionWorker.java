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
	 * In the shown code, calc and owner are the same task.
	 */
	private DtmCalcTask owner;

	final int index;

	
	// ---
	
	
	public DirectionWorker(DtmCalcTask c, DtmCalcTask o, int i) {
		super();
		this.calc = c;
		this.owner = o;
		this.index = i;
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
	        double x = (calc.antennaPatterns[0].x1 + calc.antennaPatterns[0].x2) / 2;
	        double y = (calc.antennaPatterns[0].y1 + calc.antennaPatterns[0].y2) / 2;
	        double altitude = (calc.antennaPatterns[0].z1 + calc.antennaPatterns[0].z2) / 2;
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
		from = new Point3d(calc.antennaPatterns[index].x1, 
				calc.antennaPatterns[index].y1, 
				calc.antennaPatterns[index].z1);
		to = new Point3d(calc.antennaPatterns[index].x2, 
				calc.antennaPatterns[index].y2, 
				calc.antennaPatterns[index].z2);
		
		double tilt = 90 - calc.antennaPatterns[index].tilt;
		if (tilt >= -360 && tilt <= 360) {
			String tiltDetail = " (" + AppUtils.formatNumber(tilt) + "\u00b0)";
		}
		
		// Add a progress line for the cells.
  		int superIndex = calc.progress.getInt(calc.bundle.translate("Cells")); 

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
		          	calc.progress.insert(superIndex, calc.bundle.translate("Cells") + " (" + cellCounter + "/" + cellsTotal + ")", (int) (100d * cellCounter / cellsTotal));

					// Load the antenna characteristics file.
		        	PatternCache patterns = PatternCache.getInstance();
		        	AntennaModel verticalPattern = patterns.getPattern(calc.bundle, cell.resolveFile(calc.bundle, calc.inputPath));

		        	// Values of this cell; left at 0 if its pattern can't be found.
					double[][] hiresValues = new double[hiresPoints.length][(hiresPoints.length > 0) ? hiresPoints[0].length : 0];

		        	if (verticalPattern != null) {
						String placeType = calc.params.getFolder();
						double h = Cli.heightAttenuation(placeType, cell.rotation); 
						String market = calc.params.getLabel();
		        		double tx = cell.weight;
		        		double mux = cell.load;
	
		            	// Calculate average attenuation by using market local info
		            	// weighted by Tx and MUOS values.
		            	double a = Cli.attenuationFactor(market, tx, mux, cell.usage, h);

		    			double maxGain = (calc.params.isEnabled() ? verticalPattern.getGain() : cell.gain);

		    			// Field term of this cell before the pattern gain in
		    			// the point direction and the distance are applied.
		    			double maxE = (30d * cell.mechanicalTilt * a) * Math.pow(10d, (maxGain - calc.params.getThreshold() - cell.gainOffset) / 10d) * Math.pow(calc.scaleFactor, 2);
		    			PropagationModel statistic = calc.params.getStatistic();
		    			
		    			// Compute the contribution of this cell to each point of
		    			// the grid.
		    			cells: for (int x = 0; x < hiresValues.length; x++) {
		    				for (int y = 0; y < hiresValues[x].length; y++) {
		    					// Check exit flag.
		    					if (!calc.running) {
		    						break cells;
		    					}

			                	// Coordinates of the cell.
			            		double x1 = cell.position.getX(),
			                			y1 = cell.position.getY(),
			                			z1 = cell.frequency + cell.position.getZ();
	
			                	// Compute the azimuth and phi angles of the desired point
			                	// directed to model, in relation to the cell's axis.
				        		double xd1 = hiresPoints[x][y].getX() - x1,
					        			yd1 = hiresPoints[x][y].getY() - y1,
					        			zd1 = hiresPoints[x][y].getZ() - z1,
					        			azimuth1, phi1,
					        			r1 = (xd1 * xd1) + (yd1 * yd1) + (zd1 * zd1);
					        	
			                	// Points at or within the minimum distance get 0.
			                	if (r1 > CalcTask.MIN_DISTANCE_SQ) {
					            	azimuth1 = Math.atan2(xd1, yd1) * 180 / Math.PI;
					            	if (xd1 == 0 && yd1 == 0) {
					            		phi1 = (hiresPoints[x][y].getZ() - z1) < 0 ? 90 : -90;
					            	} else {
					            		phi1 = Math.atan2(-zd1, Math.sqrt((xd1 * xd1) + (yd1 * yd1))) * 180 / Math.PI;
					            	}
	
									double g1 = verticalPattern.interpolate(azimuth1 - cell.azimuth,
			            					phi1 - cell.power,
					            			statistic);
		
			    					// Same inverse-square term as the readings calculation, with
			    					// no square root applied here.
			    					hiresValues[x][y] = maxE * g1 / r1;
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
        	calc.output.exportVertical(calc.bundle, grid, calc.output.gridFileName(calc.antennaPatterns[index].tilt));
        		
        	// Export the building profile with binary values.
	    	if (calc.exportProfiles) {
	    		calc.progress.insert(superIndex, calc.bundle.translate("ExportingBuildingProfile"), 100);
	    			
	    		// Uses the DTM the owner read before starting the workers.
	    		AntennaPattern t2 = calc.terrain;
		    	GridRegion bm = grid;
	    			
	    	    // Create the profile grid over the same section, with values
	    	    // 0 or 1.
		        double[][] pr = grid.getValues();
		    	double[][] binaryProfile = new double[pr.length][(pr.length > 0) ? pr[0].length : 0];
		    	grid = new GridRegion(binaryProfile, bm.from, bm.to, bm.getCellSize());

		    	Point3d[][] g = grid.computeGrid();
		    	binaryProfile = new double[g.length][(g.length > 0) ? g[0].length : 0];
		    	// The profile grid covers the same endpoints and spacing as the field grid. Its
		    	// array is resized from computeGrid() and starts as all zeros, so a null DTM
		    	// exports only zeros.
		    	grid.setGrid(binaryProfile);
		    	if (t2 != null) {
				    loop2: for (int x = 0; x < binaryProfile.length; x++) {
				    	for (int y = 0; y < binaryProfile[x].length; y++) {
		    				// Check exit flag.
		    				if (!calc.running) {
		    					break loop2;
		    				}

				            double x1 = g[x][y].getX(),
				            		y1 = g[x][y].getY(),
				            		z1 = g[x][y].getZ();
				            double t3 = t2.gainAt(x1, y1);
		
				    		// Points below the DTM are inside the building outline.
				            binaryProfile[x][y] = (z1 < t3) ? 1 : 0;
				    	}
				    }
	    		}
	    			
	        	calc.output.exportInsideDem(calc.bundle, grid, calc.output.demFileName(calc.antennaPatterns[index].tilt));
	    	}
        }

		// Remove the cells progress line.
		calc.progress.removeAt(superIndex);

		// Notify the owner.
		owner.onWorkerFinished(this);
	}
	
}
