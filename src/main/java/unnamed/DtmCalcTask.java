package unnamed;

import java.util.ArrayList;

/**
 * Simulation of a DTM to generate a 3-dimensional electric field map.
 */
public final class DtmCalcTask extends CalcTask {

	private final GridLoader terrainSource;

	/** Vertical sections to calculate, one worker each. */
	final VerticalSegment[] segments;

	/** Grid spacing, horizontal and vertical. */
	final Point2d gridSpacing;

	/** True to also export the building profile. */
	final boolean exportProfiles;

	/** DTM read at the start of the calculation. */
	AntennaPattern terrain;

	/** Workers that have not finished yet. */
	private ArrayList workers = new ArrayList();
	private int createdCount = 0;
	private int finishedCount = 0;


	// ---
	
	protected DtmCalcTask(Settings bundle, Project model, String inputPath, RecordStore progress, FieldExporter output, GridLoader terrainSource, final MunicipalityExport params, boolean exportProfile, double x1, double y1, double z1, double x2, double y2, double z2, double xIncrement, double yIncrement, final double scaleFactor) {
		super(bundle, model, inputPath, progress, output, params, scaleFactor);
		// Two endpoints become a one-element section array, so run() treats both constructors
		// alike.
		this.segments = new VerticalSegment[] { new VerticalSegment(x1, y1, z1, x2, y2, z2, 32768.0) };
		this.gridSpacing = new Point2d(xIncrement, yIncrement);
		this.terrainSource = terrainSource;
		this.exportProfiles = exportProfile;
	}

	public DtmCalcTask(Settings bundle, Project model, String inputPath, RecordStore progress, FieldExporter output, GridLoader terrainSource, final MunicipalityExport params, boolean exportProfile, VerticalSegment[] segments, double xIncrement, double yIncrement, final double scaleFactor) {
		super(bundle, model, inputPath, progress, output, params, scaleFactor);
		this.segments = segments;
		this.gridSpacing = new Point2d(xIncrement, yIncrement);
		this.terrainSource = terrainSource;
		this.exportProfiles = exportProfile;
	}
	
	
	// ---

    @Override
	public final void run() {
		progress.setProgress(bundle.translate("ReadingDTM") + "...", 0);
		// The DTM is read before any worker exists; if it is null, the task stops with no worker
		// started.
		this.terrain = terrainSource.read(this.bundle, false);
		if (terrain == null) {
			progress.showError("Couldn't read DTM", bundle.translate("Error") + " - " + bundle.translate("Aborted"));
			return;
		}
    	progress.clear();
    	progress.setProgress(bundle.translate("DirectionNoUnit") + " 0/" + segments.length, 0);

    	workers = new ArrayList();
    	createdCount = 0;
		
		// Create one worker per direction.
    	for (int i = 0; i < segments.length; i++) {
    		// The task is passed as both calc and owner.
    		DirectionWorker worker = new DirectionWorker(this, this, i);
    		workers.add(worker);
    		createdCount++;
    	}

		// Start some threads now.
		startPendingWorkers();
  	
	  	// Wait for the end of calculations.
		while (running && workers.size() > 0) {
			try {
				// Sleep the thread 0.1 seconds.
				Thread.sleep(100);
				
				// Start pending workers if there are free slots.
				startPendingWorkers();
			} catch (InterruptedException e) {
			}
		}

		// Re-signal normal status.
		if (running) {
			// Done is reported only when the task was not cancelled.
			progress.showDone(bundle.translate("Done"), bundle.translate("CalcCompleted"));
		}
	}

	/**
	 * Called from each worker's own thread at the end of its run().
	 */
	synchronized void onWorkerFinished(DirectionWorker worker) {
		++finishedCount;

		// Use "finished" and "direction" information to update the main caller screen.
		int i = worker.index;
		// The label shows 90 minus the section angle: angle 30 is shown as 60°. Values outside ±360
		// get no label.
		double direction = 90 - segments[i].angle;
		String directionDetail;
		if (direction >= -360 && direction <= 360) directionDetail = " (" + AppUtils.formatNumber(direction) + "\u00b0)";
		else directionDetail = "";
		// Rounded up, so 1 of 3 finished shows 34.
		progress.setProgress(bundle.translate("DirectionNoUnit") + " " + finishedCount + "/" + segments.length + directionDetail, (segments.length == 0) ? 100 : (int) Math.ceil(100d * finishedCount / segments.length));
		
		// Remove the finished worker from the list.
		workers.remove(worker);
		
		// Start pending workers if there are free slots.
		if (workers.size() > 0) startPendingWorkers();
	}

	/**
	 * Called from both the polling loop and worker threads. The lock stops two callers from
	 * starting the same worker; a second start() throws IllegalThreadStateException.
	 */
	private synchronized void startPendingWorkers() {
		// Count the started workers, then start pending ones up to the limit
		// given by the progress monitor.
		int startedThreads = 0;
		for (final DirectionWorker worker : (ArrayList<DirectionWorker>) workers) {
			if (worker.started) ++startedThreads;
		}
		int foundIndex = 0;
		// progress.coreCount() is the cap on concurrent workers: with a cap of 4 and 1 running, up to 3
		// more start. foundIndex continues from where the last one was found.
		for (int k = startedThreads; k < progress.coreCount(); k++) {
			for (; foundIndex < workers.size(); foundIndex++) {
				final DirectionWorker worker = (DirectionWorker) workers.get(foundIndex);
				if (!worker.started) {
					worker.started = true;
					worker.start();
					break;
				}
			}
		}
	}

}
