/*
 * Writes a project's sites to a tab-separated text table, one section per site. exportTable fixes
 * the separator and hands off to writeTable. writeTable walks the sites in array order, writing
 * name and position rows, then sorts each site's cells and writes them as transposed blocks: each
 * row is a parameter and each column a cell. Every row goes through writeRow, which pads it to
 * seven columns. Failures are shown in a dialog and reported as a false result rather than thrown.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class BtsTableExporter implements TableExporter {
	
	@Override
	public final boolean exportTable(Settings settings, Project project, String path) {
		// The tab separator is fixed here; writeTable takes it as a parameter.
		return writeTable(settings, project, path, "\t");
	}
	
	private static boolean writeTable(Settings settings, Project project, String path, String separator) {
		try {
			// The writer is closed, and so flushed, before true is returned; an exception raised
			// while closing still reaches the outer catch.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
				Site[] items = project.getItems();
				for (int i=0; i<items.length; i++) {
					Site site = items[i];
					// A missing or empty codice_sito option falls back to the placeholder name
					// SCONOSCIUTO.
					writeRow(out, separator, new String[] {"Name", site.getOptions().get("codice_sito") != null && !site.getOptions().get("codice_sito").isEmpty() ? site.getOptions().get("codice_sito") : "SCONOSCIUTO"});
					writeRow(out, separator, new String[] {"X", settings.formatHorr(site.getPosition().getX())});
					writeRow(out, separator, new String[] {"Y", settings.formatHorr(site.getPosition().getY())});
					writeRow(out, separator, new String[] {"Quota", settings.formatHorr(site.getPosition().getZ())});
					// A row with no data comes out as six bare separators, acting as a blank line.
					writeRow(out, separator, new String[] {});
					List<AntennaCell> sectors = site.getSectors();
					// Sorting by AntennaCell's natural order fixes the column order, which the
					// 1-based numbers in the Celle row follow.
					Collections.sort(sectors);
					int cellCount = sectors.size();
					boolean hasFractionalUsage = Cli.hasFractionalUsage(site);
					// cells are written in blocks of at most six columns
					for (int first=0; first<cellCount; first+=6) {
						if (first > 0) {
							writeRow(out, separator, new String[] {});
						}
						// For eight cells the loop runs with first at 0 and 6, giving blocks of 6
						// and 2; the second block's Celle row numbers its columns 7 and 8.
						int blockSize = Math.min(cellCount - first, 6);
						// The array is reused for every parameter row of the block; each row
						// rewrites all its columns, so no stale value carries over.
						String[] data = new String[blockSize+1];
						data[0] = "Celle";
						for (int col=1; col<data.length; col++) {
							data[col] = ""+(first+col);
						}
						writeRow(out, separator, data);
						data[0] = "Orientamento (gradi)";
						for (int col=1; col<data.length; col++) {
							// Azimuth is printed with no decimals, while power and the factor rows
							// below use two.
							data[col] = AppUtils.formatDecimal(sectors.get(first+col-1).azimuth, 0);
						}
						writeRow(out, separator, data);
						data[0] = "Coordinate  X";
						for (int col=1; col<data.length; col++) {
							data[col] = settings.formatHorr(sectors.get(first+col-1).position.getX());
						}
						writeRow(out, separator, data);
						data[0] = "Coordinate  Y";
						for (int col=1; col<data.length; col++) {
							data[col] = settings.formatHorr(sectors.get(first+col-1).position.getY());
						}
						writeRow(out, separator, data);
						data[0] = "Tecnologia";
						for (int col=1; col<data.length; col++) {
							data[col] = sectors.get(first+col-1).technology;
						}
						writeRow(out, separator, data);
						data[0] = "Banda di Frequenza (MHz)";
						for (int col=1; col<data.length; col++) {
							data[col] = ""+sectors.get(first+col-1).frequency;
						}
						writeRow(out, separator, data);
						data[0] = "Altezza centro elettrico rispetto base impianto(m)";
						for (int col=1; col<data.length; col++) {
							data[col] = settings.formatVert(sectors.get(first+col-1).height);
						}
						writeRow(out, separator, data);
						data[0] = "Tilt meccanico (gradi)";
						for (int col=1; col<data.length; col++) {
							data[col] = ""+sectors.get(first+col-1).mechanicalTilt;
						}
						writeRow(out, separator, data);
						data[0] = "Tilt elettrico (gradi)";
						for (int col=1; col<data.length; col++) {
							data[col] = ""+sectors.get(first+col-1).electricalTilt;
						}
						writeRow(out, separator, data);
						data[0] = "Potenza al connettore (W)";
						for (int col=1; col<data.length; col++) {
							data[col] = AppUtils.formatDecimal(sectors.get(first+col-1).power, 2);
						}
						writeRow(out, separator, data);
						data[0] = "Ftdc";
						for (int col=1; col<data.length; col++) {
							// Load, weight and usage all pass through Cli.zeroToOne before
							// formatting.
							data[col] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(first+col-1).load), 2);
						}
						writeRow(out, separator, data);
						data[0] = "Alpha24";
						for (int col=1; col<data.length; col++) {
							data[col] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(first+col-1).weight), 2);
						}
						writeRow(out, separator, data);
						// The Fpr row appears only for sites where Cli.hasFractionalUsage holds.
						if (hasFractionalUsage) {
							data[0] = "Fpr";
							for (int col=1; col<data.length; col++) {
								data[col] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(first+col-1).usage), 2);
							}
							writeRow(out, separator, data);
						}
						data[0] = "Guadagno (dBi)";
						for (int col=1; col<data.length; col++) {
							data[col] = ""+sectors.get(first+col-1).gain;
						}
						writeRow(out, separator, data);
						data[0] = "Modello antenna";
						for (int col=1; col<data.length; col++) {
							String brand = sectors.get(first+col-1).extras.getString("pattern_brand");
							String model = sectors.get(first+col-1).extras.getString("pattern_model");
							// An empty pattern brand or model falls back to the cell's baseName or
							// variant.
							if (brand.isEmpty()) {
								brand = sectors.get(first+col-1).baseName;
							}
							if (model.isEmpty()) {
								model = sectors.get(first+col-1).variant;
							}
							// Two pattern identifiers, compared case-insensitively, are replaced
							// by plain brand names; any other brand is written unchanged.
							if (brand.equalsIgnoreCase("kathrein_04")) {
								brand = "Kathrein";
							} else if (brand.equalsIgnoreCase("huawei_2013")) {
								brand = "Huawei";
							}
							// Brand and model share one column, separated by a newline.
							data[col] = brand+"\n"+model;
						}
						writeRow(out, separator, data);
					}
					// Three blank rows separate consecutive sites; none follow the last one.
					if (i != items.length-1) {
						writeRow(out, separator, new String[] {});
						writeRow(out, separator, new String[] {});
						writeRow(out, separator, new String[] {});
					}
				}
			}
			return true;
		} catch (Exception ex) {
			// Any exception, not only an I/O one, ends the export; the translated message plus the
			// exception text is shown, and false is returned.
			AppUtils.showDismissableMessage(settings.translate("ExporterErrorExportingBTSTable")+":\n"+ex.toString(), settings.translate("ERROR"));
			return false;
		}
	}
	
	// Writes a row of seven columns, leaving missing cells empty.
	private static void writeRow(BufferedWriter out, String separator, String[] data) throws IOException {
		// For a block of two cells, data has three entries, so columns four to seven stay empty
		// but their separators are still written.
		for (int k=0; k<7; k++) {
			if (k < data.length) {
				// Null entries are written as empty strings.
				out.write(data[k] != null ? data[k] : "");
			}
			if (k != 6) {
				out.write(separator);
			}
		}
		out.write("\n");
	}

}
