package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class DataSource extends Query {

	/**
	 * NULL has no registered queries, so queryRows() on it throws the not-defined exception.
	 */
	public static final DataSource NULL = new NullDataSource("null", "");

	public DataSource(String name, String description) {
		super(name, description);
	}

	public final List queryBySiteIds(Settings settings, String ids, boolean active, String importActiveRel) {
		// ids is comma-separated, and each entry is trimmed before quoting.
		String[] activeStrArray = ids.split(",");
		for (int i = 0; i < activeStrArray.length; i++) {
			activeStrArray[i] = activeStrArray[i].trim();
		}
		return (List) queryByIds(settings, activeStrArray, active, importActiveRel);
	}

	private List queryByIds(Settings settings,
			String[] activeStrArray, boolean active, String importActiveRel) {
		String[] activeStrArrayQ = quoteAll(activeStrArray);
		// Two fixed placeholders plus one $idN entry per id.
		String[][] regex = new String[activeStrArrayQ.length + 2][2];
		regex[0][0] = "\\$ids";
		regex[0][1] = join(activeStrArrayQ);
		regex[1][0] = "\\$active";
		// $active becomes a SQL condition that is always true or always false.
		regex[1][1] = active ? "1=1" : "0=1";
		// Entries run from the highest index down, so $id10 is replaced before $id1. Ascending,
		// "$id10" would become the value of id1 followed by "0".
		for (int i = activeStrArrayQ.length - 1; i >= 0; i--) {
			regex[activeStrArrayQ.length + 1 - i][0] = "\\$id" + i;
			regex[activeStrArrayQ.length + 1 - i][1] = activeStrArrayQ[i];
		}
		return queryRows("siteid", regex, settings, importActiveRel);
	}

	public final List queryBySiteCoords(Settings settings, double x, double y, double raggio,
			boolean active, String importActiveRel) {
		String[][] regex = new String[][] { {"\\$x", AppUtils.formatNumber(x)},
			{"\\$y", AppUtils.formatNumber(y)},
			{"\\$r", AppUtils.formatNumber(raggio)},
			{"\\$active", active ? "1=1" : "0=1"},
		};
		return queryRows("sitecoord", regex, settings, importActiveRel);
	}

	/**
	 * Example: {"1","'a'"} gives "1,'a'"; an empty array gives "".
	 */
	private static String join(String[] strings) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : strings) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Numeric strings stay unquoted and the rest are single-quoted with embedded quotes doubled:
	 * "-3.5" becomes -3.5, a'b becomes 'a''b', and 1e3 becomes '1e3'.
	 */
	private static String[] quoteAll(String[] nomeSiteStrArray) {
		String[] results = new String[nomeSiteStrArray.length];
		for (int i = 0; i < nomeSiteStrArray.length; i++) {
			if (nomeSiteStrArray[i].matches("-?\\d+(\\.\\d+)?"))
				results[i] = nomeSiteStrArray[i];
			else
				results[i] = "'" + nomeSiteStrArray[i].replace("'", "''") + "'";
		}
		return results;
	}

	protected List queryRows(String name, String[][] regex, Settings importer, String importActiveRel) {
		try {
			DataSourceQuery rq = findQuery(name);
			if (rq == null)
				throw new Exception("Query " + name + " not defined in DataSource " + getName());

			String[][] rows = execute(rq, regex);
			// rows[0] must be the header row; it is rewritten in place before buildSites() reads
			// it.
			resolveColumns(rows[0], rq);
			return buildSites(rows, rq, importer);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Each header is replaced by its mapped role. Unmapped columns become "", so no role matches
	 * them later.
	 */
	protected static void resolveColumns(String[] headers, DataSourceQuery query) {
		for (int i = 0; i < headers.length; i++) {
			String key = headers[i];
			String col = (String) query.columnRoles.get(key);
			headers[i] = col != null ? col : "";
		}
	}

	protected static List buildSites(String[][] rows, DataSourceQuery query, Settings importer) {
		List sites = new ArrayList();
		HashMap indici = new HashMap();
		// indici maps each role to its column position, or -1 if absent. Roles that share a value
		// collapse to one entry.
		for (Iterator<?> iterator = query.columnRoles.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String col = (String) query.columnRoles.get(key);
			int index = -1;
			for (int i = 0; i < rows[0].length; i++) {
				if (rows[0][i].equals(col)) {
					index = i;
					break;
				}
			}
			indici.put(col, Integer.valueOf(index));
		}
		// siteIdKey must be one of the role values, otherwise get() returns null and unboxing
		// throws.
		int idx = ((Integer) indici.get(ProjectKeys.siteIdKey)).intValue();
		if (idx < 0) {
			AppUtils.showMessage("No site.id column", "Error");
			return sites;
		}
		HashSet set = new HashSet();
		HashMap map = new HashMap();

		// First pass: one Site per distinct id, in first-seen order. Row 0 is the header.
		for (int i = 1; i < rows.length; i++) {
			String id = rows[i][idx];
			if (set.contains(id)) {
				continue;
			}
			set.add(id);
			Site site = new Site(id);
			sites.add(site);
			map.put(id, site);
		}

		// Second pass: every data row, including repeats of an id, adds one cell. Site-level
		// values end up taken from the last row for that id.
		for (int i = 1; i < rows.length; i++) {
			Site site = (Site) map.get(rows[i][idx]);
			if (site != null) {
				AntennaCell cell = new AntennaCell();

				for (Iterator<?> iterator = indici.keySet().iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					int index;
					String value;
					// Skips roles whose column was not found and rows shorter than the header.
					if ((index = ((Integer) indici.get(key)).intValue()) >= 0
							&& index < rows[i].length) {
						value = rows[i][index];
						if (key.startsWith("site.")) {
							if (key.equals("site.x")) {
								site.getPattern().setX(parseNumber(value));
							} else if (key.equals("site.y")) {
								site.getPattern().setY(parseNumber(value));
							} else if (key.equals("site.z")) {
								site.getPattern().setZ(parseNumber(value));
							} else {
								// Other site keys go to options with the prefix stripped, e.g.
								// "site.name" becomes "name".
								site.getOptions().put(key.substring("site.".length()), value);
							}
						} else if (key.startsWith("cell.")) {
							if (key.equals("cell.x")) {
								cell.position.setX(parseNumber(value));
								continue;
							} else if (key.equals("cell.y")) {
								cell.position.setY(parseNumber(value));
								continue;
							} else if (key.equals("cell.z")) {
								cell.frequency = parseNumber(value);
								continue;
							} else if (key.equals("cell.frequency")) {
								cell.rotation = parseNumber(value);
								continue;
							} else if (key.equals("cell.gain")) {
								cell.gain = parseNumber(value);
								continue;
							} else if (key.equals("cell.direction")) {
								cell.azimuth = parseNumber(value);
								continue;
							} else if (key.equals("cell.tilt_e")) {
								cell.electricalTilt = parseNumber(value);
								continue;
							} else if (key.equals("cell.tilt_m")) {
								cell.power = parseNumber(value);
								continue;
							} else if (key.equals("cell.alpha24")) {
								cell.setWeight(parseNumber(value));
								continue;
							} else if (key.equals("cell.fpr")) {
								cell.setUsage(parseNumber(value));
								continue;
							} else if (key.equals("cell.ftdc")) {
								cell.setLoad(parseNumber(value));
								continue;
							} else if (key.equals("cell.tecnology")) {
								cell.sectorLabel = value;
								continue;
							} else if (key.equals("cell.power") || key.equals("cell.powerW")) {
								cell.mechanicalTilt = parseNumber(value);
								continue;
							} else if (key.equals("cell.antenna_brand")) {
								cell.baseName = value;
								continue;
							} else if (key.equals("cell.antenna_model")) {
								cell.variant = value;
								continue;
							} else if (key.equals("cell.patternid")) {
								// baseName becomes the export folder, prefixed with "." and a
								// separator unless diagrams go to the library. The pattern id
								// becomes the variant, which SqlDataSource keys its .msi files on.
								cell.baseName = (importer.exportDiagramsInLibrary ? "" : "."
										+ AppUtils.fileSeparator) + importer.exportDiagramsFolder;
								cell.variant = value;
								continue;
							} else {
								cell.extras.put(key.substring("cell.".length()), value);
								continue;
							}
						}
					}
				}

				// A cell always takes the site's z. If its x and y are both exactly 0 (unset or
				// unparsable), it also takes the site's x and y.
				cell.position.setZ(site.getPattern().getZ());
				if (cell.position.getX() == 0.0D
						&& cell.position.getY() == 0.0D) {
					cell.position.setX(site.getPattern().getX());
					cell.position.setY(site.getPattern().getY());
				}
				site.addSector(cell);
			}
		}
		return sites;
	}

	/**
	 * Accepts a decimal comma: "12,5" gives 12.5. Unparsable text gives 0.0, indistinguishable
	 * from a real zero. value must not be null.
	 */
	protected static double parseNumber(String value) {
		try {
			return Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException ex) {
			return 0.0D;
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
