/*
 * Abstract loader turning a file name into a GridField; only same-package classes can subclass it.
 */
package unnamed;

public abstract class DataSetFactory {
  
  DataSetFactory() {}
  
  abstract public GridField load( String fileName );
  
}
