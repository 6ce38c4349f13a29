/*
 * Builds a terrain pattern from a text file of x y z points. read collects the distinct x and y
 * values and a point-to-height map, then sorts the coordinates into grid columns and rows. Each
 * cell is filled from the map, or with -9999 when no point matches. The grid is wrapped in a
 * bilinear or nearest-neighbour pattern. On any failure it shows a translated message and returns
 * null.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public final class XyzGridLoader implements GridLoader {

  private final String path;

  public XyzGridLoader(String path ) {
    this.path = path;
  }
  
  @Override
  public final AntennaPattern read( Settings s, boolean bilinearInterpolation ) {
    try ( BufferedReader br = new BufferedReader( new FileReader(path) ) ) {
      //read all points
      String line;
      StringTokenizer st;
      double x, y, z;
      HashSet<Double> xCol = new HashSet<>();
      HashSet<Double> yRow = new HashSet<>();
      HashMap<Point2d,Double> xyz = new HashMap<>();
      // Lines with fewer than three numeric tokens are skipped silently. Tokens after the third
      // are ignored, and a repeated x,y pair keeps the last z.
      while ( (line=br.readLine())!=null ) {
        if ( line.isEmpty() )
          continue;
        try {
          st = new StringTokenizer(line);
          x = Double.parseDouble( st.nextToken() );
          y = Double.parseDouble( st.nextToken() );
          z = Double.parseDouble( st.nextToken() );
          xCol.add( x );
          yRow.add( y );
          xyz.put(new Point2d( x, y ), z );
        } catch (Exception ex ) {
          continue;
        }
      }
      if ( xCol.size()==0 || yRow.size()==0 ) 
        throw new Exception(s.translate("ExporterDTMEmptyXYZ"));


      double[] xValues = sortedUniqueValues(xCol);
      double[] yValues = sortedUniqueValues(yRow);
      Point2d origin = new Point2d( xValues[0] ,yValues[0] );
      Point2d step = new Point2d( minimumStep(xValues), minimumStep(yValues) );
      int notFound=0;
      Double d;
      // Rows follow sorted y and columns sorted x. Points (0,0), (10,0) and (0,5) give a 2 by 2
      // grid; the cell at x 10, y 5 is missing, so notFound becomes 1.
      double[][] demValues = new double[yRow.size()][xCol.size()];
      for ( int i=0; i<demValues.length; i++ )
        for ( int j=0; j<demValues[i].length; j++ )
          if ( (d=xyz.get(new Point2d(xValues[j],yValues[i]) ))==null ) {
            notFound++;
            demValues[i][j] = -9999;
          } else
            demValues[i][j] = d;

      if ( notFound > 0 ) 
        AppUtils.showMessage(s.translate("ExporterDTMUndefinedXYZ")+": "+
          notFound+"\n"+s.translate("ExporterDTMTotalPoints")+": "+yRow.size()+"*"+xCol.size()+" = "+
          (yRow.size()*xCol.size()), s.translate("Warning") );

      if ( bilinearInterpolation ) 
        return new BilinearPattern( demValues, origin, step );
      else
        return new NearestPattern( demValues, origin, step );
    } catch ( Exception ex ) {
      AppUtils.showMessage(s.translate("ExporterDTMErrorOpening")+":\n"+ex.toString(), 
          s.translate("ERROR") );
      return null;
    }
  }

  private static double[] sortedUniqueValues( HashSet<Double> set ) {
    double[] ret = new double[set.size()];
    int index = 0;
    for( Double d : set )
        ret[index++] = d.doubleValue();
    Arrays.sort(ret);
    return ret;
  }

  /**
   * Smallest gap between neighbouring sorted values, or 0 with fewer than two values: 0, 10, 15,
   * 30 gives 5.
   */
  private static double minimumStep( double[] values ) {
    if ( values.length < 2 )
      return 0;
    double min = values[1]-values[0];
    double d;
    for (int i=2; i<values.length; i++ ) 
      if ( (d=values[i]-values[i-1]) < min )
        min = d;
    return min;
  }
  
}
