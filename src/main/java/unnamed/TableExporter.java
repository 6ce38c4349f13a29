/*
 * Abstraction for writing a project's table to a destination path.
 */
package unnamed;

public interface TableExporter {
	
	public abstract boolean exportTable(Settings settings, Project project, String destinationPath);

}
