/*
 * Exports each site of a project to an .xlsx sheet named "radioelettrica" as one vertical block
 * per site. Each block has label rows for name, X, Y and quota, then the site's cells in groups of
 * at most six columns. Each group is led by a row of 1-based cell numbers, followed by one
 * labelled row per cell attribute. A single rowNumber counter advances with every created row,
 * blank rows included, so blocks never overlap. The method returns true only after the file is
 * written; any exception shows a translated error and returns false, and the workbook is closed in
 * every case.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class XlsxExporter2 implements TableExporter {

	@Override
	public final boolean exportTable(Settings settings, Project project,
			String fileName) {

		Workbook workbook = null;
		boolean success = false;
		try {

			// A project with no sites still produces a file, holding an empty sheet.
			Site[] sites = project.getItems();

			workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("radioelettrica");

			Font font = workbook.createFont();
			font.setFontName(settings.exportFont);
			font.setFontHeightInPoints((short) 9);
			font.setBold(false);

			Font boldFont = workbook.createFont();
			boldFont.setFontName(settings.exportFont);
			boldFont.setFontHeightInPoints((short) 9);
			boldFont.setBold(true);

			CellStyle centerStyle = workbook.createCellStyle();
			centerStyle.setAlignment(HorizontalAlignment.CENTER); // center align
			centerStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																		// align
			centerStyle.setFont(font);

			CellStyle boldFontStyle = workbook.createCellStyle();
			boldFontStyle.setAlignment(HorizontalAlignment.CENTER); // center
																	// align
			boldFontStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																			// align
			boldFontStyle.setFont(boldFont);

			CellStyle labelStyle = workbook.createCellStyle();
			labelStyle.setAlignment(HorizontalAlignment.LEFT); // left align
			labelStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																			// align
			labelStyle.setFont(boldFont);

			// Coordinates use one decimal, while heights, gains and the zeroToOne values use two.
			// Quota, azimuth, frequency, power and tilts keep the unformatted centerStyle.
			CellStyle oneDecimalStyle = workbook.createCellStyle();
			DataFormat decimalFormat = workbook.createDataFormat();
			oneDecimalStyle.setDataFormat(decimalFormat.getFormat("0.0"));
			oneDecimalStyle.setAlignment(HorizontalAlignment.CENTER); // center
																		// align
			oneDecimalStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																			// align
			oneDecimalStyle.setFont(font);

			CellStyle twoDecimalStyle = workbook.createCellStyle();
			decimalFormat = workbook.createDataFormat();
			twoDecimalStyle.setDataFormat(decimalFormat.getFormat("0.00"));
			twoDecimalStyle.setAlignment(HorizontalAlignment.CENTER); // center
																		// align
			twoDecimalStyle.setVerticalAlignment(VerticalAlignment.CENTER); // center
																			// align
			twoDecimalStyle.setFont(font);

			int rowNumber = 0;

			for (int i = 0; i < sites.length; i++) {

				Site site = sites[i];

				// Column 0 holds the label and column 1 the value. The name goes in as text, and
				// X, Y and Z of getPosition go in as numbers.
				Row nameRow = sheet.createRow(rowNumber++);
				Cell cell = nameRow.createCell(0);
				cell.setCellValue("Name");
				cell.setCellStyle(labelStyle);

				cell = nameRow.createCell(1);
				cell.setCellValue(site.getName());
				cell.setCellStyle(centerStyle);

				Row xRow = sheet.createRow(rowNumber++);
				cell = xRow.createCell(0);
				cell.setCellValue("X");
				cell.setCellStyle(labelStyle);

				cell = xRow.createCell(1);
				cell.setCellValue(site.getPosition().getX());
				cell.setCellStyle(oneDecimalStyle);

				Row yRow = sheet.createRow(rowNumber++);
				cell = yRow.createCell(0);
				cell.setCellValue("Y");
				cell.setCellStyle(labelStyle);

				cell = yRow.createCell(1);
				cell.setCellValue(site.getPosition().getY());
				cell.setCellStyle(oneDecimalStyle);

				Row quotaRow = sheet.createRow(rowNumber++);
				cell = quotaRow.createCell(0);
				cell.setCellValue("Quota");
				cell.setCellStyle(labelStyle);

				cell = quotaRow.createCell(1);
				cell.setCellValue(site.getPosition().getZ());
				cell.setCellStyle(centerStyle);

				// This blank spacer row follows quota. Later groups get their spacer from the
				// extra row made when first > 0, so every group sits below exactly one empty row.
				Row row = sheet.createRow(rowNumber++);

				// getSectors hands back the site's own list, so this sort by the cells' natural
				// ordering reorders the site itself, and that order remains after export. The
				// numbers in the Celle row are positions in this sorted order.
				List<AntennaCell> sortedCells = site.getSectors();
				Collections.sort(sortedCells);

				int first = 0;
				int cellCount = sortedCells.size();
				// Worked example: 8 cells give a group at first = 0 with columns numbered 1 to 6,
				// then a group at first = 6 with min(2, 6) = 2 columns numbered 7 and 8. A site
				// with no cells skips the loop and keeps only the spacer row.
				while (first < cellCount) {

					if (first > 0) {
						row = sheet.createRow(rowNumber++);
					}

					// Put 6 elements or less
					int blockSize = Math.min(cellCount - first, 6);
					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Celle");
					cell.setCellStyle(labelStyle);

					// (blockSize + 1) - 1 is just blockSize. Because column 0 holds the label,
					// cell k of the group goes to column k + 1 and comes from index first + k of
					// the sorted list.
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(first + 1 + k);
						cell.setCellStyle(boldFontStyle);
					}

					// output block:
					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Orientamento (gradi)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).azimuth);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Coordinate  X");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).position.getX());
						cell.setCellStyle(oneDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Coordinate  Y");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).position.getY());
						cell.setCellStyle(oneDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Tecnologia");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).technology);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Banda di Frequenza (MHz)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).frequency);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Altezza centro elettrico rispetto base impianto(m)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).height);
						cell.setCellStyle(twoDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Tilt meccanico (gradi)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).mechanicalTilt);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Tilt elettrico (gradi)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).electricalTilt);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Potenza al connettore (W)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).power);
						cell.setCellStyle(centerStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Ftdc");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						// Each of the three factor rows passes its value through Cli.zeroToOne
						// before writing it with two decimals.
						cell.setCellValue(Cli.zeroToOne(sortedCells.get(first + k).load));
						cell.setCellStyle(twoDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("α24");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(Cli.zeroToOne(sortedCells.get(first + k).weight));
						cell.setCellStyle(twoDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Fpr");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(Cli.zeroToOne(sortedCells.get(first + k).usage));
						cell.setCellStyle(twoDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Guadagno (dBi)");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);
						cell.setCellValue(sortedCells.get(first + k).gain);
						cell.setCellStyle(twoDecimalStyle);
					}

					row = sheet.createRow(rowNumber++);
					cell = row.createCell(0);
					cell.setCellValue("Modello antenna");
					cell.setCellStyle(labelStyle);
					for (int k = 0; k < (blockSize + 1) - 1; k++) {
						cell = row.createCell(k + 1);

						// Brand and model come from the pattern_brand and pattern_model extras; an
						// empty one falls back to baseName or variant. Two brand keys, matched
						// ignoring case, are replaced by display names, and both parts share one
						// cell, separated by a line break.
						String brand = sortedCells.get(first + k).extras.getString("pattern_brand");
						String model = sortedCells.get(first + k).extras.getString("pattern_model");

						if (brand.isEmpty())
							brand = sortedCells.get(first + k).baseName;
						if (model.isEmpty())
							model = sortedCells.get(first + k).variant;

						if (brand.equalsIgnoreCase("kathrein_04"))
							brand = "Kathrein";
						if (brand.equalsIgnoreCase("huawei_2013"))
							brand = "Huawei";

						cell.setCellValue(brand + "\n" + model);
						cell.setCellStyle(centerStyle);
					}

					// next sector in element block
					first += 6;
				}

				// Three blank rows separate consecutive sites; none are added after the last site.
				if (i != sites.length - 1) {
					row = sheet.createRow(rowNumber++);
					row = sheet.createRow(rowNumber++);
					row = sheet.createRow(rowNumber++);
				}
			}

			// The file is created only here, so a failure while building the sheet leaves any
			// existing file at fileName untouched.
			try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
				workbook.write(outputStream);
			}

			// The workbook has been successfully generated
			success = true;

		} catch (Exception e) {
			AppUtils.showMessage(settings.translate("ExporterErrorExcel") + ":\n" + e.toString(),
					settings.translate("ERROR"));

		} finally {
			// Errors from close are swallowed so they cannot change the result already decided.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
				}
			}
		}

		return success;
	}
}
