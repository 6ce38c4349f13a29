/*
 * A table that works in one of two modes, fixed by the constructor: a SiteEditorDialog's site
 * list, coloured by project membership and state, or a SiteInfoPanel's cell list, where numeric
 * columns also get formatted renderers.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Colours the text orange when the site is already in the project; otherwise the colour depends on
 * the state value in the hidden column 7. Built for a SiteInfoPanel, it lists cells instead and
 * draws the inactive ones gray.
 */
final class SiteTable extends JTable {
	private SiteEditorDialog dialog;
	private ProjectPanel projectPanel;
    /**
     * Set only by the second constructor; a non-null panel selects the cell-list mode in both
     * overrides.
     */
    private SiteInfoPanel panel;
	SiteTable(SiteEditorDialog dialog, TableModel model, ProjectPanel projectPanel) {
		super(model);
		this.dialog = dialog;
		this.projectPanel = projectPanel;
	}

    SiteTable(SiteInfoPanel panel, TableModel model) {
        super(model);
        this.panel = panel;
    }
	
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);
        // In cell-list mode the active flag is read as a Boolean from the panel's last column,
        // index COLUMN_NAMES.length - 1.
        if (panel != null) {
            comp.setForeground(((Boolean) panel.siteTable.getValueAt(row, SiteInfoPanel.COLUMN_NAMES.length - 1)).booleanValue() ? AppUtils.tableForeground : Color.GRAY);
            return comp;
        }
        // Values are read by view row from the dialog's table, so column 7 still answers while
        // hidden by zero width: state 0 is blue, 3 green, 2 or 6 gray, 5 dark gray, anything else
        // the default.
        String name = (String) this.dialog.table.getValueAt(row, 0);
        if (this.projectPanel.project.findByName(name) != null) {
        	comp.setForeground(Color.ORANGE);
        } else {
            Object state = this.dialog.table.getValueAt(row, 7);
            if (state.equals("0")) {
            	comp.setForeground(Color.BLUE);
            } else if (state.equals("3")) {
            	comp.setForeground(Color.GREEN);
            } else if (state.equals("6") || state.equals("2")) {
            	comp.setForeground(Color.GRAY);
            } else if (state.equals("5")) {
            	comp.setForeground(Color.DARK_GRAY);
            } else {
            	comp.setForeground(AppUtils.tableForeground);
            }
        }
        return comp;
    }

    @Override
    public final TableCellRenderer getCellRenderer(final int row, final int column) {
        if (panel == null)
            return super.getCellRenderer(row, column);
        // Column checks come before the type lookup, so the columns named here keep their renderer
        // whatever COLUMN_TYPES says; a Double column not listed gets one decimal.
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
