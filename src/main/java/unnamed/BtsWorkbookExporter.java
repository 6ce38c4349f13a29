/*
 * Writes a site table to a single-sheet .xlsx workbook with Apache POI. exportTable collects a
 * header array and one five-field array per site, and writeSheet turns that list into styled
 * cells, sizes the columns and saves the workbook to path. Option values are copied without
 * sanitizing, since each lands in its own cell. An exception in writeSheet is shown as a
 * translated error message and gives false.
 */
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

    @Override
    public final boolean exportTable(Settings settings, String path, Site[] sites) {
        // Index 0 must be the header: writeSheet styles row 0 as a header and never tries to parse
        // its first field as a number.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"ID", "Gestore", "CodiceSito", "Indirizzo", "Comune"});

        for (Site site : sites) {
            String name = site.getName();
            String operator = site.getOptions().get("operator");
            String siteCode = site.getOptions().get("codice_sito");
            String address = site.getOptions().get("address");
            String municipality = site.getOptions().get("municipality");
            rows.add(new String[]{name, operator, siteCode, address, municipality});
        }
        return writeSheet(settings, path, "preesistenti", rows);
    }

    @Override
    public final boolean exportDirections(Settings settings, String path, Site site) {
        return false;
    }

    private static boolean writeSheet(Settings settings, String path, String sheetName, List<String[]> rows) {
        Workbook workbook = null;

        try {
            Sheet sheet;

            Font normalFont, boldFont;
            CellStyle headerStyle, centerStyle, leftStyle;
            Row row;
            Cell cell;

            // The workbook is assigned inside the try so that finally closes it after any later
            // failure, while a failure in the constructor leaves it null and skips the close.
            workbook = new XSSFWorkbook();
            sheet = workbook.createSheet(sheetName);

            // Both fonts use settings.exportFont at 10 points and differ only in weight; the bold
            // one is used only by the header style.
            normalFont = workbook.createFont();
            normalFont.setFontName(settings.exportFont);
            normalFont.setFontHeightInPoints((short)10);
            normalFont.setBold(false);

            boldFont = workbook.createFont();
            boldFont.setFontName(settings.exportFont);
            boldFont.setFontHeightInPoints((short)10);
            boldFont.setBold(true);

            headerStyle = workbook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setFont(boldFont);

            centerStyle = workbook.createCellStyle();
            centerStyle.setAlignment(HorizontalAlignment.CENTER);
            centerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            centerStyle.setFont(normalFont);

            leftStyle = workbook.createCellStyle();
            leftStyle.setAlignment(HorizontalAlignment.LEFT);
            leftStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            leftStyle.setFont(normalFont);

            for (int i=0, size=rows.size(); i<size; i++) {
                String[] values = rows.get(i);
                row = sheet.createRow(i);
                for (int col=0; col<values.length; col++) {
                    cell = row.createCell(col);
                    try {
                        // In data rows the first column becomes a numeric cell when it parses as
                        // an int, so "1234" is stored as 1234; a value that does not parse, such
                        // as "A12", throws and the catch writes it as text.
                        if (col == 0 && i > 0) cell.setCellValue(Integer.parseInt(values[col]));
                        else cell.setCellValue(values[col]);
                    } catch (Exception e) {
                        cell.setCellValue(values[col]);
                    }
                    // Header cells are centered bold, the first data column is centered, and the
                    // other data columns are left-aligned.
                    if (i == 0) cell.setCellStyle(headerStyle);
                    else if (col == 0) cell.setCellStyle(centerStyle);
                    else cell.setCellStyle(leftStyle);
                }
            }
            for (int i=0; i<4; i++) sheet.autoSizeColumn(i);

            // try-with-resources closes the stream even when write fails; the exception then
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
                // An IOException from close is ignored so it cannot change the already decided
                // return value.
                if (workbook != null) workbook.close();
            } catch (IOException e) {}
        }
        return true;
    }
}
