package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Legge e scrive un diagramma di antenna come elenco di valori, uno per riga:
 * prima i 360 valori in azimut, poi quelli in elevazione.
 */
public final class TextAntennaExporter implements PatternSource {

	/**
	 * Any count other than 360, 540 or 720 rows still loads, with a warning only when warn is set.
	 */
	@Override
	public final AntennaModel load(Settings settings, String sourcePath, boolean warn) {
		final AntennaModel antennaModel = new AntennaModel();
		try {// apre e legge il file
			final String[] lines = AppUtils.readText(sourcePath).split("\n");

			// calcola quanti dati ci sono scannando riga per riga
			int nLines = lines.length;
			// A last row holding only whitespace, such as a lone carriage return, is not counted
			// as data.
			if (lines[nLines - 1].trim().isEmpty()) {
				nLines--;
			}

			if (!(nLines == 360 || nLines == 540 || nLines == 720) && warn) {
				AppUtils.showMessage(settings.translate("ExporterAntennaAntInvalid") + " "
						+ sourcePath + ": " + nLines, settings.translate("Warning"));
			}

			// se ci sono dati in azimut importa il diagramma azimutale
			if (nLines >= 360) {
				final double[] horizontalValues = new double[360];
				for (int j = 0; j < 360; j++) {
					horizontalValues[j] = Double.parseDouble(lines[j]);
				}
				antennaModel.setHorizontal(new CircularPattern(horizontalValues));
			}

			// se ci sono dati dopo i primi 360 importa il diagramma in elevazione
			if (nLines > 360) {
				// Every row after the first 360 becomes the elevation pattern, so 540 rows give
				// 180 elevation values and 720 rows give 360.
				final double[] verticalValues = new double[nLines - 360];
				for (int k = 0; k < verticalValues.length; k++) {
					verticalValues[k] = Double.parseDouble(lines[360 + k]);
				}
				antennaModel.setVertical(new CircularPattern(verticalValues));
			} else {
				// With 360 rows or fewer the elevation pattern is a single 0 value rather than
				// EMPTY. Below 360 rows the azimuth pattern keeps the constructor's EMPTY.
				antennaModel.setVertical(new CircularPattern(new double[] { 0 }));
			}
		} catch (final Exception ex) {
			if (warn) {
				AppUtils.showMessage(settings.translate("ExporterAntennaReadError")
						+ " " + sourcePath + "\n" + ex.toString(),
						settings.translate("ExporterAntennaReadErrorTitle"));
			}
			// A failed read resets both patterns, dropping any azimuth values already parsed.
			antennaModel.setHorizontal(CircularPattern.EMPTY);
			antennaModel.setVertical(CircularPattern.EMPTY);
		}
		return antennaModel;
	}

	/**
	 * Esporta un diagramma dell'antenna su file.
	 *
	 * @param destPath la destinazione del diagramma dell'antenna
	 * @param model    l'antenna associata al diagramma di antenna da esportare
	 * @return true se il salvataggio è avvenuto con successo, false altrimenti
	 */
	@Override
	public final boolean save(Settings settings, AntennaModel model, String destPath) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(destPath));
			/*
			 * salva il diagramma in azimut
			 */
			final CircularPattern horizontal = model.getHorizontal();
			// Exactly 360 samples are written per pattern whatever its size, giving 720 rows, a
			// count that load accepts without a warning. Each row holds the gain of the sample at
			// or below that degree.
			for (int i = 0; i < 360; i++) {
				out.write((settings.formatDiag(horizontal.sampleAt(i).firstValue)) + "\n");
			}
			/*
			 * salva il diagramma in elevazione
			 */
			final CircularPattern vertical = model.getVertical();
			for (int i = 0; i < 360; i++) {
				// No newline follows the last value.
				out.write((settings.formatDiag(vertical.sampleAt(i).firstValue)) + ((i < 359) ? "\n" : ""));
			}
			/*
			 * chiude il file
			 */
			try {
				out.close();
			} catch (final Exception ex) {
			}
		} catch (final Exception ex) {
			if (out != null) {
				try {
					out.close();
				} catch (final Exception ex2) {
				}
			}
			// Any write failure is reported only through the false result.
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final Exception ex2) {
				}
			}
		}
		return true;
	}
}
