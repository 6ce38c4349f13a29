package unnamed;

/**
 * Holds output naming and filter settings shared by the exporters.
 */
public abstract class FieldExporter {
  
  final protected String baseName;
  final protected double threshold;
  final protected boolean skipEmpty;
  final protected boolean includeZ, noOverwrite;
  final protected int coordDigits, hcritDigits, valueDigits;
  private String folder, extension;
  private boolean active;
  private double[] values;
  private int nInteger;
  private int nFraction;

  /**
   * folder is prepended with no separator, so it must be empty or end with one.
   */
  public FieldExporter( String f, String b, String e, double th, boolean empty, boolean useZ, 
    boolean preferUtm, boolean noOver, boolean act, double[] thePoints, int distDig, int ctDig, int valDig   ) {
    folder = f;
    baseName = b;
    extension = e;
    threshold = th;
    skipEmpty = empty;
    includeZ = useZ;
    noOverwrite = noOver;
    active = act;
    values = thePoints;
    coordDigits = distDig; //digits for x-y coords
    hcritDigits = ctDig; //digits for h critical
    valueDigits = valDig; //digits for field values
    nInteger = 2;
    nFraction = 2;
  }

  /**
   * A null array or null rows count as zero, and values equal to th are counted; th 2 over {1,2,3}
   * gives 2.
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
   * An empty baseName gives "". A non-negative ct gets an explicit "+", and the width comes from
   * setDigits, which defaults to 2 and 2.
   */
  public String namedFile( double ct ) {
    return baseName.isEmpty() ? "" : folder+baseName+(ct>=0 ? "+" : "")+
      AppUtils.formatFixedWidth(ct, nInteger, nFraction ) +"."+extension;
  }

  // a height of 32768 adds no height to the name
  final public String demFileName( double height ) {
    // Otherwise the name carries 90 minus height; height 30 gives 60.
    return baseName.isEmpty() ? "" : folder+baseName+(height!=32768.0?AppUtils.formatNumber(90-height):"")+".dem.txt";
  }

  public String gridFileName( double height ) {
    return baseName.isEmpty() ? "" : folder+baseName+(height!=32768.0?AppUtils.formatNumber(90-height):"")+"."+extension;
  }

  final public String centerFileName() {
    return folder + baseName + ".csv.center";
  }

  public final String fileName() {
    return folder + baseName + "." + extension;
  }

  /**
   * If the name is taken, suffixes 1 to 63999 are tried; if all of them exist, the taken name is
   * returned.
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
   * An empty baseName falls back to "yem".
   */
  public final String hcritFileName( double d ) {
    return folder + (baseName.isEmpty() ? "yem" : baseName) + "_hcrit" +
      AppUtils.formatDecimal(d,hcritDigits)+".txt";
  }

  final public double getThreshold() {
    return threshold;
  }

  final public int getValueDigits() {
    return valueDigits;
  }

  final public boolean isActive() {
    return active;
  }

  final public double[] getValues() {
    return values;
  }

  final public void setDigits( int INTEGERS, int FRACTIONS ) {
    nInteger = INTEGERS;
    nFraction = FRACTIONS;
  }

}
