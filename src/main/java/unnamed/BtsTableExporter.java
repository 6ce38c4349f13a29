package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class BtsTableExporter implements TableExporter {
	
	@Override
	public final boolean exportTable(Settings t, Project project, String path) {
		// Columns are tab-separated.
		return writeTable(t, project, path, "\t");
	}
	
	private static boolean writeTable(Settings t, Project project, String path, String separator) {
		try {
			// FileWriter replaces any existing file; the writer is closed before returning true.
			try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
				Site[] items = project.getItems();
				for (int i=0; i<items.length; i++) {
					Site item = items[i];
					// A missing or empty site code is written as the placeholder "SCONOSCIUTO".
					writeRow(out, separator, new String[] {"Name", item.getOptions().get("codice_sito") != null && !item.getOptions().get("codice_sito").isEmpty() ? item.getOptions().get("codice_sito") : "SCONOSCIUTO"});
					writeRow(out, separator, new String[] {"X", t.formatHorr(item.getPattern().getX())});
					writeRow(out, separator, new String[] {"Y", t.formatHorr(item.getPattern().getY())});
					writeRow(out, separator, new String[] {"Quota", t.formatHorr(item.getPattern().getZ())});
					writeRow(out, separator, new String[] {});
					List<AntennaCell> sectors = item.getSectors();
					// Sorts the site's sector list in place, by AntennaCell's natural ordering.
					Collections.sort(sectors);
					int c = sectors.size();
					boolean lte = Cli.hasFractionalSamples(item);
					// cells are written in blocks of at most six columns
					for (int o=0; o<c; o+=6) {
						if (o > 0) {
							writeRow(out, separator, new String[] {});
						}
						// For example, 14 cells give blocks of 6, 6 and 2, numbered 1-6, 7-12 and
						// 13-14.
						int oc = Math.min(c - o, 6);
						String[] data = new String[oc+1];
						data[0] = "Celle";
						for (int u=1; u<data.length; u++) {
							// Cell numbers are 1-based and continue across blocks.
							data[u] = ""+(o+u);
						}
						writeRow(out, separator, data);
						data[0] = "Orientamento (gradi)";
						for (int u=1; u<data.length; u++) {
							data[u] = AppUtils.formatDecimal(sectors.get(o+u-1).azimuth, 0);
						}
						writeRow(out, separator, data);
						data[0] = "Coordinate  X";
						for (int u=1; u<data.length; u++) {
							data[u] = t.formatHorr(sectors.get(o+u-1).position.getX());
						}
						writeRow(out, separator, data);
						data[0] = "Coordinate  Y";
						for (int u=1; u<data.length; u++) {
							data[u] = t.formatHorr(sectors.get(o+u-1).position.getY());
						}
						writeRow(out, separator, data);
						data[0] = "Tecnologia";
						for (int u=1; u<data.length; u++) {
							data[u] = sectors.get(o+u-1).sectorLabel;
						}
						writeRow(out, separator, data);
						data[0] = "Banda di Frequenza (MHz)";
						for (int u=1; u<data.length; u++) {
							data[u] = ""+sectors.get(o+u-1).rotation;
						}
						writeRow(out, separator, data);
						data[0] = "Altezza centro elettrico rispetto base impianto(m)";
						for (int u=1; u<data.length; u++) {
							data[u] = t.formatVert(sectors.get(o+u-1).frequency);
						}
						writeRow(out, separator, data);
						data[0] = "Tilt meccanico (gradi)";
						for (int u=1; u<data.length; u++) {
							data[u] = ""+sectors.get(o+u-1).power;
						}
						writeRow(out, separator, data);
						data[0] = "Tilt elettrico (gradi)";
						for (int u=1; u<data.length; u++) {
							data[u] = ""+sectors.get(o+u-1).electricalTilt;
						}
						writeRow(out, separator, data);
						data[0] = "Potenza al connettore (W)";
						for (int u=1; u<data.length; u++) {
							data[u] = AppUtils.formatDecimal(sectors.get(o+u-1).mechanicalTilt, 2);
						}
						writeRow(out, separator, data);
						data[0] = "Ftdc";
						for (int u=1; u<data.length; u++) {
							data[u] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(o+u-1).load), 2);
						}
						writeRow(out, separator, data);
						data[0] = "Alpha24";
						for (int u=1; u<data.length; u++) {
							data[u] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(o+u-1).weight), 2);
						}
						writeRow(out, separator, data);
						// The Fpr row appears only for sites where Cli.hasFractionalSamples holds.
						if (lte) {
							data[0] = "Fpr";
							for (int u=1; u<data.length; u++) {
								data[u] = AppUtils.formatDecimal(Cli.zeroToOne(sectors.get(o+u-1).usage), 2);
							}
							writeRow(out, separator, data);
						}
						data[0] = "Guadagno (dBi)";
						for (int u=1; u<data.length; u++) {
							data[u] = ""+sectors.get(o+u-1).gain;
						}
						writeRow(out, separator, data);
						data[0] = "Modello antenna";
						for (int u=1; u<data.length; u++) {
							String prod = sectors.get(o+u-1).extras.getString("pattern_brand");
							String model = sectors.get(o+u-1).extras.getString("pattern_model");
							// An empty pattern option falls back to the cell's own brand or model.
							if (prod.isEmpty()) {
								prod = sectors.get(o+u-1).baseName;
							}
							if (model.isEmpty()) {
								model = sectors.get(o+u-1).variant;
							}
							if (prod.equalsIgnoreCase("kathrein_04")) {
								prod = "Kathrein";
							} else if (prod.equalsIgnoreCase("huawei_2013")) {
								prod = "Huawei";
							}
							// Brand and model share one cell, on separate lines.
							data[u] = prod+"\n"+model;
						}
						writeRow(out, separator, data);
					}
					// Three blank rows separate sites; none follow the last site.
					if (i != items.length-1) {
						writeRow(out, separator, new String[] {});
						writeRow(out, separator, new String[] {});
						writeRow(out, separator, new String[] {});
					}
				}
			}
			return true;
		} catch (Exception ex) {
			AppUtils.showDismissableMessage(t.translate("ExporterErrorExportingBTSTable")+":\n"+ex.toString(), t.translate("ERROR"));
			return false;
		}
	}
	
	// Writes a row of seven columns, leaving missing cells empty.
	private static void writeRow(BufferedWriter out, String separator, String[] data) throws IOException {
		// Seven columns are the label plus the six cells of a block; extra entries are dropped.
		for (int k=0; k<7; k++) {
			if (k < data.length) {
				out.write(data[k] != null ? data[k] : "");
			}
			if (k != 6) {
				out.write(separator);
			}
		}
		out.write("\n");
	}

}
