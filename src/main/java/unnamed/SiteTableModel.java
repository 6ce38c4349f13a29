package unnamed;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Row source for the site table. A null list gives zero rows.
 */
public final class SiteTableModel extends AbstractTableModel {
	private SiteEditorDialog dialog;
	/**
	 * Raw list whose items are cast to Site; the dialog reads it directly to map selected rows to
	 * sites.
	 */
	List rows;
	public SiteTableModel(SiteEditorDialog dialog, List<Site> rows) {
		this.dialog = dialog;
		this.rows = rows;
	}
	
    @Override
    public final int getRowCount() {
    	if (rows != null) {
    		return rows.size();
    	}
    	return 0;
    }
    @Override
    public final int getColumnCount() {
            return dialog.columnNames.length;
    }
    @Override
    public final Object getValueAt(int row, int col) {
    	// Out-of-range rows and unknown columns return an empty string.
    	if (row >= 0 && row < rows.size()) {
    		Site site = (Site) rows.get(row);
    		// Case numbers must stay aligned with the dialog's columnNames.
    		switch (col) {
    		case 0: {
    			return site.getName();
    		}
    		case 1: {
    			return site.getOptions().getInt("operator");
    		}
    		case 2: {
    			return site.getOptions().getInt("address");
    		}
    		case 3: {
    			return site.getOptions().getInt("id_father");
    		}
    		case 4: {
    			return dialog.context.formatHorr(site.getPattern().getX());
    		}
    		case 5: {
    			return dialog.context.formatHorr(site.getPattern().getY());
    		}
    		case 6: {
    			return dialog.context.formatVert(site.getPattern().getZ());
    		}
    		case 7: {
    			return site.getOptions().getInt("state");
    		}
    		case 8: {
    			return site.getOptions().getInt("stateText");
    		}
    		case 9: {
    			return site.getOptions().getInt("note");
    		}
    		case 10: {
    			return site.getOptions().getInt("note2");
    		}
    		}
    	}
    	return "";
    }
    @Override
    public final String getColumnName(int column) {
    	return dialog.columnNames[column];
    }
}
