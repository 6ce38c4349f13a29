package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

final class SiteTable extends JTable {

    private SiteInfoPanel panel;

    SiteTable(SiteInfoPanel panel, TableModel dm) {
        super(dm);
        this.panel = panel;
    }

    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // The foreground is set on every call because renderer components are reused across cells.
        // Rows whose last column (Active) is false are drawn gray.
        c.setForeground(((Boolean) panel.siteTable.getValueAt(row, SiteInfoPanel.COLUMN_NAMES.length - 1)).booleanValue() ? AppUtils.tableForeground : Color.GRAY);
        return c;
    }

    @Override
    public final TableCellRenderer getCellRenderer(final int row, final int column) {
        // Fixed column checks come before the type fallback, so they take precedence. For example,
        // column 2 holds Doubles but is rendered as an integer. Other Double columns get one
        // decimal.
        if (column == 2)
            return DecimalCellRenderer.integerRenderer;
        if (column == 8 || column == 9 || column == 12)
            return DecimalCellRenderer.twoDecimalRenderer;
        if (column == 16 || column == 17 || column == 18)
            return PreciseCellRenderer.instance;
        if (column == 3 || column == 6)
            return DecimalCellRenderer.integerRenderer;
        if (SiteInfoPanel.COLUMN_TYPES[column] == Double.class)
            return DecimalCellRenderer.oneDecimalRenderer;
        else if (SiteInfoPanel.COLUMN_TYPES[column] == Integer.class)
            return DecimalCellRenderer.integerRenderer;
        return super.getCellRenderer(row, column);
    }

}
