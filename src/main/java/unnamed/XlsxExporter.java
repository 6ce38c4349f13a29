/*
 * Writes a parsed grid to a one-sheet .xlsx workbook with Apache POI, inserting a calculated
 * column and a total column into every row. Column positions come from parsed.config, with
 * defaults placing both after the original fields, and values[i] supplies the calculated value for
 * rows[i]. The total is the square root of the calculated value squared plus the measured value
 * squared. An optional header row comes first, then one sheet row per raw row; original fields
 * become numeric cells where they parse. An exception while building or saving the workbook shows
 * a translated error message and returns false.
 */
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

    @Override
    public final boolean export(Settings settings,
                          ParsedGrid parsed,
                          String path) {

        String[] header = parsed.header;

        int measuredCol = parsed.config.measuredColumn;
        int calculatedCol = parsed.config.calculatedColumn;
        int totalCol = parsed.config.totalColumn;

        // rows and values are read by the same index, so values needs at least one entry per raw
        // row.
        String[][] rows = parsed.rawRows;

        // Without a calculated column, both new columns go after the original ones (the first row's
        // fields when there is no header), and totalCol is never allowed to equal calculatedCol.
        if (calculatedCol < 0) calculatedCol = header != null ? header.length : rows.length > 0 ? rows[0].length : 0;
        // For example, calculatedCol 2 with no total column gives totalCol 3.
        if (totalCol < 0 || totalCol == calculatedCol) totalCol = calculatedCol+1;

        Double[] values = (Double[]) parsed.getValues();

        Workbook workbook = null;

        try {
            Sheet sheet;

            int rowIndex = 0;
            Row row;
            Cell cell;

            workbook = new XSSFWorkbook();
            sheet = workbook.createSheet("measures");

            // The title and subtitle fonts are set up alike: export font, 10 points, bold. The
            // header style uses subtitle; every other style uses title.
            Font title = workbook.createFont();
            title.setFontName(settings.exportFont);
            title.setFontHeightInPoints((short)10);
            title.setBold(true);

            Font subtitle = workbook.createFont();
            subtitle.setFontName(settings.exportFont);
            subtitle.setFontHeightInPoints((short)10);
            subtitle.setBold(true);

            CellStyle centered = workbook.createCellStyle();
            centered.setAlignment(HorizontalAlignment.CENTER);
            centered.setVerticalAlignment(VerticalAlignment.CENTER);
            centered.setFont(title);

            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setFont(subtitle);

            CellStyle textStyle = workbook.createCellStyle();
            textStyle.setAlignment(HorizontalAlignment.LEFT);
            textStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            textStyle.setFont(title);

            CellStyle decimalStyle = workbook.createCellStyle();
            // decimalStyle shows numbers with one decimal place and is applied to parsed numeric
            // fields and to the calculated and total cells.
            decimalStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0"));
            decimalStyle.setAlignment(HorizontalAlignment.CENTER);
            decimalStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            decimalStyle.setFont(title);

            CellStyle twoDecimalStyle = workbook.createCellStyle();
            twoDecimalStyle.setDataFormat(workbook.createDataFormat().getFormat("0.00"));
            twoDecimalStyle.setAlignment(HorizontalAlignment.CENTER);
            twoDecimalStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            twoDecimalStyle.setFont(title);

            if (header != null) {
                // rowIndex is shared by both loops, so data starts at sheet row 1 after a header
                // and at row 0 without one.
                row = sheet.createRow(rowIndex++);
                // field only advances when an original header field is written, so the inserted
                // columns push later headers right.
                for (int i=0, field=0; i<header.length+2; i++) {
                    cell = row.createCell(i);
                    if (i == calculatedCol) cell.setCellValue("Calculated[V/m]");
                    else if (i == totalCol) cell.setCellValue("Total[V/m]");
                    else if (field < header.length) cell.setCellValue(header[field++]);
                    cell.setCellStyle(headerStyle);
                }
            }
            for (int i=0; i<rows.length; i++) {
                row = sheet.createRow(rowIndex++);
                // Each data row gets rows[i].length+2 cells; for fields a, b, c with calculatedCol
                // 1 and totalCol 2 the cells are a, calculated, total, b, c.
                for (int col=0, field=0; col<rows[i].length+2; col++) {
                    cell = row.createCell(col);
                    if (col == calculatedCol) {
                        // The calculated value is stored as the two-decimal text from
                        // formatDecimal, not as a number.
                        cell.setCellValue(AppUtils.formatDecimal(values[i], 2));
                        cell.setCellStyle(decimalStyle);
                    } else if (col == totalCol) {
                        // measured stays 0 when there is no measured column, when the field does
                        // not parse or when measuredCol is past the row's end, so the total then
                        // equals the calculated value; calculated 3 and measured 4 give 5.
                        double measured = 0;
                        if (measuredCol >= 0) {
                            try {
                                // measuredCol indexes the raw row, not the output column after
                                // insertion.
                                measured = Double.parseDouble(rows[i][measuredCol]);
                            } catch (Exception ex) {}
                        }
                        double total = Math.sqrt(values[i].doubleValue()*values[i].doubleValue()+measured*measured);
                        cell.setCellValue(AppUtils.formatDecimal(total, 2));
                        cell.setCellStyle(decimalStyle);
                    } else if (field < rows[i].length) {
                        // Each original field is tried as a double, then as an integer, then kept
                        // as left-aligned text. field advances in every branch, so each field is
                        // used once.
                        try {
                            // Double.parseDouble also accepts whole numbers, so "12" becomes the
                            // number 12 shown as 12.0.
                            cell.setCellValue(Double.parseDouble(rows[i][field]));
                            ++field;
                            cell.setCellStyle(decimalStyle);
                        } catch (Exception ex2) {
                            try {
                                cell.setCellValue(Integer.parseInt(rows[i][field]));
                                ++field;
                                cell.setCellStyle(centered);
                            } catch (Exception ex3) {
                                cell.setCellValue(rows[i][field]);
                                ++field;
                                cell.setCellStyle(textStyle);
                            }
                        }
                    }
                }
            }
            // The stream is closed by try-with-resources even if write fails; that exception
            // reaches the outer catch.
            try (FileOutputStream out = new FileOutputStream(path)) {
                workbook.write(out);
            }
        } catch (Exception e) {
            AppUtils.showMessage(settings.translate("ExporterErrorExcel") + ":\n" + e.toString(),
                       settings.translate("ERROR"));
            return false;
        } finally {
            try {
                // An IOException from close is ignored and does not change the return value.
                if (workbook != null) workbook.close();
            } catch (IOException ex) {}
        }
        return true;
    }
}
