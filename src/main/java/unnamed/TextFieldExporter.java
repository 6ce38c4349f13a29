/*
 * Writes grid results as tab-separated text, one file per call, each opened without append so an
 * existing file is replaced. exportField writes field values on a grid centred on its origin.
 * exportVertical and exportInsideDem write a region's values either at the computed grid points or
 * at local offsets. exportHeights writes per-cell minimum and maximum heights. Each method first
 * applies the noOverwrite check and creates the parent directory before opening its file. On an
 * exception it shows a translated error message instead of throwing.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TextFieldExporter extends FieldExporter {
  
  public TextFieldExporter( String folder, String baseName, String extension, double threshold, boolean exportEmpty, boolean includeZ, 
          boolean oneResultFile, boolean noOverwrite, boolean summaryEnabled, double[] fieldThresholds, int coordDigits, int hcritDigits, int valueDigits ) 
  {
    super( folder, baseName, extension, threshold, exportEmpty, includeZ, oneResultFile, noOverwrite, summaryEnabled, fieldThresholds, coordDigits, hcritDigits, valueDigits );
  }
  
  @Override
  public boolean exportField( Settings s, GridField gf, String fileName ) {
    // When noOverwrite is set and AppUtils.confirmOverwrite returns true, nothing is written and
    // the method reports false.
    if ( noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return false;
    try {
      Point2d cellSize = gf.getCellSize();
      double[][] vals = gf.getValues();
      Point3d origin = gf.getOrigin();
      // With exportEmpty true the file is always written. Otherwise it is written only if some value
      // reaches the threshold. Returns true even when no file was written.
      if ( exportEmpty || countAtLeast( vals, threshold )>0 ) {
        AppUtils.createParentDirectory( fileName );
        BufferedWriter fileHandle = new BufferedWriter( new FileWriter( fileName ) );
        fileHandle.write("X\tY\t"+(includeZ?"Z\t":"")+"CE(V/m)\n");
        double x, y;
        double dx = cellSize.getX();
        double dy = cellSize.getY();
        double z = gf.getHeight();
        for ( int i=0; i<vals.length; i++ ) {
          // Integer division centres the rows on the origin: 5 rows give offsets -2dy to +2dy,
          // while 4 rows give -dy to +2dy.
          y = origin.getY() + dy * (i-(vals.length-1)/2);
          for ( int k=0; k<vals[i].length; k++ ) {
            x = origin.getX() + dx * (k-(vals[i].length-1)/2);
            // The row filter is strict: with threshold 1.0 a value of exactly 1.0 is left out,
            // though it still counts toward the emptiness test above.
            if ( threshold<=0 || vals[i][k] > threshold )
              fileHandle.write( x+"\t"+y+"\t"+(includeZ?z+"\t":"")+AppUtils.formatDecimal(vals[i][k], valueDigits)+"\n"  );
          }
        }
        fileHandle.close();
      }
      return true;
    } catch (Exception ex) {
      AppUtils.showMessage( s.translate("ExporterFieldErrorSave")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    }
    return false;
  }
  
  @Override
  public void exportVertical( Settings s, GridRegion sf, String fileName ) {
    if ( noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return;
    BufferedWriter fileHandle = null;
    int i, k;
    try {
      Point3d[][] points = sf.computeGrid();
      double[][] vals = sf.getValues();
      //skip empty records
      if ( exportEmpty==false&&countAtLeast( vals, threshold )<=0 )
        return;
      // The directory is created only after the emptiness check, so a skipped record leaves
      // nothing on disk.
      AppUtils.createParentDirectory( fileName );
      fileHandle = new BufferedWriter( new FileWriter( fileName ) );
      // With Z each row carries the world position of its grid point; values equal to the
      // threshold are kept here.
      if ( includeZ ) {
        fileHandle.write("X\tY\tZ\tCE(V/m)\n");
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] >= threshold ) {
              Point3d p = points[i][k];              
              fileHandle.write( p.getX()+"\t"+p.getY()+"\t"+
                p.getZ()+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
            }
      } else {
        // Without Z the coordinates are offsets from the first cell: column 4 and row 2 with cells
        // of 2 by 3 give x 8 and y 6.
        double dx = sf.getCellSize().getX();
        double dy = sf.getCellSize().getY();
        fileHandle.write( "X\tY\tCE(V/m)\n" );
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] >= threshold )
              fileHandle.write( (k*dx)+"\t"+(i*dy)+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
      }
      fileHandle.close();
    } catch (Exception ex) {
      AppUtils.showMessage(s.translate("ExporterFieldErrorSaveVertical")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    } finally {
      if ( fileHandle!=null )
        try { fileHandle.close(); } catch ( Exception e ) {}
    }
  }
  
  /**
   * Unlike the other exports there is no emptiness check and no threshold. A file is always
   * written, holding only cells whose value is above zero. Without Z, the first two columns are
   * plain column and row indices.
   */
  @Override
  final public void exportInsideDem( Settings s, GridRegion sf, String fileName ) {
    if ( noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return;
    BufferedWriter fileHandle = null;
    int i, k;
    try {
      AppUtils.createParentDirectory( fileName );
      fileHandle = new BufferedWriter( new FileWriter( fileName ) );
      Point3d[][] points = sf.computeGrid();
      double[][] vals = sf.getValues();
      if ( includeZ ) {
        fileHandle.write("X\tY\tZ\tInsideDem\n");
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] > 0 ) {
              Point3d p = points[i][k];              
              fileHandle.write( p.getX()+"\t"+p.getY()+"\t"+
                p.getZ()+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
            }
      } else {
        fileHandle.write( "X\tY\tInsideDem\n" );
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] > 0 )
              fileHandle.write( (k)+"\t"+(i)+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
      }
      fileHandle.close();
    } catch (Exception ex) {
      AppUtils.showMessage(s.translate("ExporterFieldErrorSaveVertical")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    } finally {
      if ( fileHandle!=null )
        try { fileHandle.close(); } catch ( Exception e ) {}
    }
  }
  
  /**
   * Cells lie on the same centred grid as in exportField. hmax is indexed with hmin's shape, so it
   * must have at least as many rows and columns. A cell is dropped only when both heights carry
   * the undefined marker. If just one does, that column is left empty between its tabs.
   */
  @Override
  public final synchronized void exportHeights( Settings s, CoverageGrid cg, String fileName ) {
    if ( noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return;
    try {
      double[][] hmin = cg.getMin();
      double[][] hmax = cg.getMax();
      Point2d cellSize = cg.getCellSize();
      Point2d origin  = cg.getOrigin();
      AppUtils.createParentDirectory( fileName );
      BufferedWriter fileHandle = new BufferedWriter( new FileWriter( fileName ) );
      fileHandle.write("X\tY\tHmin\tHmax\n");
      double x, y;
      double dx = cellSize.getX();
      double dy = cellSize.getY();
      for ( int i=0; i<hmin.length; i++ ) {
        y = origin.getY() + dy * (i-(hmin.length-1)/2);
        for ( int k=0; k<hmin[i].length; k++ ) {
          x = origin.getX() + dx * (k-(hmin[i].length-1)/2);
          // 1048576 marks an undefined height
          if ( !(hmin[i][k]==1048576.0 && hmax[i][k]==1048576.0) )
            fileHandle.write( AppUtils.formatDecimal(x, coordDigits) + "\t" + AppUtils.formatDecimal(y, coordDigits) + "\t" +
              (hmin[i][k]!=1048576.0?AppUtils.formatDecimal(hmin[i][k], hcritDigits):"")+"\t"+
              (hmax[i][k]!=1048576.0?AppUtils.formatDecimal(hmax[i][k], hcritDigits):"")+"\n" );
        }
      }
      fileHandle.close();
    } catch (Exception ex) {
      //mostra messaggio di errore
      AppUtils.showMessage( s.translate("ExporterFieldErrorSaveFieldHeights")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    }
  }
  
}
