/*
 * Runs SQL through SqlClient, passing this source's description as the first argument, and adds
 * antenna diagram export to site loading. After buildSites, queryRows converts each cell's gain to
 * dB and keeps one AntennaInfo per cell variant. It then queries the dbnir model and diagram
 * tables for those ids and writes one .msi pattern file per model through writeDiagram. The
 * diagram rows must arrive sorted by model id, since each model is written from one contiguous row
 * range.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SqlDataSource extends DataSource {

	public SqlDataSource(String name, String description) {
		super(name, description);
	}

	@Override
	public final String[][] runQuery(String sql, DataSourceQuery query) {
		try {
			if (query.isSelect())
				return SqlClient.query(getDescription(), sql);
			if (query.isUpdate()) {
				int updatedRows = SqlClient.executeUpdate(getDescription(), sql);
				// Update results come back as a one-cell table holding the affected row count, for
				// example 3.
				return new String[][] { { "" + updatedRows } };
			}
			throw new Exception("Unknown SQL query type: " + query.mode);
		} catch (Exception x) {
			throw rethrow(x);
		}
	}

	/**
	 * Builds the sites, converts the cell gains to dB and exports the
	 * referenced antenna diagrams as .msi files.
	 */
	@Override
	protected final List queryRows(String name, String[][] replacements, Settings settings, String projectFolder) {
		try {
			DataSourceQuery request = findQuery(name);
			if (request == null)
				throw new Exception("Query " + name + " not defined in DataSource " + getName());
			String[][] rows = execute(request, replacements);
			resolveColumns(rows[0], request);
			List sites = buildSites(rows, request, settings);

			HashMap antennas = new HashMap();
			Iterator<?> iterator = sites.iterator();
			while (iterator.hasNext()) {
				Site site = (Site) iterator.next();
				List<AntennaCell> sectors = site.getSectors();
				for (AntennaCell cell : sectors) {
					// Converts linear gain to dB in place on the returned cells, so 20 becomes
					// about 13.01; a gain of 0 becomes 1.0.
					cell.gain = (cell.gain == 0.0D ? 1.0D
							: 10.0D * Math.log10(cell.gain));
					AntennaInfo antennaInfo = new AntennaInfo(null, cell.gain, cell.electricalTilt, cell.frequency);
					// Keyed by variant, so cells that share a variant keep only the last
					// AntennaInfo put for it.
					antennas.put(cell.variant, antennaInfo);
				}
			}
			String diagramsRoot = settings.exportDiagramsInLibrary ? settings.antennasFolderWithSeparator()
					: projectFolder;
			String diagramsSubfolder = AppUtils.fileSeparator + settings.exportDiagramsFolder;
			// The folder is created even when no cells follow.
			AppUtils.createDirectories(diagramsRoot + diagramsSubfolder);
			int index = 0;
			StringBuilder idList = new StringBuilder();
			for (Iterator<?> entryIterator = antennas.entrySet().iterator(); entryIterator.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryIterator.next();
				if (index++ > 0)
					idList.append(",");
				// Ids are quoted as in sqlLiteral: 101 and A'1 give 101,'A''1'.
				idList.append(sqlLiteral((String) entry.getKey()));
			}
			// No cells, no diagrams to read: an empty IN list is not valid SQL.
			if (antennas.isEmpty())
				return sites;
			String diagramsQuery =
					"SELECT modelli.idmod,modelli.modello,modelli.marca,diagrammi.grado,diagrammi.atto,diagrammi.attv "
							+ "FROM dbnir.modelli " +
							"join dbnir.diagrammi on modelli.idmod = diagrammi.idmod " +
							"WHERE modelli.idmod in (" + idList.toString() + ") " +
							"ORDER BY idmod," +
							"grado ASC";
			String[][] diagramRows = SqlClient.query(getDescription(), diagramsQuery);
			String lastModel = null;
			int recordStart = 0;
			AntennaInfo info = null;
			// The loop starts at 1, skipping row 0 as the header.
			for (int i = 1; i < diagramRows.length; i++) {
				// A new model id closes the previous group [recordStart, i): with model A on rows
				// 1 to 3 and B on rows 4 to 6, reaching row 4 writes A from rows 1 to 3.
				if (lastModel == null || !lastModel.equals(diagramRows[i][0])) {
					if (info != null) {
						writeDiagram(settings, diagramsRoot + diagramsSubfolder, lastModel,
								diagramRows, info, settings.importAttenuationRaw, recordStart, i);
					}
					recordStart = i;
					lastModel = diagramRows[i][0];
					// Ids that match no cell variant leave info null, so their group is passed
					// over and never written.
					if ((info = (AntennaInfo) antennas.get(diagramRows[i][0])) == null) {
						continue;
					}
					info.model = diagramRows[i][1] == null ? "" : diagramRows[i][1];
					info.brand = diagramRows[i][2] == null ? "" : diagramRows[i][2];
				}
			}
			// No later id closes the last group, so it is flushed here up to the end of the rows.
			if (info != null) {
				writeDiagram(settings, diagramsRoot + diagramsSubfolder, lastModel,
						diagramRows, info, settings.importAttenuationRaw, recordStart, diagramRows.length);
			}
			return sites;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	private static void writeDiagram(Settings settings, String folder, String modelId, String[][] diagramRows,
			AntennaInfo info, boolean isRaw, int recordStart, int recordEnd) {
		AntennaModel pattern = new AntennaModel();
		pattern.getMetadata().put(ProjectKeys.nameKey, info.model != null ? info.model : "yEM 5G");
		pattern.getMetadata().put(ProjectKeys.makeKey, info.brand != null ? info.brand : "yEM 5G");
		pattern.getMetadata().put(ProjectKeys.commentKey, "yEM 5G");
		pattern.setGain(info.gain);
		pattern.setTilt(info.tilt);
		pattern.setFrequency(info.frequency);
		// A group of one row or fewer is saved without horizontal or vertical patterns.
		int rowCount = recordEnd - recordStart;
		if (rowCount > 1) {
			double[] arrayH = new double[rowCount];
			double[] arrayV = new double[rowCount];
			for (int j = 0; j < rowCount; j++) {
				double h = parseNumber(diagramRows[recordStart
						+ j][4]);
				double v = parseNumber(diagramRows[recordStart
						+ j][5]);
				// Columns 4 and 5 are the horizontal and vertical values. Unless raw import is on,
				// a linear value becomes attenuation in dB as -10·log10, so 0.5 gives about 3.01
				// and 0 gives 99.
				arrayH[j] = (isRaw ? h
						: (h == 0.0D ? 99.0D : -10.0D * Math
								.log10(h)));
				arrayV[j] = (isRaw ? v
						: (v == 0.0D ? 99.0D : -10.0D * Math
								.log10(v)));
			}

			pattern.setHorizontal(new CircularPattern(arrayH));
			pattern.setVertical(new CircularPattern(arrayV));
		}
		String fileName = folder + AppUtils.fileSeparator
				+ modelId + ".msi";
		// Cli.readerFor picks the PatternSource from the file name, which ends in .msi.
		PatternSource writer = Cli.readerFor(fileName);
		writer.save(settings, pattern, fileName);
	}

	private static String sqlLiteral(String value) {
		// Same quoting as quoteAll, except that a null key becomes the SQL keyword null.
		if (value == null)
			return "null";
		if (value.matches("-?\\d+(\\.\\d+)?"))
			return value;
		return "'" + value.replace("'", "''") + "'";
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
