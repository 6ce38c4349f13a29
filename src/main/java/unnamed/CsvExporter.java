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
                               ColumnConfig column) {

        try (BufferedReader b = new BufferedReader(new FileReader(path))) {
            List<String[]> result = new ArrayList<>();
            String r;

            while ((r = b.readLine()) != null) {
                if (r.isEmpty()) continue;
                // The separator is a regular expression, so characters such as "|" or "." must be
                // escaped.
                result.add(r.split(sep));
            }
            return ParsedGrid.fromRows(result, column);
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorCSVPointRead") + ":\n" + e.toString(),
                        settings.translate("ERROR"));
            return null;
        }
    }

    /**
     * Output is tab-separated and has two more columns than the input: the calculated value at g
     * and the total at t.
     */
    @Override
    public final boolean export(Settings settings,
                          ParsedGrid parsed,
                          String path) {

        String[] header = parsed.header;

        int m = parsed.config.lossColumn;
        int g = parsed.config.gainColumn;
        int t = parsed.config.typeColumn;

        String[][] r = parsed.rawRows;
        Double[] v = (Double[]) parsed.getValues();

        // Without a gain column, both new columns go after the original ones (the first row's
        // fields when there is no header). For example, 4 header fields give g=4 and t=5. t is
        // never allowed to equal g.
        if (g < 0) g = header != null ? header.length : r.length > 0 ? r[0].length : 0;
        if (t < 0 || t == g) t = g+1;

        BufferedWriter b = null;

        try {
            b = new BufferedWriter(new FileWriter(path));
            if (header != null) {
                // q only advances when an original field is written, so original columns shift
                // right past the inserted ones.
                for (int i=0, q=0; i<header.length+2; i++) {
                    if (i > 0) b.write("\t");
                    if (i == g) b.write("Calculated[V/m]");
                    else if (i == t) b.write("Total[V/m]");
                    else if (q < header.length) b.write(header[q++]);
                }
                b.write('\n');
            }
            for (int i=0; i<r.length; i++) {
                // Rows are separated by newlines, and no newline follows the last row.
                if (i > 0) b.write('\n');
                for (int y=0, x=0; y<r[i].length+2; y++) {
                    if (y > 0) b.write("\t");
                    if (y == g) b.write(AppUtils.formatDecimal(v[i], 2));
                    else if (y == t) {
                        // A missing measured column or an unparseable value counts as 0, so the
                        // total equals the calculated value.
                        double measured = 0;
                        if (m >= 0) {
                            try {
                                measured = Double.parseDouble(r[i][m]);
                            } catch (Exception e) {}
                        }
                        // The total is the root-sum-square. For example, 3 and 4 give 5.
                        double z = Math.sqrt(v[i].doubleValue()*v[i].doubleValue()+measured*measured);
                        b.write(AppUtils.formatDecimal(z, 2));
                    } else if (x < r[i].length) b.write(r[i][x++]);
                }
            }
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorCSVMeasure") + ":\n" + e.toString(),
                        settings.translate("ERROR"));
            return false;
        } finally {
            try {
                b.close();
            } catch (Exception e) {}
        }
        return true;
    }
}
