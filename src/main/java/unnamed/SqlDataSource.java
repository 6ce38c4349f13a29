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
				int updatedRowsNo = SqlClient.executeUpdate2(getDescription(), sql);
				return new String[][] { { "" + updatedRowsNo } };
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
	protected final List queryRows(String name, String[][] regex, Settings importer, String importActiveRel) {
		try {
			DataSourceQuery rq = findQuery(name);
			if (rq == null)
				throw new Exception("Query " + name + " not defined in DataSource " + getName());
			String[][] rows = execute(rq, regex);
			resolveColumns(rows[0], rq);
			List sites = buildSites(rows, rq, importer);

			HashMap antennas = new HashMap();
			Iterator<?> iterator = sites.iterator();
			while (iterator.hasNext()) {
				Site site = (Site) iterator.next();
				List<AntennaCell> sectors = site.getSectors();
				for (AntennaCell cell : sectors) {
					// Converts the linear gain to dB: 100 becomes 20. A zero gain becomes 1.0
					// instead of negative infinity.
					cell.gain = (cell.gain == 0.0D ? 1.0D
							: 10.0D * Math.log10(cell.gain));
					AntennaInfo value = new AntennaInfo(null, cell.gain, cell.electricalTilt, cell.rotation);
					// Keyed by variant; cells sharing a variant keep the last cell's info.
					antennas.put(cell.variant, value);
				}
			}
			String importActive = importer.exportDiagramsInLibrary ? importer.antennasFolderWithSeparator()
					: importActiveRel;
			String connectionNameInPath = AppUtils.fileSeparator + importer.exportDiagramsFolder;
			AppUtils.createDirectories(importActive + connectionNameInPath);
			int index = 0;
			StringBuilder values = new StringBuilder();
			for (Iterator<?> iterator2 = antennas.entrySet().iterator(); iterator2.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator2.next();
				if (index++ > 0)
					values.append(",");
				values.append(sqlLiteral((String) entry.getKey()));
			}
			// No cells, no diagrams to read: an empty IN list is not valid SQL.
			if (antennas.isEmpty())
				return sites;
			String query2 =
					"SELECT modelli.idmod,modelli.modello,modelli.marca,diagrammi.grado,diagrammi.atto,diagrammi.attv "
							+ "FROM dbnir.modelli " +
							"join dbnir.diagrammi on modelli.idmod = diagrammi.idmod " +
							"WHERE modelli.idmod in (" + values.toString() + ") " +
							"ORDER BY idmod," +
							"grado ASC";
			String[][] rows2 = SqlClient.query(getDescription(), query2);
			String lastModel = null;
			int recordStart = 0;
			AntennaInfo info = null;
			// At each change of idmod, the previous group of rows [recordStart, i) is written. A
			// group only gets info if its idmod text equals a cell variant exactly.
			for (int i = 1; i < rows2.length; i++) {
				if (lastModel == null || !lastModel.equals(rows2[i][0])) {
					if (info != null) {
						writeSite(importer, importActive + connectionNameInPath, lastModel,
								rows2, info, importer.importAttenuationRaw, recordStart, i);
					}
					recordStart = i;
					lastModel = rows2[i][0];
					if ((info = (AntennaInfo) antennas.get(rows2[i][0])) == null) {
						continue;
					}
					info.model = rows2[i][1] == null ? "" : rows2[i][1];
					info.brand = rows2[i][2] == null ? "" : rows2[i][2];
				}
			}
			// Flushes the last group, which the loop never reaches.
			if (info != null) {
				writeSite(importer, importActive + connectionNameInPath, lastModel,
						rows2, info, importer.importAttenuationRaw, recordStart, rows2.length);
			}
			return sites;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	private static void writeSite(Settings importer, String importActive, String lastModel, String[][] rows2,
			AntennaInfo info, boolean isRaw, int recordStart, int i2) {
		AntennaModel pattern = new AntennaModel();
		pattern.getMetadata().put(ProjectKeys.nameKey, info.model != null ? info.model : "yEM 5G");
		pattern.getMetadata().put(ProjectKeys.makeKey, info.brand != null ? info.brand : "yEM 5G");
		pattern.getMetadata().put(ProjectKeys.commentKey, "yEM 5G");
		pattern.setGain(info.gain);
		pattern.setTilt(info.tilt);
		pattern.setFrequency(info.frequency);
		// Needs at least two rows for a model; with fewer, no horizontal or vertical pattern is
		// set.
		int gradeNo = i2 - recordStart;
		if (gradeNo > 1) {
			double[] arrayH = new double[gradeNo];
			double[] arrayV = new double[gradeNo];
			for (int j = 0; j < gradeNo; j++) {
				double h = parseNumber(rows2[recordStart
						+ j][4]);
				double v = parseNumber(rows2[recordStart
						+ j][5]);
				// Unless raw, linear attenuation becomes a dB loss of -10*log10(h): 0.5 gives
				// about 3.01. A zero maps to 99.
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
		String fn2 = importActive + AppUtils.fileSeparator
				+ lastModel + ".msi";
		// The writer is chosen from the file name, here by its .msi extension.
		PatternSource target = Cli.readerFor(fn2);
		target.save(importer, pattern, fn2);
	}

	/**
	 * Same quoting as DataSource.quoteAll(), plus null becomes the SQL keyword null.
	 */
	private static String sqlLiteral(String value) {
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
