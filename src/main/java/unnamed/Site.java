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
	 * Public and raw; the loops below cast every element to AntennaCell.
	 */
	public ArrayList sectors = new ArrayList();

	private String name;

	// site coordinates (X, Y, elevation)
	private Point3d pattern = new Point3d();

	public KeyValueMap options = new KeyValueMap();

	public Site(String site) {
		this.name = site;
	}

	/**
	 * The copy gets its own options, its own position and a copy of each sector, so editing those
	 * leaves this site untouched.
	 */
	public Site copy() {
		Site copy = new Site(name);
		copy.options = options.copy();
		copy.pattern = new Point3d(pattern);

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

	/**
	 * Returns the live list, not a copy, so sorting or editing it changes this site.
	 */
	public List<AntennaCell> getSectors() {
		return sectors;
	}

	public void addSector(AntennaCell dataSource) {
		this.sectors.add(dataSource);
	}

	@Override
	public String toString() {

		// Format is name;options;sector#sector. Each sector is serialized with the site name. With
		// no sectors the text ends in ';'.
		StringBuilder w = new StringBuilder();
		w.append(name);
		w.append(';');
		w.append(options.toString());
		w.append(';');

		int total = sectors.size();

		for (int i = 0; i < total; ++i) {
			if (i > 0)
				w.append('#');

			w.append(((AntennaCell) sectors.get(i)).serialize(name));
		}
		return w.toString();
	}

	public Point3d getPattern() {
		return pattern;
	}

	public void setPattern(Point3d pattern) {
		this.pattern = pattern;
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
	public void setAllFlag(boolean state) {
		for (AntennaCell c : (ArrayList<AntennaCell>) sectors)
			c.active = state;
	}

	public void setAllValue(double v) {
		for (AntennaCell c : (ArrayList<AntennaCell>) sectors)
			c.gainOffset = v;
	}

	/**
	 * Counts sectors whose gainOffset is not exactly 0.0.
	 */
	public int countNonZero() {
		int c = 0;
		for (AntennaCell s : (ArrayList<AntennaCell>) sectors) {
			if (s.gainOffset != 0.0)
				c++;
		}
		return c;
	}

	public int countInactive() {
		int c = 0;
		for (AntennaCell s : (ArrayList<AntennaCell>) sectors) {
			if (!s.active)
				c++;
		}
		return c;
	}

	/**
	 * The suffix check ignores case and needs no dot, so any name ending in xls or xlsx gets
	 * TableXlsExporter. Everything else gets DatabaseBackup.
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
	 * Row 0 of the input is replaced by a fixed header. Every other input row needs at least 11
	 * columns.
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

		for (int kk = 1; kk < finalTable.length; kk++) {

			// Column 8 holds a first word and a dash-separated second word: "x a-b-c" gives "x"
			// and "c/b/a". On failure, each keeps whatever was set before it failed.
			String time_rif = selectedElements[kk][8];
			String rif_dat = selectedElements[kk][8];

			try {
				String[] p2 = selectedElements[kk][8].split(" ");
				time_rif = p2[0];

				// reformat date
				String[] p3 = p2[1].split("-");
				rif_dat = p3[2] + "/" + p3[1] + "/" + p3[0];
			} catch (Exception nulld) {
			}

			finalTable[kk] = new String[] { "" + kk, selectedElements[kk][2], "←", "114", "1", "2050",
					selectedElements[kk][3], selectedElements[kk][4], selectedElements[kk][5], time_rif,
					"12-" + selectedElements[kk][9], rif_dat, selectedElements[kk][1], selectedElements[kk][10] };
		}

		return finalTable;
	}
}
