/*
 * Turns the rows of a named query into Site objects with their antenna cells. The public lookups
 * fill a table of regex and replacement pairs. queryRows finds the query, runs it through the
 * subclass's runQuery, and rewrites the header row from column names to roles with resolveColumns.
 * buildSites then reads each data row by role. Row 0 of a result is taken as the header and data
 * starts at row 1; checked failures leave as unchecked throws through rethrow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public abstract class DataSource extends Query {

	/**
	 * Data source whose runQuery returns an empty array; see NullDataSource.
	 */
	public static final DataSource NULL = new NullDataSource("null", "");

	public DataSource(String name, String description) {
		super(name, description);
	}

	/**
	 * Splits the list on commas and trims each piece, so 12, A7 becomes the ids 12 and A7.
	 */
	public final List queryBySiteIds(Settings settings, String ids, boolean active, String projectFolder) {
		String[] siteIds = ids.split(",");
		for (int i = 0; i < siteIds.length; i++) {
			siteIds[i] = siteIds[i].trim();
		}
		return queryByIds(settings, siteIds, active, projectFolder);
	}

	private List queryByIds(Settings settings,
			String[] siteIds, boolean active, String projectFolder) {
		String[] quotedIds = quoteAll(siteIds);
		// Slot 0 holds $ids, slot 1 holds $active and slots 2 to n+1 hold the per-id patterns, so
		// the table has two more entries than there are ids.
		String[][] replacements = new String[quotedIds.length + 2][2];
		replacements[0][0] = "\\$ids";
		replacements[0][1] = join(quotedIds);
		replacements[1][0] = "\\$active";
		// Lets the SQL template use $active as a condition: 1=1 is always true, 0=1 always false.
		replacements[1][1] = active ? "1=1" : "0=1";
		// Entries run from the highest index down, so $id10 is replaced before $id1. Ascending,
		// "$id10" would become the value of id1 followed by "0".
		for (int i = quotedIds.length - 1; i >= 0; i--) {
			// Each id goes to slot n+1-i: with three ids, $id2 lands in slot 2, $id1 in slot 3 and
			// $id0 in slot 4.
			replacements[quotedIds.length + 1 - i][0] = "\\$id" + i;
			replacements[quotedIds.length + 1 - i][1] = quotedIds[i];
		}
		return queryRows("siteid", replacements, settings, projectFolder);
	}

	/**
	 * Coordinates and radius pass through AppUtils.formatNumber before they replace $x, $y and $r
	 * in the sitecoord query.
	 */
	public final List queryBySiteCoords(Settings settings, double x, double y, double radius,
			boolean active, String projectFolder) {
		String[][] replacements = new String[][] { {"\\$x", AppUtils.formatNumber(x)},
			{"\\$y", AppUtils.formatNumber(y)},
			{"\\$r", AppUtils.formatNumber(radius)},
			{"\\$active", active ? "1=1" : "0=1"},
		};
		return queryRows("sitecoord", replacements, settings, projectFolder);
	}

	/**
	 * Joins with commas and no spaces.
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
	 * Plain decimals (optional minus, digits, optional fraction) stay bare; anything else is
	 * single-quoted with inner quotes doubled, so it's becomes 'it''s' and 1e5 or +3 are quoted as
	 * text.
	 */
	private static String[] quoteAll(String[] values) {
		String[] results = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i].matches("-?\\d+(\\.\\d+)?"))
				results[i] = values[i];
			else
				results[i] = "'" + values[i].replace("'", "''") + "'";
		}
		return results;
	}

	protected List queryRows(String name, String[][] replacements, Settings settings, String projectFolder) {
		try {
			DataSourceQuery request = findQuery(name);
			if (request == null)
				throw new Exception("Query " + name + " not defined in DataSource " + getName());

			String[][] rows = execute(request, replacements);
			// Must run before buildSites, which matches roles against rows[0]; it edits that
			// header array in place.
			resolveColumns(rows[0], request);
			return buildSites(rows, request, settings);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Replaces each header in place with its role from columnRoles, or with an empty string when
	 * the column has no role.
	 */
	protected static void resolveColumns(String[] headers, DataSourceQuery query) {
		for (int i = 0; i < headers.length; i++) {
			String key = headers[i];
			String role = query.columnRoles.get(key);
			headers[i] = role != null ? role : "";
		}
	}

	protected static List buildSites(String[][] rows, DataSourceQuery query, Settings settings) {
		List sites = new ArrayList();
		HashMap roleColumns = new HashMap();
		// roleColumns maps each role to its column position, or -1 if absent. Roles that share a
		// value collapse to one entry.
		for (Iterator<?> iterator = query.columnRoles.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String role = query.columnRoles.get(key);
			// Stays -1 when no header equals the role; if several do, the first matching column
			// wins.
			int index = -1;
			for (int i = 0; i < rows[0].length; i++) {
				if (rows[0][i].equals(role)) {
					index = i;
					break;
				}
			}
			roleColumns.put(role, Integer.valueOf(index));
		}
		// The site id role must be among the values of columnRoles; when it matched no column, the
		// method reports an error and returns the empty list.
		int idColumn = ((Integer) roleColumns.get(ProjectKeys.siteIdKey)).intValue();
		if (idColumn < 0) {
			AppUtils.showMessage("No site.id column", "Error");
			return sites;
		}
		HashSet seenIds = new HashSet();
		HashMap sitesById = new HashMap();

		// First pass: one Site per distinct id, in order of first appearance. Later rows with the
		// same id add cells, not sites.
		for (int i = 1; i < rows.length; i++) {
			String id = rows[i][idColumn];
			if (seenIds.contains(id)) {
				continue;
			}
			seenIds.add(id);
			Site site = new Site(id);
			sites.add(site);
			sitesById.put(id, site);
		}

		// Second pass: every data row becomes one AntennaCell on its site, so an id on three rows
		// gives a site with three sectors.
		for (int i = 1; i < rows.length; i++) {
			Site site = (Site) sitesById.get(rows[i][idColumn]);
			if (site != null) {
				AntennaCell cell = new AntennaCell();

				for (Iterator<?> iterator = roleColumns.keySet().iterator(); iterator.hasNext();) {
					String key = (String) iterator.next();
					int index;
					String value;
					// Skips roles that have no column, and rows too short to reach the role's
					// column.
					if ((index = ((Integer) roleColumns.get(key)).intValue()) >= 0
							&& index < rows[i].length) {
						value = rows[i][index];
						// Site values are written again by each row of that site, so the last
						// row's value stays.
						if (key.startsWith("site.")) {
							if (key.equals("site.x")) {
								site.getPosition().setX(parseNumber(value));
							} else if (key.equals("site.y")) {
								site.getPosition().setY(parseNumber(value));
							} else if (key.equals("site.z")) {
								site.getPosition().setZ(parseNumber(value));
							} else {
								// Other site keys go to options under their suffix, so site.name
								// is stored as name.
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
								// cell.z sets the height; the position's z is overwritten from the
								// site after the loop.
								cell.height = parseNumber(value);
								continue;
							} else if (key.equals("cell.frequency")) {
								cell.frequency = parseNumber(value);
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
								cell.mechanicalTilt = parseNumber(value);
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
								cell.technology = value;
								continue;
							} else if (key.equals("cell.power") || key.equals("cell.powerW")) {
								cell.power = parseNumber(value);
								continue;
							} else if (key.equals("cell.antenna_brand")) {
								cell.baseName = value;
								continue;
							} else if (key.equals("cell.antenna_model")) {
								cell.variant = value;
								continue;
							} else if (key.equals("cell.patternid")) {
								// Variant becomes the pattern id. baseName becomes the export
								// folder, prefixed with . and the separator unless diagrams go to
								// the library: folder diagrams with separator / gives ./diagrams.
								cell.baseName = (settings.exportDiagramsInLibrary ? "" : "."
										+ AppUtils.fileSeparator) + settings.exportDiagramsFolder;
								cell.variant = value;
								continue;
							} else {
								// Other cell keys are kept in extras under the text after cell.
								cell.extras.put(key.substring("cell.".length()), value);
								continue;
							}
						}
					}
				}

				// Cells always take the site's z. They take its x and y only when both are exactly
				// 0, as left by a missing or unparseable value, so a cell at (0, 5) keeps its own
				// position.
				cell.position.setZ(site.getPosition().getZ());
				if (cell.position.getX() == 0.0D
						&& cell.position.getY() == 0.0D) {
					cell.position.setX(site.getPosition().getX());
					cell.position.setY(site.getPosition().getY());
				}
				site.addSector(cell);
			}
		}
		return sites;
	}

	protected static double parseNumber(String value) {
		try {
			// Accepts a comma as the decimal mark, so 12,5 reads as 12.5; text that does not parse
			// gives 0.
			return Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException ex) {
			return 0.0D;
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so no throws clause is demanded, and the
		// erased cast lets the original exception pass unchanged. Writing throw rethrow(e) tells
		// the compiler the call never completes.
		throw (T) thrown;
	}
}
