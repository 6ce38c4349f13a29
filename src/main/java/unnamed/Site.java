/*
 * Holds one named site: a position, a key/value option map and a raw list of AntennaCell sectors,
 * with bulk edits and counts over those cells, a deep copy and a one-line text form. Two static
 * helpers sit beside it: exporterFor picks a SpreadsheetWriter from a file name, and
 * buildExportRows reshapes selected rows into a fixed fourteen-column table whose first row is a
 * header.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class represent a telecommunication site containing one or more
 * 
 * signal emitter antennas.
 * 
 */

public class Site {

	/**
	 * getSectors returns this same list, so sorting or editing that list changes this site; every
	 * loop here casts its elements to AntennaCell.
	 */
	public ArrayList sectors = new ArrayList();

	private String name;

	// site coordinates (X, Y, elevation)
	private Point3d position = new Point3d();

	public KeyValueMap options = new KeyValueMap();

	public Site(String name) {
		this.name = name;
	}

	/**
	 * The copy gets its own options, its own position and a copy of each sector, so editing those
	 * leaves this site untouched.
	 */
	public Site copy() {
		Site copy = new Site(name);
		copy.options = options.copy();
		copy.position = new Point3d(position);

		copy.sectors = new ArrayList();
		for (AntennaCell cell : (ArrayList<AntennaCell>) sectors) {
			copy.sectors.add(cell.copy());
		}

		return copy;
	}

	// getter
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AntennaCell> getSectors() {
		return sectors;
	}

	public void addSector(AntennaCell cell) {
		this.sectors.add(cell);
	}

	@Override
	public String toString() {

		// Gives name;options;sectors, with each sector serialized against the site name and joined
		// by '#'. A site without sectors ends right after the second ';'.
		StringBuilder text = new StringBuilder();
		text.append(name);
		text.append(';');
		text.append(options.toString());
		text.append(';');

		int total = sectors.size();

		for (int i = 0; i < total; ++i) {
			if (i > 0)
				text.append('#');

			text.append(((AntennaCell) sectors.get(i)).serialize(name));
		}
		return text.toString();
	}

	public Point3d getPosition() {
		return position;
	}

	public void setPosition(Point3d position) {
		this.position = position;
	}

	public KeyValueMap getOptions() {
		return options;
	}

	/**
	 * Sets the active flag of all cells of this site.
	 * 
	 * @param state
	 *            the new active flag
	 */
	public void setAllActive(boolean state) {
		for (AntennaCell cell : (ArrayList<AntennaCell>) sectors)
			cell.active = state;
	}

	public void setAllGainOffset(double gainOffset) {
		for (AntennaCell cell : (ArrayList<AntennaCell>) sectors)
			cell.gainOffset = gainOffset;
	}

	/**
	 * A cell counts only when gainOffset differs from zero; 0.0 and -0.0 both compare equal to
	 * zero and are not counted.
	 */
	public int countWithGainOffset() {
		int count = 0;
		for (AntennaCell cell : (ArrayList<AntennaCell>) sectors) {
			if (cell.gainOffset != 0.0)
				count++;
		}
		return count;
	}

	public int countInactive() {
		int count = 0;
		for (AntennaCell cell : (ArrayList<AntennaCell>) sectors) {
			if (!cell.active)
				count++;
		}
		return count;
	}

	/**
	 * Only the lower-cased ending is checked, not a dotted extension, so "a.XLSX" gets
	 * TableXlsExporter while "a.csv" or a name without extension gets DatabaseBackup.
	 */
	public static SpreadsheetWriter exporterFor(String fileName) {
		if (fileName.toLowerCase().endsWith("xls") || fileName.toLowerCase().endsWith("xlsx")) {
			// XLSX Excell Export will export dataSet to spread sheet.
			return new TableXlsExporter();
		} else {
			return new DatabaseBackup();
		}
	}

	/**
	 * Null or empty input, or an empty first row, gives a 0-by-0 array. Otherwise input row 0 is
	 * only checked and then replaced by the fixed header, and each later row maps to one output
	 * row whose first column is its index.
	 */
	public static String[][] buildExportRows(String[][] selectedElements) {
		// Is there something to export?
		if (selectedElements == null || selectedElements.length == 0 || selectedElements[0] == null
				|| selectedElements[0].length == 0)
			return new String[0][0];

		String[][] finalTable = new String[selectedElements.length][];
		finalTable[0] = new String[] { "", "Nominativo/Ragione sociale", "Fatturare a", "cod.tariffario", "quantità",
				"importo", "Provincia", "Comune", "Indirizzo", "prot.", "riferimento", "data", "codice impianto",
				"operatore" };

		for (int row = 1; row < finalTable.length; row++) {

			String protocol = selectedElements[row][8];
			String date = selectedElements[row][8];

			try {
				// The text before the first space is the protocol, and the year-month-day text
				// after it becomes day/month/year, so "P7 yyyy-mm-dd" gives "P7" and "dd/mm/yyyy".
				// On failure, values set so far stay: with no space both keep the whole text, and
				// a null column leaves both null.
				String[] words = selectedElements[row][8].split(" ");
				protocol = words[0];

				// reformat date
				String[] dateParts = words[1].split("-");
				date = dateParts[2] + "/" + dateParts[1] + "/" + dateParts[0];
			} catch (Exception ignored) {
			}

			finalTable[row] = new String[] { "" + row, selectedElements[row][2], "←", "114", "1", "2050",
					selectedElements[row][3], selectedElements[row][4], selectedElements[row][5], protocol,
					"12-" + selectedElements[row][9], date, selectedElements[row][1], selectedElements[row][10] };
		}

		return finalTable;
	}
}
