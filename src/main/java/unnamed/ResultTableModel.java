/*
 * Holds query results as a read-only grid of strings for the query table. The default model uses
 * the fixed column names and one zero-length row, whose cells read as null through the catch in
 * getValueAt. The other constructor takes the first array as the header and copies the remaining
 * arrays as data rows; each must have at least as many entries as the header. A results array
 * holding only the header gives zero rows.
 */
package unnamed;

import javax.swing.table.AbstractTableModel;

final class ResultTableModel extends AbstractTableModel {
    private final String[] columnNames;
    private final String[][] rows;

    public ResultTableModel() {
        columnNames = QueryPanel.columnNames;
        rows = new String[][]{new String[0]};
    }

    public ResultTableModel(final String[][] results) {
        columnNames = results[0];
        rows = new String[results.length - 1][results[0].length];
        for (int i = 0; i < rows.length; i++) {
            System.arraycopy(results[i + 1], 0, rows[i], 0, columnNames.length);
        }
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(final int column) {
        return columnNames[column];
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        try {
            return rows[row][column];
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }
}
