/*
 * Backs the calibration point table with the array built by the panel, taking the titles and
 * column count from the panel and the classes and editable flags from its static arrays. Row 0
 * holds the titles and is never editable. Each update stores the value and notifies listeners; an
 * update of the field column also notifies column 3.
 */
package unnamed;

import java.awt.Component;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * Table model for the calibration measurement points.
 *
 */
final class CalibrationTableModel extends AbstractTableModel {
	
	/**
	 * Fixed-size array shared with the panel, so the row count never changes.
	 */
	private final Object[][] data;
	private final Component dialog;

	private CalibrationPanel owner;
	
	public CalibrationTableModel(CalibrationPanel owner, final Object[][] data, final Component dialog) {
		super();
		this.owner = owner;
		this.data = data;
		this.dialog = dialog;
		owner.repaint();
	}


	public final int getColumnCount() {
		return owner.columnNames.length;
	}
	public final String getColumnName(int col) { return owner.columnNames[col]; }
	public final int getRowCount() { return data.length; }
	public final Object getValueAt(int row, int col) { return data[row][col]; }
	public final Class getColumnClass(int col) { return CalibrationPanel.columnClasses[col]; }
	public final boolean isCellEditable(int row, int col) { 
		// Row 0 holds the titles, so even the input columns are locked there.
		if (row > 0 && CalibrationPanel.editableColumns[col]) return true;
		return false;
	}	
	public final void setValueAt(Object value, int row, int col) {
		data[row][col] = value;
		try {
			try { fireTableCellUpdated(row, col); } catch (Exception ex) { 
			}
			// A new field value also refreshes the column before it, in the same row.
			if (col == 4 && row > 0) {
				try { fireTableCellUpdated(row, col - 1); ; } catch (Exception ex) { 
				}
			}
		} catch (Exception ex) {
			// Reached only if something outside the two guarded notifications fails.
			AppUtils.showMessage(dialog, owner.context.translate("ErrorCantModifyValue") + ": " + ex.toString(), owner.context.translate("CRITICALERROR"));
		}
	}
}
