/*
 * Holds one antenna's horizontal and vertical CircularPattern diagrams, its scalar parameters and
 * a metadata map. Loaders fill these through the setters, and exporters read them back.
 * interpolate samples each diagram at its own angle and lets a PropagationModel turn the two
 * samples into one attenuation. Two static helpers write a string table to disk, either as
 * semicolon-separated text or as an xlsx workbook, and each one shows any failure in a message and
 * returns false.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Classe che definisce le proprietà statiche di un antenna di trasmissione.
 * Sono i parametri descritti all'interno di un file di diagramma di antenna.
 */
public class AntennaModel {

	/**
	 * Writes only when the table has rows or settings.saveEmpty is set; otherwise nothing is
	 * written and true is still returned. Cells are joined with ";" and each row ends with "\n",
	 * so {"a","1"} becomes "a;1".
	 */
	public static boolean saveCsv(Settings settings, String pathFileOut, String[][] table) {
		final String columnSep = ";";
		final String rowSep = "\n";
		try {
			if (settings.saveEmpty || (table.length > 0)) {
				AppUtils.createParentDirectory(pathFileOut);
				try (final BufferedWriter out = new BufferedWriter(new FileWriter(pathFileOut))) {
					for (final String[] row : table) {
						for (int i = 0; i < row.length; i++) {
							out.write(((i > 0) ? columnSep : "") + row[i]);
						}
						out.write(rowSep);
					}
				}
			}
		} catch (final Exception ex) {
			// Any exception, including one from creating the parent directory, is shown with its
			// message and becomes false.
			AppUtils.showMessage(settings.translate("ExporterFieldErrorSave") + ":\n" + ex.getMessage() //
					+ "\n" + ex.toString(), settings.translate("ERROR"));
			return false;
		}
		return true;
	}

	@SuppressWarnings("resource")
	public static boolean saveExcel(Settings settings, String pathFileOut, String[][] table) {
		final String fontName = settings.exportFont;

		Workbook wb = null;
		try {
			wb = new XSSFWorkbook();
			final Sheet sheet = wb.createSheet("misure");
			for (int i = 0; i < table.length; i++) {
				final Row row = sheet.createRow(i);
				for (int j = 0; j < table[i].length; j++) {
					final Cell cell = row.createCell(j);
					try {
						// A cell is stored as a number when Double.parseDouble accepts its text,
						// otherwise as a string: "12.5" becomes numeric 12.5, while "N/A" stays
						// text.
						cell.setCellValue(Double.parseDouble(table[i][j]));
					} catch (final Exception ex) {
						cell.setCellValue(table[i][j]);
					}
				}
			}

			// Only as many columns as the first row has are auto-sized; an empty table skips this
			// step.
			for (int i = 0; i < ((table.length == 0) ? 0 : table[0].length); i++) {
				sheet.autoSizeColumn(i);
			}

			// Scrive il contenuto su disco
			try (final FileOutputStream out = new FileOutputStream(pathFileOut)) {
				wb.write(out);
			}
		} catch (final Exception ex) {
			AppUtils.showMessage(settings.translate("ExporterFieldErrorSave") + ":\n" + //
					ex.toString(), settings.translate("ERROR"));
			return false;
		} finally {
			// The workbook is closed on success and on failure, and an error while closing is
			// ignored without changing the result.
			if (wb != null) {
				try {
					wb.close();
				} catch (final IOException ex) {

				}
			}
		}
		return true;
	}

	/**
	 * The map is final and getMetadata returns this very map, so loaders such as the MSI parser
	 * add their entries to it in place.
	 */
	private final KeyValueMap metadata = new KeyValueMap();
	private CircularPattern vertical;
	private CircularPattern horizontal;

	private double frequency = 0, gain = 0, hWidth = 0, vWidth = 0, frontToBack = 0;
	private String polarization = "";
	private double tilt = 0;

	public AntennaModel() {
		vertical = CircularPattern.EMPTY;
		horizontal = CircularPattern.EMPTY;
	}

	public KeyValueMap getMetadata() {
		return metadata;
	}

	public double getFrequency() {
		return frequency;
	}

	public double getGain() {
		return gain;
	}

	public double getTilt() {
		return tilt;
	}

	public void setVertical(CircularPattern vertical) {
		this.vertical = vertical;
	}

	public void setHorizontal(CircularPattern horizontal) {
		this.horizontal = horizontal;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public void setTilt(double tilt) {
		this.tilt = tilt;
	}

	public double getHWidth() {
		return hWidth;
	}

	public void setHWidth(double hWidth) {
		this.hWidth = hWidth;
	}

	public double getVWidth() {
		return vWidth;
	}

	public void setVWidth(double vWidth) {
		this.vWidth = vWidth;
	}

	public double getFrontToBack() {
		return frontToBack;
	}

	public void setFrontToBack(double frontToBack) {
		this.frontToBack = frontToBack;
	}

	public String getPolarization() {
		return polarization;
	}

	public void setPolarization(String polarization) {
		this.polarization = polarization;
	}

	/**
	 * Interpola il dato di attenuazione rispetto a dei determinati gradi di
	 * angolazione in orizzontale e verticale
	 *
	 * @param angleHor angolo orizzontale in gradi
	 * @param angleVer angolo verticale in gradi
	 * @return attenuazione
	 */
	public double interpolate(double angleHor, double angleVer, PropagationModel propagation) {
		// Each angle passes through AppUtils.normalizeDegrees before its own diagram is sampled.
		final DataSourceXmlParser gainHor = horizontal.sampleAt(AppUtils.normalizeDegrees(angleHor));
		final DataSourceXmlParser gainVer = vertical.sampleAt(AppUtils.normalizeDegrees(angleVer));
		return propagation.attenuation(gainHor, gainVer);
	}

	public CircularPattern getVertical() {
		return vertical;
	}

	public CircularPattern getHorizontal() {
		return horizontal;
	}

	public double getVerticalBeamWidth() {
		return vertical.beamWidth();
	}

	/**
	 * Takes the strongest horizontal sample and the sample half the array away, wrapping around
	 * the end. With 360 samples and the maximum at 10, the back index is 190; with 8 samples and
	 * the maximum at 6, it is (6+4)%8 = 2.
	 */
	public double getFrontBackDifference() {
		final int maxIndex = horizontal.indexOfMax();
		final double frontSignal = horizontal.gains[maxIndex];
		final double backSignal = horizontal.gains[(maxIndex + (horizontal.gains.length / 2)) % horizontal.gains.length];
		return backSignal - frontSignal;
	}

	public double getHorizontalBeamWidth() {
		return horizontal.beamWidth();
	}
}
