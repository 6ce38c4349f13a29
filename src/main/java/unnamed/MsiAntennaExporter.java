/*
 * Reads and writes antenna diagrams as keyword lines followed by blocks of "angle value" rows.
 * load matches each trimmed, lower-cased line by keyword prefix and fills the AntennaModel
 * scalars. It hands each diagram block to parseDiagram, which shares the current line index
 * through a one-element array. Series with uneven steps, or series that stop short of a full
 * circle, go through interpolateSparse to become a uniform ring. Unrecognised lines become
 * upper-cased metadata entries. save writes the non-zero scalars, then a HORIZONTAL and a VERTICAL
 * block.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MsiAntennaExporter implements PatternSource {
	/**
	 * Every part of the pattern may match nothing, so find always succeeds; text that does not
	 * start with digits gives an empty number group, which parseDouble then rejects.
	 */
	private static final Pattern GAIN_PATTERN = Pattern.compile("([0-9]*\\.?[0-9]*)\\s*([a-z]*)?");

	@Override
	public final AntennaModel load(Settings settings, String src, boolean warning) {
		// The suffix test ignores case, so "x.msi" is kept as it is, while "ant" becomes
		// "ant.MSI".
		if (!src.toLowerCase().endsWith("msi")) {
			src = src + ".MSI";
		}
		final AntennaModel antenna = new AntennaModel();
		try {// apre e legge il file
			// Starts from warning and is replaced by the result of each per-line dialog, so that
			// result decides whether later invalid lines still warn.
			boolean warn = warning;
			final String allLines = AppUtils.readText(src);
			final String[] lines = allLines.split("\n");
			final int nLines = lines.length;
			boolean horizontalFound = false;
			String curLine;
			String keyword;
			final Pattern separatorPattern = Pattern.compile("\\s|:|=");
			Matcher separatorMatcher;
			String label;
			String value;
			for (int i = 0; i < nLines; i++) {
				curLine = lines[i];
				if (curLine.trim().isEmpty()) {
					continue;
				}
				keyword = curLine.trim().toLowerCase();
				if (keyword.startsWith("tilt")) {
					try {
						// The value is cut from the line at the keyword's length, so "TILT 2"
						// gives "2"; any failure sets the tilt to 0.
						final String sTilt = curLine.substring(4).trim();
						antenna.setTilt(Double.parseDouble(sTilt));
					} catch (final Exception ex) {
						antenna.setTilt(0.0);
					}
				} else if (keyword.startsWith("frequency")) {
					try {
						final String frequency = curLine.substring(9).trim();
						antenna.setFrequency(Double.parseDouble(frequency));
					} catch (final NumberFormatException ex) {
						antenna.setFrequency(0.0);
					}
				} else if (keyword.startsWith("gain")) {
					// The gain text is lower-cased before parsing, so a unit written as "dBd" is
					// still recognised.
					antenna.setGain(parseGain(settings, curLine.substring(4).trim().toLowerCase(), src));
				} else if (keyword.startsWith("polarization")) {
					antenna.setPolarization(curLine.substring(12).trim());
				} else if (keyword.startsWith("h_width")) {
					try {
						// A value that fails to parse leaves the previous width in place, which is
						// 0 by default.
						antenna.setHWidth(Double.parseDouble(curLine.substring(7).trim()));
					} catch (final Exception ex) {
					}
				} else if (keyword.startsWith("v_width")) {
					try {
						antenna.setVWidth(Double.parseDouble(curLine.substring(7).trim()));
					} catch (final Exception ex) {
					}
				} else if (keyword.startsWith("front_to_back")) {
					try {
						antenna.setFrontToBack(Double.parseDouble(curLine.substring(13).trim()));
					} catch (final Exception ex) {
					}
				} else if (keyword.startsWith("electrical")) {
				} else if (keyword.startsWith("beam")) {
				} else if (keyword.startsWith("class")) {
				} else if (keyword.startsWith("filename")) {
				} else if (keyword.startsWith("horizontal") || keyword.startsWith("oriz")) {
					// parseDiagram starts on the line after the header and leaves newLine[0] on
					// the first line it did not consume. Setting i one below that lets the loop's
					// i++ land on it. For example, a header at 10 with rows 11 to 370 and a blank
					// line at 371 sets i to 370.
					horizontalFound = true;
					final int newLine[] = { i + 1 };
					antenna.setHorizontal(parseDiagram(settings, lines, newLine));
					i = newLine[0] - 1;
				} else if (keyword.startsWith("vertical")) {
					final int newLine[] = { i + 1 };
					antenna.setVertical(parseDiagram(settings, lines, newLine));
					i = newLine[0] - 1;
				} else {
					try {
						// A headerless block starts on its own first digit line. It becomes the
						// horizontal diagram unless a horizontal one was already found, and the
						// vertical one otherwise; a VERTICAL header does not count as horizontal.
						if (Character.isDigit(keyword.charAt(0))) {
							// diagramma senza intestazione: il primo è orizzontale, il secondo verticale
							final int newLine[] = { i };
							final CircularPattern pattern = parseDiagram(settings, lines, newLine);
							i = newLine[0] - 1;
							if (horizontalFound) {
								antenna.setVertical(pattern);
							} else {
								horizontalFound = true;
								antenna.setHorizontal(pattern);
							}
						} else {
							separatorMatcher = separatorPattern.matcher(keyword);
							if (separatorMatcher.find()) {
								// The line is split at its first whitespace, ":" or "=", and both
								// parts come from the lower-cased line, so "NAME Panel X" gives
								// the key NAME and the value "panel x".
								label = keyword.substring(0, separatorMatcher.start()).trim();
								value = keyword.substring(separatorMatcher.start()).trim();
								antenna.getMetadata().put(label.toUpperCase(), value);
							} else {
								throw new Exception("invalid line");
							}
						}
					} catch (final Exception ex) {
						// Lines with no separator, and headerless blocks that fail, land here and
						// are reported with their 1-based line number.
						if (warn) {
							warn = AppUtils.showDismissableMessage(settings.translate("ExporterAntennaWarning1") + " " + src //
									+ "\n"//
									+ settings.translate("ExporterAntennaWarning2Line") + ": " + (i + 1)//
									+ ", " + settings.translate("ExporterAntennaWarning3InvalidLine") + ": " + curLine,//
									settings.translate("ExporterAntennaWarningInvalidLineTitle"));
						}
					}
				}
			}
		} catch (final Exception ex) {
			if (warning) {
				AppUtils.showMessage(settings.translate("ExporterAntennaReadError") + " "
						+ src + "\n" + ex.toString(),
						settings.translate("ExporterAntennaReadErrorTitle"));
			}
			// A failure outside the per-line handling clears both diagrams, but it keeps any
			// scalars already set.
			antenna.setHorizontal(CircularPattern.EMPTY);
			antenna.setVertical(CircularPattern.EMPTY);
		}
		return antenna;
	}

	private static double parseGain(Settings settings, String units, String src) {
		final Matcher gainMatcher = GAIN_PATTERN.matcher(units);
		if (gainMatcher.find()) {
			double gain = 0.0;
			try {
				gain = Double.parseDouble(gainMatcher.group(1));
			} catch (final NumberFormatException ex) {
				AppUtils.showMessage(settings.translate("ExporterAntennaTheAntennaDiagram") + ":\n"
						+ src + "\n" + settings.translate("ExporterAntennaHasInvalidGain"),
						settings.translate("Warning"));
				return 0.0;
			}
			// Group 2 holds the unit. "dbd" adds 2.15 to convert from dBd to dBi, so "10 dbd"
			// gives 12.15, while any other unit leaves the number unchanged.
			if (gainMatcher.groupCount() > 1) {
				units = gainMatcher.group(2);
				if (units.equalsIgnoreCase("dbd")) {
					gain += 2.15;
				}
			}
			return gain;
		} else {
			AppUtils.showMessage(settings.translate("ExporterAntennaTheAntennaDiagram") + ":\n"
					+ src + "\n" + settings.translate("ExporterAntennaHasInvalidGain"),
					settings.translate("Warning"));
			return 0.0;
		}
	}

	/**
	 * Reads "angle value" rows and stores each value negated, so "90 3.5" stores -3.5. Angles of
	 * 360 or more are consumed but dropped. Reading stops at a blank line, at the first row that
	 * fails to parse (which is left unconsumed, so a following header is still seen by load) or at
	 * the end of the array. Keeping fewer than three rows throws.
	 */
	private static CircularPattern parseDiagram(Settings settings, String[] lines, int[] curLine) throws Exception {
		final ArrayList<Double> gains = new ArrayList<>(360);
		final ArrayList<Double> angles = new ArrayList<>(360);
		try {
			while (!lines[curLine[0]].isEmpty()) {
				final StringTokenizer tokens = new StringTokenizer(lines[curLine[0]]);
				final double angle = Double.parseDouble(tokens.nextToken());
				final double gain = -Double.parseDouble(tokens.nextToken());
				curLine[0]++;
				// Controlla che azimut sia valido e minore di 360
				if (angle >= 360) {
					continue;
				}
				gains.add(gain);
				angles.add(angle);
			}
		} catch (final Exception ex) {
		}
		if (angles.size() <= 2) {
			throw new Exception(settings.translate("ExporterAntennaEmptyDiagram"));
		}

		// Controlla per utilizzare la funzione di interpolazione del diagramma solo
		// se strettamente neccessario
		final double angStep = angles.get(1) - angles.get(0);
		// Steps are compared exactly. A series such as 0,1,...,359 is kept as it is, because 359+1
		// is not below 360, whereas 0,10,...,340 falls short of the circle and is resampled.
		for (int i = 2; i < angles.size(); i++) {
			// Se la differenza di angolo è diversa.. interpola
			if (angles.get(i) - angles.get(i - 1) != angStep) {
				return interpolateSparse(settings, angles, gains);
			}
		}
		if (angles.get(angles.size() - 1) + angStep < 360) {
			return interpolateSparse(settings, angles, gains);
		}
		final double[] result = new double[gains.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = gains.get(i);
		}
		return new CircularPattern(result);
	}

	/**
	 * The first angle must be 0. sampleStep[i] is the gap to the next angle, and the last gap
	 * wraps around to 360 plus the first angle. The ring gets 360/minStep samples, truncated to an
	 * integer.
	 */
	private static CircularPattern interpolateSparse(Settings settings, ArrayList angles, ArrayList gains) throws Exception {
		if (((Double) angles.get(0)).doubleValue() != 0.0D) {
			throw new Exception(settings.translate("ExporterAntennaDoesntStartZero"));
		}
		try {
			double minStep = Double.MAX_VALUE;
			final double[] sampleStep = new double[angles.size()];
			for (int i = 0; i < sampleStep.length; i++) {
				sampleStep[i] = ((i < (sampleStep.length - 1)) ? ((Double) angles.get(i + 1)).doubleValue()
						: (360.0D + ((Double) angles.get(0)).doubleValue()))
						- ((Double) angles.get(i)).doubleValue();
				if (sampleStep[i] < minStep) {
					minStep = sampleStep[i];
					// Any gap of zero or less is smaller than every earlier minimum, so it always
					// reaches this check; a repeated 10 in 0,10,10 throws here.
					if (minStep <= 0.0D) {
						throw new Exception(new StringBuilder().append("Valore ripetuto: ").append(angles.get(i)).toString());
					}
				}
			}
			final double[] result = new double[(int) (360.0D / minStep)];
			int iResult = 0;
			result[(iResult++)] = ((Double) gains.get(0)).doubleValue();
			// Gaps equal to minStep copy the next gain directly, and wider gaps are filled
			// linearly. With angles 0,10,30 and gains a,b,c, the steps are 10,20,330 and the
			// result has 36 samples: a, b, (b+c)/2, c.
			for (int i = 1; i < sampleStep.length; i++) {
				final double valEnd = ((Double) gains.get(i)).doubleValue();
				if (sampleStep[(i - 1)] == minStep) {
					result[(iResult++)] = valEnd;
				} else {
					final double valBegin = ((Double) gains.get(i - 1)).doubleValue();
					final int N = (int) (sampleStep[(i - 1)] / minStep);
					for (double j = 1.0D; j <= N; j++) {
						final double d = j / N;
						result[(iResult++)] = (valBegin * (1.0D - d) + valEnd * d);
					}
				}
			}
			// The gap back to the start is filled from the last gain towards the first one. In the
			// example above, the 32 remaining samples use d=(k+1)/33, which blends c into a.
			if (iResult < result.length) {
				final double firstGain = ((Double) gains.get(0)).doubleValue();
				final double lastGain = ((Double) gains.get(gains.size() - 1)).doubleValue();
				final int N = result.length - iResult;
				for (int i = 0; i < N; i++) {
					final double d = (i + 1.0D) / (N + 1);
					result[(iResult + i)] = (lastGain * (1.0D - d) + firstGain * d);
				}
			}
			return new CircularPattern(result);
		} catch (final Exception ex) {
			// Errors inside the try, including the repeated-value one, are rethrown with a
			// translated prefix; the zero-start check above throws without it.
			throw new Exception(settings.translate("ExporterAntennaErrorReadingSparse") + ": " + ex.getMessage());
		}
	}

	@Override
	public final boolean save(Settings settings, AntennaModel antenna, String dest) {
		final StringBuilder builder = new StringBuilder();
		final KeyValueMap metadata = antenna.getMetadata();

		final String name = metadata.getString(ProjectKeys.nameKey);
		final String make = metadata.getString(ProjectKeys.makeKey);
		final String comment = metadata.getString(ProjectKeys.commentKey);

		if (!name.isEmpty()) {
			builder.append("NAME ").append(name).append("\n");
		}
		if (!make.isEmpty()) {
			builder.append("MAKE ").append(make).append("\n");
		}
		if (!comment.isEmpty()) {
			builder.append("COMMENT ").append(comment).append("\n");
		}

		if (antenna.getFrequency() != 0.0) {
			builder.append("FREQUENCY ").append(antenna.getFrequency()).append("\n");
		}
		if (antenna.getGain() != 0.0) {
			builder.append("GAIN ").append(AppUtils.formatDecimal(antenna.getGain(), settings.decimalsGain)).append("\n");
		}

		if (antenna.getHWidth() != 0.0) {
			builder.append("H_WIDTH ").append(antenna.getHWidth()).append("\n");
		}
		if (antenna.getVWidth() != 0.0) {
			builder.append("V_WIDTH ").append(antenna.getVWidth()).append("\n");
		}
		if (antenna.getFrontToBack() != 0.0) {
			builder.append("FRONT_TO_BACK ").append(antenna.getFrontToBack()).append("\n");
		}
		if (antenna.getTilt() != 0.0) {
			builder.append("TILT ").append(antenna.getTilt()).append("\n");
		}

		if (!antenna.getPolarization().isEmpty()) {
			builder.append("POLARIZATION ").append(antenna.getPolarization()).append("\n");
		}

		// Diagram gains use a decimal point whatever the default locale, with no grouping and at
		// most decimalsDiag fraction digits.
		final NumberFormat fmt = NumberFormat.getInstance(Locale.ROOT);
		fmt.setGroupingUsed(false);
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(settings.decimalsDiag);

		final CircularPattern horizontal = antenna.getHorizontal();
		final double[] gains = horizontal.gains;
		final double stepAngle = horizontal.sectorWidth;
		// Each block header gives its sample count, and each row's angle is i times sectorWidth; a
		// sectorWidth of 1 gives the angles 0 to 359.
		builder.append("HORIZONTAL ").append(gains.length).append("\n");
		for (int i = 0; i < gains.length; i++) {
			// In Java -0.0 == 0.0, so both zeros map to 0.0 and the formatter never prints "-0".
			final double gain = (gains[i] == -0.0) ? 0.0 : gains[i];
			builder.append(AppUtils.formatNumber(i * stepAngle)).append(" ").append(fmt.format(gain)).append("\n");
		}

		final CircularPattern vertical = antenna.getVertical();
		final double[] vgains = vertical.gains;
		final double vstepAngle = vertical.sectorWidth;
		builder.append("VERTICAL ").append(vgains.length).append("\n");
		for (int i = 0; i < vgains.length; i++) {
			final double gain = (vgains[i] == -0.0) ? 0.0 : vgains[i];
			builder.append(AppUtils.formatNumber(i * vstepAngle)).append(" ").append(fmt.format(gain)).append("\n");
		}

		try {
			// A write failure returns false without showing a message, unlike the read path in
			// load.
			AppUtils.writeText(dest, builder.toString());
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}
}
