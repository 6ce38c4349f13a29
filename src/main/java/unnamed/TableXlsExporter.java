/*
 * Writes a string table to an .xlsx file with one sheet named "Table" and auto-sizes the first
 * four columns. Row 0 becomes a bold, centered text header. Later rows store each cell as an
 * integer when it parses as one, and as text otherwise. The method returns true only once the file
 * is written; any failure shows a translated error and returns false, and the workbook is closed
 * either way.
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
 * XLSX Excell Export will export dataSet SpreadSheet.
 * 
 */

final class TableXlsExporter implements SpreadsheetWriter {

	@Override
	@SuppressWarnings("resource")
	public final boolean exportTable(Settings settings, String fileName, String[][] table) {
		Workbook workbook = null;
		boolean success = false;
		try {

			workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("Table");

			Font normalFont = workbook.createFont();
			normalFont.setFontName(settings.exportFont);
			normalFont.setFontHeightInPoints((short) 10);
			normalFont.setBold(false);

			Font boldFont = workbook.createFont();
			boldFont.setFontName(settings.exportFont);
			boldFont.setFontHeightInPoints((short) 10);
			boldFont.setBold(true);

			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER); // center align
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																		// align
			headerStyle.setFont(boldFont);

			CellStyle centerStyle = workbook.createCellStyle();
			centerStyle.setAlignment(HorizontalAlignment.CENTER); // center
																	// align
			centerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																		// align
			centerStyle.setFont(normalFont);

			CellStyle leftStyle = workbook.createCellStyle();
			leftStyle.setAlignment(HorizontalAlignment.LEFT); // left
																// align
			leftStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																		// align
			leftStyle.setFont(normalFont);

			for (int rowIndex = 0, n = table.length; rowIndex < n; rowIndex++) {

				String[] line = table[rowIndex];

				Row row = sheet.createRow(rowIndex);
				for (int col = 0; col < line.length; col++) {

					Cell cell = row.createCell(col);
					// Row 0 is forced into the catch so header cells stay text even when they look
					// numeric. In other rows "2050" becomes the number 2050, while "12-5" or "1.5"
					// fail parseInt and stay text.
					try {
						if (rowIndex > 0) {
							int val = Integer.parseInt(line[col]);
							cell.setCellValue(val);
						} else
							throw new Exception("This is the head line");
					} catch (Exception e) {
						cell.setCellValue(line[col]);
					}

					// Column 0 of data rows is centered; all other data columns are left-aligned.
					if (rowIndex == 0)
						cell.setCellStyle(headerStyle);
					else if (col == 0)
						cell.setCellStyle(centerStyle);
					else
						cell.setCellStyle(leftStyle);
				}

			}

			// autosize first four columns
			for (int j = 0; j < 4; j++)
				sheet.autoSizeColumn(j);

			// The output file is opened only after the whole sheet is built, so a failure while
			// building leaves any existing file at fileName untouched.
			try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
				workbook.write(outputStream);
			}

			success = true;

		} catch (Exception e) {

			AppUtils.showMessage(settings.translate("ExporterErrorExcel") + ":\n" + e.toString(),
					settings.translate("ERROR"));
		} finally {

			// Close errors are ignored so they cannot change the result already decided.
			if (workbook != null)
				try {
					workbook.close();
				} catch (IOException e) {
				}
		}
		return success;
	}

}
