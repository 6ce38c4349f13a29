/*
 * Table for the calibration points that colours the info column from the field values in column 4
 * against a limit of 6.0 and picks decimal renderers by column. Row 0 of the info column sums up
 * all rows, and every other row reports its own value.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * 
 * Class to display value in colors.
 *
 * 
 */
final class SiteTable2 extends JTable {

	private CalibrationPanel owner;
	
	SiteTable2(CalibrationPanel owner, TableModel model) {
		super(model);
		this.owner = owner;
	}

    public final Component prepareRenderer(TableCellRenderer renderer, int row,   int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        // Only the info column gets a colour here; other cells keep the default renderer's look.
        if (column == 5) {
            // Row 0 summary: white when no row holds a numeric field, green when all are below
            // 6.0, red once any reaches 6.0.
            if (row == 0) {
            	// header for info column
    			boolean anyValue = false, allBelowLimit = true;
        		int nRows = owner.table.getModel().getRowCount();
        		// Cells that are null or not numeric, such as the titles in row 0, throw on the
        		// cast and are skipped.
        		for (int i = 0; i < nRows; i++) try {
        			double fieldValue = (double)owner.table.getValueAt(i, 4);
        			anyValue = true;
        			if (fieldValue >= 6.0) { 
        				allBelowLimit = false; 
        				break; 
        			}
        		} catch (Exception ex) {
        			// ignore
        		}
        		component.setBackground(!anyValue ? Color.white : allBelowLimit ? Color.GREEN : Color.RED);
            } else try {
            	// all other values set
            	double fieldValue = (double)owner.table.getValueAt(row, 4);
            	// For example, 5.9 shows green and 6.0 shows red; an empty field falls to the
            	// catch and shows white.
            	component.setBackground(fieldValue < 6.0 ? Color.GREEN : Color.RED);
            } catch (Exception ex) {
            	// no value set
            	component.setBackground(Color.WHITE);
            }
        }
        return component;
    }
    
	public final TableCellRenderer getCellRenderer(int row, int col) {
		// Quote, height and field show two decimals, X and Y one.
		if (col == 3 || col == 2 || col == 4) return DecimalCellRenderer.twoDecimalRenderer;
		if (col == 0 || col == 1) return DecimalCellRenderer.oneDecimalRenderer;
		// Any other Double column falls back to one decimal.
		if (CalibrationPanel.columnClasses[col] == Double.class) return DecimalCellRenderer.oneDecimalRenderer;
		return super.getCellRenderer(row, col);
	}

}
