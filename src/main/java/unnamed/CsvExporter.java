package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates CSV files or CSV-like text file.
 */
public final class CsvExporter implements Exporter {

    /**
     * Skips blank lines. On any error it shows a message and returns null.
     */
    public static ParsedGrid readCsv(Settings settings,
                               String path, String sep,
                               ColumnConfig config) {

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            List<String[]> result = new ArrayList<>();
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                // The separator is a regular expression, so characters such as "|" or "." must be
                // escaped.
                result.add(line.split(sep));
            }
            return ParsedGrid.fromRows(result, config);
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorCSVPointRead") + ":\n" + e.toString(),
                        settings.translate("ERROR"));
            return null;
        }
    }

    /**
     * Output is tab-separated and has two more columns than the input: the calculated value at
     * calculatedCol and the total at totalCol.
     */
    @Override
    public final boolean export(Settings settings,
                          ParsedGrid parsed,
                          String path) {

        String[] header = parsed.header;

        int measuredCol = parsed.config.measuredColumn;
        int calculatedCol = parsed.config.calculatedColumn;
        int totalCol = parsed.config.totalColumn;

        String[][] rows = parsed.rawRows;
        Double[] values = (Double[]) parsed.getValues();

        // Without a calculated column, both new columns go after the original ones (the first row's
        // fields when there is no header). For example, 4 header fields give calculatedCol=4 and
        // totalCol=5. totalCol is never allowed to equal calculatedCol.
        if (calculatedCol < 0) calculatedCol = header != null ? header.length : rows.length > 0 ? rows[0].length : 0;
        if (totalCol < 0 || totalCol == calculatedCol) totalCol = calculatedCol+1;

        BufferedWriter out = null;

        try {
            out = new BufferedWriter(new FileWriter(path));
            if (header != null) {
                // field only advances when an original field is written, so original columns shift
                // right past the inserted ones.
                for (int i=0, field=0; i<header.length+2; i++) {
                    if (i > 0) out.write("\t");
                    if (i == calculatedCol) out.write("Calculated[V/m]");
                    else if (i == totalCol) out.write("Total[V/m]");
                    else if (field < header.length) out.write(header[field++]);
                }
                out.write('\n');
            }
            for (int i=0; i<rows.length; i++) {
                // Rows are separated by newlines, and no newline follows the last row.
                if (i > 0) out.write('\n');
                for (int col=0, field=0; col<rows[i].length+2; col++) {
                    if (col > 0) out.write("\t");
                    if (col == calculatedCol) out.write(AppUtils.formatDecimal(values[i], 2));
                    else if (col == totalCol) {
                        // A missing measured column or an unparseable value counts as 0, so the
                        // total equals the calculated value.
                        double measured = 0;
                        if (measuredCol >= 0) {
                            try {
                                measured = Double.parseDouble(rows[i][measuredCol]);
                            } catch (Exception e) {}
                        }
                        // The total is the root-sum-square. For example, 3 and 4 give 5.
                        double total = Math.sqrt(values[i].doubleValue()*values[i].doubleValue()+measured*measured);
                        out.write(AppUtils.formatDecimal(total, 2));
                    } else if (field < rows[i].length) out.write(rows[i][field++]);
                }
            }
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorCSVMeasure") + ":\n" + e.toString(),
                        settings.translate("ERROR"));
            return false;
        } finally {
            try {
                out.close();
            } catch (Exception e) {}
        }
        return true;
    }
}
