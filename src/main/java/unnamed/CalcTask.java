/*
 * Launches field calculations on their own threads and holds the state they share. Each static
 * start method first runs announceStart on the caller's thread, which posts a progress message and
 * validates the antenna patterns, then builds a concrete task and starts it. The constructor
 * stores the shared components, registers the task with the progress monitor and sets the running
 * flag. Subclasses poll running between steps, and cancel clears it to stop them.
 */
package unnamed;

/**
 * Abstract superclass for calculations.
 */
public abstract class CalcTask extends Thread {
	
	/** Squared distance below which a point gets no field contribution. */
	public static final double MIN_DISTANCE_SQ = Math.pow(0.01, 2.0);


	// ---
	
	public static void startGridCalc(Settings bundle, Project model, String inputPath, RecordStore progress, GridLoader terrain, FieldExporter output, final MunicipalityExport params, final Point2d center, final double radius, final double cellSpacing, double minHeight, double maxHeight, final double incrementHeight, final double scaleFactor) {
		// Validation finishes on the calling thread before the calculation thread is started.
		announceStart(bundle, model, inputPath, progress);
		(new PropagationTask(bundle, model, inputPath, progress, output, terrain, params, center, radius, cellSpacing, minHeight, maxHeight, incrementHeight, scaleFactor)).start();
	}

	public static void startReadingsCalc(Settings bundle, Project model, String inputPath, CellGridFactory progress, FieldExporter output, MunicipalityExport params, final String pointsFile, final double scaleFactor, final ColumnConfig csvPointColumns, String separator) {
		announceStart(bundle, model, inputPath, progress);
		(new ReadingsFileCalcTask(bundle, model, inputPath, progress, output, params, pointsFile, scaleFactor, csvPointColumns, separator)).start();
	}

	public static void startDtmCalc(Settings bundle, Project model, String inputPath, RecordStore progress, GridLoader terrain, FieldExporter output, final MunicipalityExport params, boolean exportProfile, VerticalSegment[] segments, double xIncrement, double yIncrement, final double scaleFactor) {
		announceStart(bundle, model, inputPath, progress);
		(new DtmCalcTask(bundle, model, inputPath, progress, output, terrain, params, exportProfile, segments, xIncrement, yIncrement, scaleFactor)).start();
	}

	public static void startDtmCalcWithPatterns(Settings bundle, Project model, String inputPath, RecordStore progress, GridLoader terrain, FieldExporter output, final MunicipalityExport params, boolean exportProfile, double x1, double y1, double z1, double x2, double y2, double z2, double xIncrement, double yIncrement, final double scaleFactor) {
		// The subclass wraps the two endpoints into a single vertical segment, so one worker runs.
		announceStart(bundle, model, inputPath, progress);
		(new DtmCalcTask(bundle, model, inputPath, progress, output, terrain, params, exportProfile, x1, y1, z1, x2, y2, z2, xIncrement, yIncrement, scaleFactor)).start();
	}

	private static void announceStart(Settings bundle, Project model, String inputPath, RecordStore progress) {
		progress.setProgress(bundle.translate("ReadingAntennaPattern") + "...", 0);
		// The validator is configured from the bundle's tilt check and its two gain error
		// thresholds.
		PatternValidator v = new PatternValidator(bundle.checkAntennasTilts, bundle.gainSmallErrorThreshold, bundle.gainCriticalErrorThreshold);
		v.validate(bundle, model, inputPath);
	}

	
	// ---
	
	protected final Settings bundle;
	protected final Project model;
	/**
	 * Passed to each cell's resolveFile to locate that cell's antenna pattern file.
	 */
	protected final String inputPath;
    protected final RecordStore progress;
    protected final FieldExporter output;
    protected final MunicipalityExport params;
    /**
     * Enters the field term squared, and the result is a square root of summed terms: a factor of
     * 2 makes each term 4 times larger and the final field 2 times larger.
     */
    protected final double scaleFactor;

    /** Flag that must be controlled by the app to stop the thread. */
    protected volatile boolean running;


    // ---

	/**
	 * Constructs the components shared by all calculations.
	 */
    protected CalcTask(Settings bundle, Project model, String inputPath, RecordStore progress, FieldExporter output, final MunicipalityExport params, double scaleFactor) {
		this.bundle = bundle;
		this.model = model;
		this.inputPath = inputPath;
    	this.progress = progress;
    	this.output = output;
    	this.params = params;
    	this.scaleFactor = scaleFactor;

		// Register this task with the progress monitor.
		progress.setTask(this);

        // Set last, so the flag is true only once the task is fully built; only cancel clears it.
        this.running = true;
	}
    

	// ---

	/**
	 * Cancel the currently running operation. Has effect only on subsequent
	 * steps.
	 */
    public final void cancel() {
		// The flag is volatile, so worker threads polling it see the change without locking; the
		// DTM wait loop then exits without reporting completion.
		running = false;
    }

}
