package unnamed;

/**
 * Objects capable of exporting the content of the element resultset in various
 * spreadsheet formats.
 */
public interface SpreadsheetWriter {

	/**
	 * The shown implementations return false after showing an error message, rather than throwing.
	 */
	boolean exportTable(Settings settings, String fileName, String[][] table);
}
