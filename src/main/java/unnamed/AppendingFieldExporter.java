/*
 * Collects every exported grid into one shared text file instead of writing one file per call. The
 * instance-wide fileCount controls this. While it is zero, a call checks for overwriting, creates
 * the parent directory, opens the file without append and writes the header. After a write it
 * grows, so later calls append rows only. namedFile and gridFileName return that single name, so
 * callers asking per height or angle all reach the same file. Every public method here is
 * synchronized, so concurrent calls on one instance cannot interleave rows or race on fileCount.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;

public final class AppendingFieldExporter extends TextFieldExporter {
  
  /**
   * Counts completed writes. It rises only after the file is closed, so a record skipped as empty
   * or a failed write leaves the next call still treated as the first.
   */
  private int fileCount = 0;
  
  public AppendingFieldExporter( String folder, String baseName, String extension, double threshold, boolean exportEmpty, boolean includeZ, 
          boolean oneResultFile, boolean noOverwrite, boolean summaryEnabled, double[] fieldThresholds, int coordDigits, int hcritDigits, int valueDigits ) 
  {
    super( folder, baseName, extension, threshold, exportEmpty, includeZ, oneResultFile, noOverwrite, summaryEnabled, fieldThresholds, coordDigits, hcritDigits, valueDigits );
  }
  
  /**
   * Returns false when the overwrite check stops it or writing fails. Returns true both when rows
   * were appended and when the record was skipped as empty.
   */
  @Override
  public final synchronized boolean exportField( Settings s, GridField gf, String fileName ) {
    // for the first file, check if overwriting
    if ( fileCount==0 && noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return false;
    try {
      // for the first file, create the root dir if necessary
      if(fileCount==0)
        AppUtils.createParentDirectory( fileName );
      Point2d cellSize = gf.getCellSize();
      double[][] vals = gf.getValues();
      Point3d origin = gf.getOrigin();
      if ( exportEmpty || countAtLeast( vals, threshold )>0 ) {
        // The second FileWriter argument turns on append once a file has been written, so the
        // first call truncates any older content.
        BufferedWriter fileHandle = new BufferedWriter( new FileWriter( fileName, fileCount>0 ) );
        if(fileCount==0)
          fileHandle.write("X\tY\t"+(includeZ?"Z\t":"")+"CE(V/m)\n");
        double x, y;
        double dx = cellSize.getX();
        double dy = cellSize.getY();
        double z = gf.getHeight();
        for ( int i=0; i<vals.length; i++ ) {
          // Integer division centres the rows on the origin. With 4 rows (4-1)/2 is 1, so y runs
          // from origin.y-dy to origin.y+2dy; with 5 rows it runs from -2dy to +2dy.
          y = origin.getY() + dy * (i-(vals.length-1)/2);
          for ( int k=0; k<vals[i].length; k++ ) {
            x = origin.getX() + dx * (k-(vals[i].length-1)/2);
            // With a positive threshold only values strictly above it are written; a threshold of
            // zero or less writes every cell.
            if ( threshold<=0 || vals[i][k] > threshold )
              fileHandle.write( x+"\t"+y+"\t"+(includeZ?z+"\t":"")+AppUtils.formatDecimal(vals[i][k], valueDigits)+"\n"  );
          }
        }
        fileHandle.close();
        fileCount++;
      }
      return true;
    } catch (Exception ex) {
      AppUtils.showMessage( s.translate("ExporterFieldErrorSave")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    }
    return false;
  }
  
  @Override
  public final synchronized void exportVertical( Settings s, GridRegion sf, String fileName ) {
    // for the first file, check if overwriting
    if ( fileCount==0 && noOverwrite && AppUtils.confirmOverwrite(fileName) )
      return;
    BufferedWriter fileHandle = null;
    int i, k;
    try {
      // for the first file, create the root dir if necessary
      if ( fileCount==0 )
        AppUtils.createParentDirectory( fileName );
      Point3d[][] points = sf.computeGrid();
      double[][] vals = sf.getValues();
      //skip empty records
      if ( exportEmpty==false&&countAtLeast( vals, threshold )<=0 )
        return;
      // Opened after the emptiness check, so a skipped record leaves the file alone.
      fileHandle = new BufferedWriter( new FileWriter( fileName, fileCount>0 ) );
      if ( includeZ ) {
        if(fileCount==0)
          fileHandle.write("X\tY\tZ\tCE(V/m)\n");
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] >= threshold ) {
              Point3d p = points[i][k];              
              fileHandle.write( p.getX()+"\t"+p.getY()+"\t"+
                p.getZ()+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
            }
      } else {
        if(fileCount==0)
          fileHandle.write("X\tY\tCE(V/m)\n");
        // Without Z the coordinates are offsets from the first cell, not world positions: column 3
        // with dx 2.5 gives x 7.5.
        double dx = sf.getCellSize().getX();
        double dy = sf.getCellSize().getY();
        for ( i=0; i<points.length; i++ )
          for ( k=0; k<points[i].length; k++ )
            if ( vals[i][k] >= threshold )
              fileHandle.write( (k*dx)+"\t"+(i*dy)+"\t"+AppUtils.formatDecimal(vals[i][k], valueDigits )+"\n" );
      }
      fileHandle.close();
      fileCount++;
    } catch (Exception ex) {
      //mostra messaggio di errore
      AppUtils.showMessage(s.translate("ExporterFieldErrorSaveVertical")+":\n"+ex.getMessage()+"\n"+ex.toString(), s.translate("ERROR") );
    } finally {
      if ( fileHandle!=null )
        try { fileHandle.close(); } catch ( Exception e ) {}
    }
  }

  /**
   * Ignores the height and gives fileName(), so every height maps to the one appended file; an
   * empty baseName is returned unchanged.
   */
  @Override
  public final synchronized String namedFile( double dummy ) {
    return (baseName.isEmpty() ? baseName : fileName() );
  }
  
  @Override
  public final synchronized String gridFileName( double dummy ) {
    return( baseName.isEmpty()?baseName:fileName());
  }
}
