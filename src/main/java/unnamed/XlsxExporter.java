package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Creates a tabular spreadsheet file.
 */
public final class XlsxExporter implements Exporter {

    /**
     * Uses the same column layout as the tab-separated export, on one sheet named "measures".
     * Failures show a message and return false.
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

        // Without a gain column, both new columns go after the original ones (the first row's
        // fields when there is no header), and t is never allowed to equal g.
        if (g < 0) g = header != null ? header.length : r.length > 0 ? r[0].length : 0;
        if (t < 0 || t == g) t = g+1;

        Double[] v = (Double[]) parsed.getValues();

        Workbook w = null;

        try {
            Sheet s;

            int k = 0;
            Row row;
            Cell cell;

            w = new XSSFWorkbook();
            s = w.createSheet("measures");

            Font title = w.createFont();
            title.setFontName(settings.exportFont);
            title.setFontHeightInPoints((short)10);
            title.setBold(true);

            Font subtitle = w.createFont();
            subtitle.setFontName(settings.exportFont);
            subtitle.setFontHeightInPoints((short)10);
            subtitle.setBold(true);

            CellStyle centered = w.createCellStyle();
            centered.setAlignment(HorizontalAlignment.CENTER);
            centered.setVerticalAlignment(VerticalAlignment.CENTER);
            centered.setFont(title);

            CellStyle b = w.createCellStyle();
            b.setAlignment(HorizontalAlignment.CENTER);
            b.setVerticalAlignment(VerticalAlignment.CENTER);
            b.setFont(subtitle);

            CellStyle c = w.createCellStyle();
            c.setAlignment(HorizontalAlignment.LEFT);
            c.setVerticalAlignment(VerticalAlignment.CENTER);
            c.setFont(title);

            CellStyle d = w.createCellStyle();
            // Numeric cells use a format with one decimal place.
            d.setDataFormat(w.createDataFormat().getFormat("0.0"));
            d.setAlignment(HorizontalAlignment.CENTER);
            d.setVerticalAlignment(VerticalAlignment.CENTER);
            d.setFont(title);

            CellStyle e = w.createCellStyle();
            e.setDataFormat(w.createDataFormat().getFormat("0.00"));
            e.setAlignment(HorizontalAlignment.CENTER);
            e.setVerticalAlignment(VerticalAlignment.CENTER);
            e.setFont(title);

            if (header != null) {
                row = s.createRow(k++);
                // q only advances when an original header field is written, so the inserted
                // columns push later headers right.
                for (int i=0, q=0; i<header.length+2; i++) {
                    cell = row.createCell(i);
                    if (i == g) cell.setCellValue("Calculated[V/m]");
                    else if (i == t) cell.setCellValue("Total[V/m]");
                    else if (q < header.length) cell.setCellValue(header[q++]);
                    cell.setCellStyle(b);
                }
            }
            for (int i=0; i<r.length; i++) {
                row = s.createRow(k++);
                for (int y=0, x=0; y<r[i].length+2; y++) {
                    cell = row.createCell(y);
                    if (y == g) {
                        // The value is stored as text already rounded to two decimals, not as a
                        // numeric cell.
                        cell.setCellValue(AppUtils.formatDecimal(v[i], 2));
                        cell.setCellStyle(d);
                    } else if (y == t) {
                        double z = 0;
                        if (m >= 0) {
                            try {
                                z = Double.parseDouble(r[i][m]);
                            } catch (Exception ex) {}
                        }
                        // The total is the root-sum-square of the calculated value and the
                        // measured value. A missing or unparseable measured value counts as 0.
                        double f = Math.sqrt(v[i].doubleValue()*v[i].doubleValue()+z*z);
                        cell.setCellValue(AppUtils.formatDecimal(f, 2));
                        cell.setCellStyle(d);
                    } else if (x < r[i].length) {
                        // Each original field is tried as a double, then as an integer, then kept
                        // as left-aligned text. x advances in every branch, so each field is used
                        // once.
                        try {
                            cell.setCellValue(Double.parseDouble(r[i][x]));
                            ++x;
                            cell.setCellStyle(d);
                        } catch (Exception ex2) {
                            try {
                                cell.setCellValue(Integer.parseInt(r[i][x]));
                                ++x;
                                cell.setCellStyle(centered);
                            } catch (Exception ex3) {
                                cell.setCellValue(r[i][x]);
                                ++x;
                                cell.setCellStyle(c);
                            }
                        }
                    }
                }
            }
            // The file is only opened after the whole workbook is built, so an earlier failure
            // creates no file.
            try (FileOutputStream u = new FileOutputStream(path)) {
                w.write(u);
            }
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorExcel") + ":\n" + e.toString(),
                       settings.translate("ERROR"));
            return false;
        } finally {
            try {
                // Releases the workbook whether or not writing succeeded.
                if (w != null) w.close();
            } catch (IOException ex) {}
        }
        return true;
    }
}
