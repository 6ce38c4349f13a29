/*
 * Holds one named set of calculation settings and stores it as a single semicolon-separated text
 * line. At class load it builds seven 4G presets and seven plain presets as public constants, plus
 * two Empty instances that are thrown away. toCsvString writes every field in csvHeader's column
 * order, and fromCsvLine reads that same order back and builds a new instance through the
 * constructor, whose parameter order differs from both. heightsLabel turns the critical heights
 * into display text.
 */
package unnamed;

/**
 * Every field except hcrit is public and mutable, so each preset constant is one shared instance:
 * assigning to a field of, say, VOLUME changes it for every later reader of that constant.
 */
public final class CalcPreset {
    // constructed but never stored
    static {
        // Running the constructor here only fills an object that is then discarded, so no static
        // state changes.
        new CalcPreset("4G - Empty", CalcType.NORMAL, PropagationModels.FALLBACK, "1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false,
                false, false, "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "",
                "", "", true, false, true, "1", 0.0);
    }

    /**
     * Each 4G preset matches its unprefixed counterpart below except for name and
     * attenuationFrequency, which is "1" here and "3:60 3000:20 40" there. Keep each pair in step
     * when editing. Arguments follow the constructor order: in VOLUME_4G, "1000" and "5" are
     * radius and dr, and "0", "30", "1" are Hmin, Hmax and Hstep.
     */
    public static final CalcPreset VOLUME_4G = new CalcPreset(
            "4G - Volume d'analisi", CalcType.NORMAL,
            PropagationModels.FALLBACK, "1", "-", "", "yem_va", "txt", "0.6",
            "1000", "5", "0", "30", "1", "0", "170", "10", "", "", false,
            false, false, "b * Ftdc|Fpr|a24", false, false, 0.0,
            new double[]{0.6}, "", true, "", "1", "2", "3", "", "", "", "",
            true, false, true, "1", 0.0);

    /**
     * Differs from VOLUME_4G in baseName "yem_sym", in calculateSummary true and in hcrit {6.0,
     * 20.0}.
     */
    public static final CalcPreset TOTAL_FIELD_4G = new CalcPreset("4G - Campo Totale", CalcType.NORMAL, PropagationModels.FALLBACK, "1", "-", "", "yem_sym", "txt", "0.6", "1000", "5", "0", "30", "1", "0", "170", "10", "", "",
            true, false, false, "b * Ftdc|Fpr|a24", false, false, 0.0, new double[]{6.0, 20.0}, "", true, "", "1", "2", "3", "", "", "", "", true, false, true, "1", 0.0);

