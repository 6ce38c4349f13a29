package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Colours the text orange when the site is already in the project; otherwise the colour depends on
 * the state value in the hidden column 7.
 */
final class SiteTable extends JTable {
	private SiteEditorDialog dialog;
	private ProjectPanel project;
	SiteTable(SiteEditorDialog dialog, TableModel model, ProjectPanel project) {
		super(model);
		this.dialog = dialog;
		this.project = project;
	}
	
    @Override
    public final Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component comp = super.prepareRenderer(renderer, row, column);
        String id = (String) this.dialog.table.getValueAt(row, 0);
        if (this.project.project.findSite(id) != null) {
        	comp.setForeground(Color.ORANGE);
        } else {
            Object stato = this.dialog.table.getValueAt(row, 7);
            // Compared with string literals; any other value, including a non-String one, gets the
            // default foreground.
            if (stato.equals("0")) {
            	comp.setForeground(Color.BLUE);
            } else if (stato.equals("3")) {
            	comp.setForeground(Color.GREEN);
            } else if (stato.equals("6") || stato.equals("2")) {
            	comp.setForeground(Color.GRAY);
            } else if (stato.equals("5")) {
            	comp.setForeground(Color.DARK_GRAY);
            } else {
            	comp.setForeground(AppUtils.tableForeground);
            }
        }
        return comp;
    }
}
