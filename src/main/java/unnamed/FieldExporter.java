/*
 * Holds the options shared by the exporters and builds output file names from them. Writing
 * fields, vertical sections, inside-DEM flags and height ranges is left to subclasses. Each name
 * is folder plus baseName plus a suffix. folder is prepended as given, so it must carry its own
 * trailing separator. countAtLeast is the static test subclasses use to decide whether a grid
 * holds anything worth exporting.
 */
package unnamed;

public abstract class FieldExporter {
  
  final protected String baseName;
  final protected double threshold;
  final protected boolean exportEmpty;
  final protected boolean includeZ, noOverwrite;
  final protected int coordDigits, hcritDigits, valueDigits;
  private String folder, extension;
  private boolean summaryEnabled;
  private double[] fieldThresholds;
  /**
   * Widths for the height in namedFile, the only place they are read; setDigits changes them.
   */
  private int nInteger;
  private int nFraction;

  public FieldExporter( String folder, String baseName, String extension, double threshold, boolean exportEmpty, boolean includeZ, 
    boolean oneResultFile, boolean noOverwrite, boolean summaryEnabled, double[] fieldThresholds, int coordDigits, int hcritDigits, int valueDigits   ) {
    this.folder = folder;
    this.baseName = baseName;
    this.extension = extension;
    this.threshold = threshold;
    this.exportEmpty = exportEmpty;
    this.includeZ = includeZ;
    this.noOverwrite = noOverwrite;
    this.summaryEnabled = summaryEnabled;
    this.fieldThresholds = fieldThresholds;
    this.coordDigits = coordDigits; //digits for x-y coords
    this.hcritDigits = hcritDigits; //digits for h critical
    this.valueDigits = valueDigits; //digits for field values
    nInteger = 2;
    nFraction = 2;
  }

  /**
   * Counts cells at or above th. A null array gives 0 and null rows are skipped; {{1,3},{5}} with
   * th 3 gives 2. NaN cells never count because the comparison is false.
   */
  static public int countAtLeast( double[][] vals, double th ) {
    int result = 0;
    if ( vals==null )
      return 0;
    for ( double[] row : vals )
      if ( row != null )
        for ( double d : row )
          if ( d>=th )
            result ++;
    return result;
  }

  abstract public boolean exportField( Settings s, GridField gf, String file );

  abstract public void exportVertical( Settings s, GridRegion sf, String file );

  abstract public void exportInsideDem( Settings s, GridRegion sf, String file );

  abstract public void exportHeights( Settings s, CoverageGrid cg, String file );

  /**
   * An empty baseName gives "". A non-negative height gets an explicit "+", and the width comes from
   * setDigits, which defaults to 2 and 2.
   */
  public String namedFile( double height ) {
    return baseName.isEmpty() ? "" : folder+baseName+(height>=0 ? "+" : "")+
      AppUtils.formatFixedWidth(height, nInteger, nFraction ) +"."+extension;
  }

  // an angle of 32768 adds no angle to the name
  final public String demFileName( double angle ) {
    // Otherwise the name carries 90 minus angle; angle 30 gives 60.
    return baseName.isEmpty() ? "" : folder+baseName+(angle!=32768.0?AppUtils.formatNumber(90-angle):"")+".dem.txt";
  }

  /**
   * Same naming rule as demFileName but with the configured extension, and not final, so
   * subclasses can override it.
   */
  public String gridFileName( double angle ) {
    return baseName.isEmpty() ? "" : folder+baseName+(angle!=32768.0?AppUtils.formatNumber(90-angle):"")+"."+extension;
  }

  final public String centerFileName() {
    return folder + baseName + ".csv.center";
  }

  public final String fileName() {
    return folder + baseName + "." + extension;
  }

  /**
   * When the plain summary name exists, tries numbers 1 to 63999 and returns the first unused one.
   * With run_summary.txt and run_summary1.txt present, it returns run_summary2.txt. If all are
   * taken, the plain name is returned.
   */
  public final String summaryFileName() {
    String s = folder + (baseName.isEmpty() ? "yem_summary.txt" : baseName + "_summary.txt");
    if ( AppUtils.fileExists(s) ) {
      for ( int i=1; i<64000; i++ ) {
        String numbered = folder + (baseName.isEmpty() ? "yem_summary"+i+".txt" : baseName + "_summary" + i + ".txt");
        if ( !AppUtils.fileExists(numbered) )
          return numbered;
      }
    }
    return s;
  }

  /**
   * An empty baseName falls back to the prefix yem; the threshold is formatted with hcritDigits
   * decimals.
   */
  public final String hcritFileName( double fieldThreshold ) {
    return folder + (baseName.isEmpty() ? "yem" : baseName) + "_hcrit" +
      AppUtils.formatDecimal(fieldThreshold,hcritDigits)+".txt";
  }

  final public double getThreshold() {
    return threshold;
  }

  final public int getValueDigits() {
    return valueDigits;
  }

  final public boolean isSummaryEnabled() {
    return summaryEnabled;
  }

  /**
   * Returns the very array given to the constructor, so changes made through it are seen by this
   * exporter.
   */
  final public double[] getValues() {
    return fieldThresholds;
  }

  final public void setDigits( int integerDigits, int fractionDigits ) {
    nInteger = integerDigits;
    nFraction = fractionDigits;
  }

}
