package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Creates a workbook file for exporting site information.
 */
public final class BtsWorkbookExporter implements ListExporter {

    /**
     * Writes a header row plus one row per site to a sheet named "preesistenti".
     */
    @Override
    public final boolean exportTable(Settings s, String o, Site[] l) {
        List<String[]> r = new ArrayList<>();
        r.add(new String[]{"ID", "Gestore", "CodiceSito", "Indirizzo", "Comune"});

        for (Site p : l) {
            String name = p.getName();
            String op = p.getOptions().get("operator");
            String cd = p.getOptions().get("codice_sito");
            String rd = p.getOptions().get("address");
            String cm = p.getOptions().get("municipality");
            r.add(new String[]{name, op, cd, rd, cm});
        }
        return writeSheet(s, o, "preesistenti", r);
    }

    @Override
    public final boolean exportDirections(Settings s, String o, Site p) {
        // Directions are not supported in this format, so this always returns false.
        return false;
    }

    /**
     * The first list entry is the header row, styled bold and centered. Data rows use a normal
     * font.
     */
    private static boolean writeSheet(Settings s, String o, String n, List<String[]> l) {
        Workbook w = null;

        try {
            Sheet t;

            Font normal, b;
            CellStyle r, y, z;
            Row f;
            Cell g;

            w = new XSSFWorkbook();
            t = w.createSheet(n);

            normal = w.createFont();
            normal.setFontName(s.exportFont);
            normal.setFontHeightInPoints((short)10);
            normal.setBold(false);

            b = w.createFont();
            b.setFontName(s.exportFont);
            b.setFontHeightInPoints((short)10);
            b.setBold(true);

            r = w.createCellStyle();
            r.setAlignment(HorizontalAlignment.CENTER);
            r.setVerticalAlignment(VerticalAlignment.CENTER);
            r.setFont(b);

            y = w.createCellStyle();
            y.setAlignment(HorizontalAlignment.CENTER);
            y.setVerticalAlignment(VerticalAlignment.CENTER);
            y.setFont(normal);

            z = w.createCellStyle();
            z.setAlignment(HorizontalAlignment.LEFT);
            z.setVerticalAlignment(VerticalAlignment.CENTER);
            z.setFont(normal);

            for (int i=0, size=l.size(); i<size; i++) {
                String[] v = l.get(i);
                f = t.createRow(i);
                for (int q=0; q<v.length; q++) {
                    g = f.createCell(q);
                    try {
                        // In data rows, the first column becomes a number when it parses as an
                        // integer, such as "12", and otherwise stays text, such as "A12".
                        if (q == 0 && i > 0) g.setCellValue(Integer.parseInt(v[q]));
                        else g.setCellValue(v[q]);
                    } catch (Exception e) {
                        g.setCellValue(v[q]);
                    }
                    // Data rows have their first column centered and the remaining columns
                    // left-aligned.
                    if (i == 0) g.setCellStyle(r);
                    else if (q == 0) g.setCellStyle(y);
                    else g.setCellStyle(z);
                }
            }
            // Only the first four columns are auto-sized.
            for (int i=0; i<4; i++) t.autoSizeColumn(i);

            // The file is only opened after all rows are built, so an earlier failure creates no
            // file.
            try (FileOutputStream u = new FileOutputStream(o)) {
                w.write(u);
            }
        } catch (Exception e) {
            AppUtils.showMessage(s.translate("ExporterErrorExcel") + ":\n" + e.toString(),
                       s.translate("ERROR"));
            return false;
        } finally {
            try {
                // Releases the workbook whether or not writing succeeded.
                if (w != null) w.close();
            } catch (IOException e) {}
        }
        return true;
    }
}