    /**
     * Hmin and Hmax are both "1.5". hcrit is empty, so toCsvString writes "-" for it.
     */
    public static final CalcPreset FIELD_1_5M_4G = new CalcPreset("4G - Campo 1.5m", CalcType.NORMAL, PropagationModels.FALLBACK, "1", "-", "", "yem_sym_det", "txt", "0.6", "1000", "5", "1.5", "1.5", "1", "170",
            "10", "1", "", "", false, false, false, "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "", "", true, false, true, "1", 0.0);

    /**
     * Range slots hold non-numeric text such as "*" and "-". The constructor stores strings as
     * given and checks none of them, so any parsing is left to code that reads the fields.
     */
    public static final CalcPreset DETAIL_4G = new CalcPreset("4G - Dettaglio", CalcType.NORMAL, PropagationModels.FALLBACK, "1", "-", "", "yem_sym_det", "txt", "0.6", "300", "1", "*", "-", "1", "170", "10", "1",
            "", "", true, false, false, "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "", "", true, false, true, "1", 0.0);

    /**
     * Unlike the presets above, which pass "-" as dtm, this one names a terrain file, "DTM.xyz".
     */
    public static final CalcPreset OROGRAPHIC_4G = new CalcPreset("4G - Orografica", CalcType.NORMAL, PropagationModels.FALLBACK, "1", "DTM.xyz", "", "yem_sym_oro", "txt", "0.6", "1000", "5", "1.5", "1.5", "1",
            "170", "10", "1", "", "", false, false, false, "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "", "", true, false, true, "1", 0.0);

    /**
     * Names its own terrain file, "DTM_3045.xyz", and uses radius "300" like DETAIL_4G.
     */
    public static final CalcPreset OROGRAPHIC_DETAIL_4G = new CalcPreset(
            "4G - Orografica - Dettaglio", CalcType.NORMAL,
            PropagationModels.FALLBACK, "1", "DTM_3045.xyz", "",
            "yem_sym_detoro", "txt", "0.6", "300", "0", "170", "10", "1", "*",
            "-", "1", "", "", false, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "",
            "", true, false, true, "1", 0.0);

    /**
     * One of only two presets built with CalcType.MEASURE, the other being MEASURES. It writes
     * "xlsx" output and carries hcrit {6.0, 20.0}.
     */
    public static final CalcPreset MEASURES_4G = new CalcPreset("4G - Misure",
            CalcType.MEASURE, PropagationModels.FALLBACK, "1", "-", "",
            "yem_measures", "xlsx", "0.6", "1000", "5", "0", "30", "0", "170",
            "10", "1", "", "", true, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[]{6.0, 20.0}, "", true, "", "1", "2", "3",
            "", "", "", "", true, false, true, "1", 0.0);

    // constructed but never stored
    static {
        new CalcPreset("Empty",
                CalcType.NORMAL, PropagationModels.FALLBACK, "1", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", false, false, false,
                "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "",
                "1", "2", "3", "", "", "", "", true, false, true,
                "3:60 3000:20 40", 0.0);
    }

    /**
     * The plain presets follow in the same order as the 4G ones above.
     */
    public static final CalcPreset VOLUME = new CalcPreset(
            "Volume d'analisi", CalcType.NORMAL, PropagationModels.FALLBACK,
            "1", "-", "", "yem_va", "txt", "0.6", "1000", "5", "0", "30", "1",
            "0", "170", "10", "", "", false, false, false,
            "b * Ftdc|Fpr|a24", false, false, 0.0, new double[]{0.6}, "", true,
            "", "1", "2", "3", "", "", "", "", true, false, true,
            "3:60 3000:20 40", 0.0);
    public static final CalcPreset TOTAL_FIELD = new CalcPreset("Campo Totale",
            CalcType.NORMAL, PropagationModels.FALLBACK, "1", "-", "",
            "yem_sym", "txt", "0.6", "1000", "5", "0", "30", "1", "0", "170",
            "10", "", "", true, false, false, "b * Ftdc|Fpr|a24", false, false,
            0.0, new double[]{6.0, 20.0}, "", true, "", "1", "2", "3", "", "",
            "", "", true, false, true, "3:60 3000:20 40", 0.0);

    public static final CalcPreset FIELD_1_5M = new CalcPreset(
            "Campo 1.5m", CalcType.NORMAL, PropagationModels.FALLBACK, "1",
            "-", "", "yem_sym_det", "txt", "0.6", "1000", "5", "1.5", "1.5",
            "1", "170", "10", "1", "", "", false, false, false,
            "b * Ftdc|Fpr|a24", false, false, 0.0, new double[0], "", true, "",
            "1", "2", "3", "", "", "", "", true, false, true,
            "3:60 3000:20 40", 0.0);

    public static final CalcPreset DETAIL = new CalcPreset("Dettaglio",
            CalcType.NORMAL, PropagationModels.FALLBACK, "1", "-", "",
            "yem_sym_det", "txt", "0.6", "300", "1", "*", "-", "1", "170",
            "10", "1", "", "", true, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "",
            "", true, false, true, "3:60 3000:20 40", 0.0);

    public static final CalcPreset OROGRAPHIC = new CalcPreset("Orografica",
            CalcType.NORMAL, PropagationModels.FALLBACK, "1", "DTM.xyz", "",
            "yem_sym_oro", "txt", "0.6", "1000", "5", "1.5", "1.5", "1", "170",
            "10", "1", "", "", false, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "",
            "", true, false, true, "3:60 3000:20 40", 0.0);

    public static final CalcPreset OROGRAPHIC_DETAIL = new CalcPreset(
            "Orografica - Dettaglio", CalcType.NORMAL,
            PropagationModels.FALLBACK, "1", "DTM_3045.xyz", "",
            "yem_sym_detoro", "txt", "0.6", "300", "0", "170", "10", "1", "*",
            "-", "1", "", "", false, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[0], "", true, "", "1", "2", "3", "", "", "",
            "", true, false, true, "3:60 3000:20 40", 0.0);

    public static final CalcPreset MEASURES = new CalcPreset("Misure",
            CalcType.MEASURE, PropagationModels.FALLBACK, "1", "-", "",
            "yem_measures", "xlsx", "0.6", "1000", "5", "0", "30", "0", "170",
            "10", "1", "", "", true, false, false, "b * Ftdc|Fpr|a24", false,
            false, 0.0, new double[]{6.0, 20.0}, "", true, "", "1", "2", "3",
            "", "", "", "", true, false, true, "3:60 3000:20 40", 0.0);

    public String name;
    public CalcType type;
    public PropagationModel interpolation;
    public String dtm;
    public String outdir;
    public String baseName;
    public String ext;
    public String minvalue;
    public String radius;
    public String dr;
    public String Hmin;
    public String Hmax;
    public String Hstep;
    public String Dmin;
    public String Dmax;
    public String Dstep;
    public String numdec;
    public String numcores;
    public boolean calculateSummary;
    public boolean gainFromAntenna;
    public boolean simForCell;
    public String attenuationString;
    public double attenuationWalls;
    public boolean results3d;
    public boolean onlyOneFile;
    public double onlySitesWithMin;
    public String kcoord;
    public String verticalProfileDEM;
    public boolean measSkipFirstLine;
    public String measFieldId;
    public String measFieldX;
    public String measFieldY;
    public String measFieldZ;
    public String measFieldH;
    public String measFieldMeas;
    public String measFieldOutput;
    public String measFieldOutputMeas;
    public boolean measDelimSpace;
    public boolean measDelimComma;
    public boolean measDelimSemicolon;
    public String attenuationFrequency;
    /**
     * Critical heights. It is the only private field and is read inside this class only by
     * toCsvString and heightsLabel.
     */
    private double[] hcrit;

    /**
     * Parameter order differs from the field and CSV order: kcoord comes right after
     * interpolation, hcrit after onlySitesWithMin, and attenuationWalls last. Every argument is
     * stored unchecked, so null or malformed values pass straight through.
     */
    public CalcPreset(String name, CalcType type, PropagationModel interpolation, String kcoord, String dtm, String outdir, String baseName, String ext, String minvalue, String radius, String dr, String Hmin, String Hmax,
            String Hstep, String Dmin, String Dmax, String Dstep, String numdec, String numcores, boolean calculateSummary,
            boolean gainFromAntenna, boolean simForCell, String attenuationString, boolean results3d, boolean onlyOneFile, double onlySitesWithMin, double[] hcrit, String verticalProfileDEM, boolean measSkipFirstLine, String measFieldId, String measFieldX, String measFieldY, String measFieldZ, String measFieldH, String measFieldMeas,
            String measFieldOutput, String measFieldOutputMeas, boolean measDelimSpace, boolean measDelimComma, boolean measDelimSemicolon, String attenuationFrequency, double attenuationWalls) {
        super();
        this.name = name;
        this.type = type;
        this.interpolation = interpolation;

        this.kcoord = kcoord;
        this.dtm = dtm;
        this.outdir = outdir;
        this.baseName = baseName;
        this.ext = ext;
        this.minvalue = minvalue;
        this.radius = radius;
        this.dr = dr;
        this.Hmin = Hmin;
        this.Hmax = Hmax;
        this.Hstep = Hstep;
        this.Dmin = Dmin;
        this.Dmax = Dmax;
        this.Dstep = Dstep;
        this.numdec = numdec;
        this.numcores = numcores;
        this.calculateSummary = calculateSummary;
        this.gainFromAntenna = gainFromAntenna;
        this.simForCell = simForCell;
        this.attenuationString = attenuationString;
        this.attenuationWalls = attenuationWalls;
        this.results3d = results3d;
        this.onlyOneFile = onlyOneFile;
        this.onlySitesWithMin = onlySitesWithMin;
        this.verticalProfileDEM = verticalProfileDEM;

        // The array reference itself is kept, so later writes to the caller's array show up in
        // this preset.
        this.hcrit = hcrit;

        this.measSkipFirstLine = measSkipFirstLine;
        this.measFieldId = measFieldId;
        this.measFieldX = measFieldX;
        this.measFieldY = measFieldY;
        this.measFieldZ = measFieldZ;
        this.measFieldH = measFieldH;
        this.measFieldMeas = measFieldMeas;
        this.measFieldOutput = measFieldOutput;
        this.measFieldOutputMeas = measFieldOutputMeas;
        this.measDelimSpace = measDelimSpace;
        this.measDelimComma = measDelimComma;
        this.measDelimSemicolon = measDelimSemicolon;

        this.attenuationFrequency = attenuationFrequency;
    }

    /**
     * Labels follow toCsvString's column order and end with hcrit, with no trailing semicolon. The
     * "//calcpreset: " prefix is attached to the first label. fromCsvLine neither recognises nor
     * skips this line.
     */
    public static String csvHeader() {
        String h = "//calcpreset: ";
        h += "name;";
        h += "type;";
        h += "interpolation;";
        h += "kcoord;";
        h += "dtm;";
        h += "outdir;";
        h += "basee;";
        h += "ext;";
        h += "minvalue;";
        h += "radious;";
        h += "dr;";
        h += "Hmin;";
        h += "Hmax;";
        h += "Hstep;";
        h += "Dmin;";
        h += "Dmax;";
        h += "Dstep;";
        h += "numdec;";
        h += "numcores;";
        h += "calculate_summary;";
        h += "gain_from_antenna;";
        h += "sim_for_cell;";
        h += "attenuationString;";
        // Here attenuationWalls follows attenuationString, although the constructor takes it as
        // its last argument.
        h += "attenuationWalls;";
        h += "results3d;";
        h += "onlyonefile;";
        h += "onlySitesWithMin;";
        h += "verticalProfileDEM;";
        h += "measSkipFirstLine;";
        h += "measFieldId;";
        h += "measFieldX;";
        h += "measFieldY;";
        h += "measFieldZ;";
        h += "measFieldH;";
        h += "measFieldMeas;";
        h += "measFieldOutput;";
        h += "measFieldOutputMeas;";
        h += "measDelimSpace;";
        h += "measDelimComma;";
        h += "measDelimSemicolon;";
        h += "attenuationFrequency;";
        h += "hcrit";
        return h;
    }

    /**
     * Joins the fields with ';' in csvHeader's order and no quoting. A field that itself contains
     * ';' would therefore split into extra columns when fromCsvLine reads it back. settings is
     * used only to format the critical heights.
     */
    public final String toCsvString(Settings settings) {
        StringBuilder line = new StringBuilder();
        line.append(name);
        line.append(";");
        // The type is written as its CalcType.LABELS entry, indexed by ordinal, so LABELS must
        // give one label per constant in declaration order.
        line.append(CalcType.LABELS[type.ordinal()]);
        line.append(";");
        line.append(interpolation.modelName());
        line.append(";");
        line.append(kcoord);
        line.append(";");
        line.append(dtm);
        line.append(";");
        line.append(outdir);
        line.append(";");
        line.append(baseName);
        line.append(";");
        line.append(ext);
        line.append(";");
        line.append(minvalue);
        line.append(";");
        line.append(radius);
        line.append(";");
        line.append(dr);
        line.append(";");
        line.append(Hmin);
        line.append(";");
        line.append(Hmax);
        line.append(";");
        line.append(Hstep);
        line.append(";");
        line.append(Dmin);
        line.append(";");
        line.append(Dmax);
        line.append(";");
        line.append(Dstep);
        line.append(";");
        line.append(numdec);
        line.append(";");
        line.append(numcores);
        line.append(";");
        // calculateSummary, gainFromAntenna, simForCell, results3d and onlyOneFile are written as
        // "1" or "0", and fromCsvLine tests each with equals("1").
        line.append(calculateSummary ? "1" : "0");
        line.append(";");
        line.append(gainFromAntenna ? "1" : "0");
        line.append(";");
        line.append(simForCell ? "1" : "0");
        line.append(";");
        line.append(attenuationString);
        line.append(";");
        // append(double) writes Java's decimal form, for example 0.0 as "0.0", which
        // Double.parseDouble reads back unchanged.
        line.append(attenuationWalls);
        line.append(";");
        line.append(results3d ? "1" : "0");
        line.append(";");
        line.append(onlyOneFile ? "1" : "0");
        line.append(";");
        line.append(onlySitesWithMin);
        line.append(";");
        line.append(verticalProfileDEM);
        line.append(";");
        // The measurement flags go through append(boolean) and come out as "true" or "false", not
        // "1" or "0". fromCsvLine compares these against "true", so the two encodings must stay
        // with their own fields.
        line.append(measSkipFirstLine);
        line.append(";");
        line.append(measFieldId);
        line.append(";");
        line.append(measFieldX);
        line.append(";");
        line.append(measFieldY);
        line.append(";");
        line.append(measFieldZ);
        line.append(";");
        line.append(measFieldH);
        line.append(";");
        line.append(measFieldMeas);
        line.append(";");
        line.append(measFieldOutput);
        line.append(";");
        line.append(measFieldOutputMeas);
        line.append(";");
        line.append(measDelimSpace);
        line.append(";");
        line.append(measDelimComma);
        line.append(";");
        line.append(measDelimSemicolon);
        line.append(";");
        line.append(attenuationFrequency);
        line.append(";");
        // An empty array is written as "-" rather than left blank. This keeps the last column
        // non-empty, so String.split, which drops trailing empty strings, still returns any empty
        // columns before it. On reading, "-" fails to parse and becomes an empty array again.
        if (hcrit.length == 0) {
            line.append("-");
        } else {
            for (int i = 0; i < hcrit.length; i++) {
                if (i > 0) {
                    line.append("#");
                }
                // Values are separated by '#'. Each must come out of settings.formatVert as text
                // Double.parseDouble accepts, or fromCsvLine drops the whole set.
                line.append(settings.formatVert(hcrit[i]));
            }
        }

        return line.toString();
    }

    /**
     * Reads the columns with a running index in the order toCsvString writes them. Text fields are
     * kept as read, so an empty column gives "". A short line throws
     * ArrayIndexOutOfBoundsException unless the missing column is one read inside a try block.
     */
    public static CalcPreset fromCsvLine(String line) {
        String[] values = line.split(";");
        int i = 0;
        String name = values[i++];
        CalcType type = CalcType.fromName(values[i++]);
        PropagationModel interpolation = PropagationModels
                .fromName(values[i++]);

        String kcoord = values[i++];
        String dtm = values[i++];
        String outdir = values[i++];
        String baseName = values[i++];
        String ext = values[i++];
        String minvalue = values[i++];
        String radius = values[i++];
        String dr = values[i++];
        String Hmin = values[i++];
        String Hmax = values[i++];
        String Hstep = values[i++];
        String Dmin = values[i++];
        String Dmax = values[i++];
        String Dstep = values[i++];
        String numdec = values[i++];
        String numcores = values[i++];
        // Anything other than exactly "1", including "true", reads as false.
        boolean calculateSummary = values[i++].equals("1");
        boolean gainFromAntenna = values[i++].equals("1");
        boolean simForCell = values[i++].equals("1");
        String attenuationString = values[i++];
        // Falls back to -1 when the column does not parse, for example "abc". Since i++ runs
        // before the array access, the index still moves past this column on failure. The catch
        // also absorbs an out-of-range index.
        double attenuationWalls = -1;
        try {
            attenuationWalls = Double.parseDouble(values[i++]);
        } catch (Exception e) {
        }
        boolean results3d = values[i++].equals("1");
        boolean onlyOneFile = values[i++].equals("1");
        // Same -1 fallback as attenuationWalls, whereas every preset passes 0.0.
        double onlySitesWithMin = -1;
        try {
            onlySitesWithMin = Double.parseDouble(values[i++]);
        } catch (Exception e) {
        }
        String verticalProfileDEM = values[i++];
        // Compared with "true" to match how toCsvString writes these flags, so a "1" here reads as
        // false.
        boolean measSkipFirstLine = values[i++].equals("true");
        String measFieldId = values[i++];
        String measFieldX = values[i++];
        String measFieldY = values[i++];
        String measFieldZ = values[i++];
        String measFieldH = values[i++];
        String measFieldMeas = values[i++];
        String measFieldOutput = values[i++];
        String measFieldOutputMeas = values[i++];
        boolean measDelimSpace = values[i++].equals("true");
        boolean measDelimComma = values[i++].equals("true");
        boolean measDelimSemicolon = values[i++].equals("true");

        // Read as plain text, so a value such as "3:60 3000:20 40" survives unchanged because it
        // holds no ';'.
        String attenuationFrequency = values[i++];

        double[] hcrit;
        try {
            // The last column is read without advancing i. For example, "6.0#20.0" gives {6.0,
            // 20.0}. "-", a missing column or any single entry that fails to parse throws, and the
            // whole array falls back to empty.
            String[] hcritTexts = values[i].split("#");
            hcrit = new double[hcritTexts.length];
            for (int j = 0; j < hcrit.length; j++) {
                hcrit[j] = Double.parseDouble(hcritTexts[j]);
            }
        } catch (Exception e) {
            hcrit = new double[0];
        }

        // Arguments are passed in the constructor's order, not the column order just read: hcrit
        // moves ahead of verticalProfileDEM and attenuationWalls goes last.
        CalcPreset result = new CalcPreset(name, type, interpolation, kcoord, dtm, outdir, baseName, ext, minvalue, radius, dr, Hmin, Hmax, Hstep, Dmin, Dmax, Dstep, numdec, numcores, calculateSummary, gainFromAntenna,
                simForCell, attenuationString, results3d, onlyOneFile, onlySitesWithMin, hcrit, verticalProfileDEM, measSkipFirstLine, measFieldId, measFieldX, measFieldY, measFieldZ, measFieldH, measFieldMeas,
                measFieldOutput, measFieldOutputMeas, measDelimSpace, measDelimComma, measDelimSemicolon, attenuationFrequency, attenuationWalls);
        return result;
    }

    /**
     * A null array gives an empty string, and an empty array gives "-", the same marker
     * toCsvString writes. Otherwise each value goes through AppUtils.formatDecimal with 2,
     * joined by ", ".
     */
    public final String heightsLabel() {
        StringBuilder heightsStr = new StringBuilder();
        if (hcrit != null) {
            if (hcrit.length == 0) {
                return "-";
            } else {
                for (double h : hcrit) {
                    // The builder is empty only before the first value, so ", " goes between
                    // values and never leads.
                    if (heightsStr.length() > 0) {
                        heightsStr.append(", ");
                    }
                    heightsStr.append(AppUtils.formatDecimal(h, 2));
                }
            }
        }
        return heightsStr.toString();
    }

}
