package unnamed;

import java.awt.Component;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Row source for the site table of a SiteEditorDialog. A null list gives zero rows.
 * Built for a SiteInfoPanel, SiteTableModel is the table model listing the antennas of a site.
 */
public final class SiteTableModel extends AbstractTableModel {
	private SiteEditorDialog dialog;

    /** Cell values, one array per row */
    Object[][] rows;

    /**
     * List of antennas shown, shared with the caller. For a SiteEditorDialog: raw list whose items
     * are cast to Site; the dialog reads it directly to map selected rows to sites.
     */
    List sites;

    /** Component used as a dialog parent */
    private final Component parent;

    /** Site info panel */
    final SiteInfoPanel panel;

    /**
     * Has the table model one or more than one site
     * @return true if table model contains one or more sites
     */
    boolean hasSites() {
        return sites != null && sites.size() > 0;
    }

	public SiteTableModel(SiteEditorDialog dialog, List<Site> sites) {
		this.dialog = dialog;
		this.sites = sites;
		this.panel = null;
		this.parent = dialog;
	}

    /**
     * Constructor based on an externally generated list of cells.
     * @param panel SiteInfoPanel with currently open site
     * @param cells Array List of the site's antennas passed by reference
     * @param parent the component parent to use for dialogs
     */
    public SiteTableModel(SiteInfoPanel panel, List cells, Component parent) {
        super();
        this.panel = panel;
        // The list is kept by reference. Changes made elsewhere show only after refreshRows
        // rebuilds the cached rows.
        this.sites = cells;
        this.parent = parent;
        refreshRows();
    }

    /** @return the number of columns present in the table */
    @Override
    public final int getColumnCount() {
        // Names and count come from the panel's columnHeaders, while types and editability come from
        // SiteInfoPanel's static arrays. All of them must list the columns in the same order.
        if (dialog != null) return dialog.columnNames.length;
        return panel.columnHeaders.length;
    }

    /** Returns the name of the specified column */
    @Override
    public final String getColumnName(int columnIndex) {
        if (dialog != null) return dialog.columnNames[columnIndex];
        return panel.columnHeaders[columnIndex];
    }

    /** @return the total number of rows */
    @Override
    public final int getRowCount() {
        if (dialog != null) return sites != null ? sites.size() : 0;
        return rows.length;
    }

    /**
     * Returns the site value at the specified cell in the table.
     * @param row row index (0 at first)
     * @param columnIndex column index (0 at first)
     */
    @Override
    public final Object getValueAt(int row, int columnIndex) {
        if (dialog == null) return rows[row][columnIndex];
    	// Out-of-range rows and unknown columns return an empty string.
    	if (row >= 0 && row < sites.size()) {
    		Site site = (Site) sites.get(row);
    		// Case numbers must stay aligned with the dialog's columnNames.
    		switch (columnIndex) {
    		case 0: {
    			return site.getName();
    		}
    		case 1: {
    			return site.getOptions().getString("operator");
    		}
    		case 2: {
    			return site.getOptions().getString("address");
    		}
    		case 3: {
    			return site.getOptions().getString("id_father");
    		}
    		case 4: {
    			return dialog.context.formatHorr(site.getPosition().getX());
    		}
    		case 5: {
    			return dialog.context.formatHorr(site.getPosition().getY());
    		}
    		case 6: {
    			return dialog.context.formatVert(site.getPosition().getZ());
    		}
    		case 7: {
    			return site.getOptions().getString("state");
    		}
    		case 8: {
    			return site.getOptions().getString("stateText");
    		}
    		case 9: {
    			return site.getOptions().getString("note");
    		}
    		case 10: {
    			return site.getOptions().getString("note2");
    		}
    		}
    	}
    	return "";
    }

    /**
     * Returns the class of the values in the given column.
     * @param column the integer refering to the column, with 0 first
    */
    @Override
    public final Class getColumnClass(int column) {
        if (dialog != null) return super.getColumnClass(column);
        return SiteInfoPanel.COLUMN_TYPES[column];
    }

    /**
     * Tells whether the cells of the given column can be edited.
     * @param row the row ID of the cell
     * @param column the column ID of the cell
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        return dialog == null && SiteInfoPanel.COLUMN_EDITABLE[column];
    }

    /**
     * The site antenna rows info are inserted as [site ID][Field ID]
     */
    void refreshRows() {
        // rows is a cache built from sites, and every cell read goes to it, so it must be rebuilt
        // after any change to the list. A null list gives an empty table.
        if (this.sites == null) {
                this.rows = new Object[0][0];
        }
        else {
            this.rows = new Object[sites.size()][panel.columnHeaders.length];
            for (int i = 0; i < sites.size(); i++) {
                AntennaCell cell = (AntennaCell) sites.get(i);
                // the displayed index is 1-based
                rows[i][0] = 1 + i;
                Point3d position = cell.position;
                // Column 1 is not filled here and stays null.
                rows[i][2] = cell.frequency;
                rows[i][3] = cell.technology;
                rows[i][4] = cell.baseName;
                rows[i][5] = cell.variant;
                rows[i][6] = cell.extras.get("pattern_brand");
                rows[i][7] = cell.extras.get("pattern_model");
                rows[i][8] = cell.height;
                rows[i][9] = position.getZ();
                rows[i][10] = cell.azimuth;
                rows[i][11] = cell.power;
                rows[i][12] = cell.gain;
                rows[i][13] = cell.mechanicalTilt;
                rows[i][14] = cell.electricalTilt;
                rows[i][15] = cell.gainOffset;
                rows[i][16] = cell.weight;
                rows[i][17] = cell.load;
                rows[i][18] = cell.usage;
                rows[i][19] = position.getX();
                rows[i][20] = position.getY();
                rows[i][21] = cell.active;
            }
        }
        // Listeners (the table and its row sorter) learn of the rebuilt rows. The project's site
        // list also shows these antennas, so it is repainted as well.
        fireTableDataChanged();
        panel.repaint();
        panel.projectPanel.siteList.repaint();
    }

    /**
     * Writes a value entered by the user in the table to the antenna.
     * @param value Object containing the input value
     * @param row the row of the table where this information should go to (cell ID starts from 0)
     * @param column the column of the table where this info should go to (0-21)
     */
    @Override
    public final void setValueAt(Object value, int row, int column) {
        // do not fire events if listening is false
        if (!panel.listening) {
            return;
        }

        try {
            AntennaCell cell = (AntennaCell) sites.get(row);
            // Text columns (3 to 7) and the active flag (21) take the value as given. The antenna
            // is changed before the cached cell, so a failing cast leaves both untouched.
            if (column == 4) {
                cell.baseName = (String)value;
            }
            else if (column == 5) {
                cell.variant = (String)value;
            }
            else if (column == 6) {
                cell.extras.put("pattern_brand", (String)value);
            }
            else if (column == 7) {
                cell.extras.put("pattern_model", (String)value);
            }
            else if (column == 21) {
                cell.active = (boolean)value;
                // The site list shows the active flag, so it is repainted.
                panel.projectPanel.siteList.repaint();
            }
            
            else if (column == 3) {
                cell.technology = (String) value;
            }
            else {
                // for all the other cases rely on numeric values
                double number; 
                // A null value stores 0.0 in the antenna, while the cached cell keeps null. A
                // value that is not a Double throws and is reported below.
                if (value != null) {
                    number = ((Double) value); 
                } else {
                    number = 0.0;
                }
                if (column == 2) {
                    cell.frequency = number;
                }
                else if (column == 8) {
                    cell.height = number;
                }
                else if (column == 9) {
                    cell.position.setZ(number);
                }
                else if (column == 10) {
                    cell.azimuth = number;
                }
                else if (column == 11) {
                    cell.power = number;
                }
                else if (column == 12) {
                    cell.gain = number;
                }
                else if (column == 13) {
                    cell.mechanicalTilt = number;
                }
                else if (column == 14) {
                    cell.electricalTilt = number;
                }
                else if (column == 15) {
                    cell.gainOffset = number;
                    // The site list depends on the gain offset, so it is repainted.
                    panel.projectPanel.siteList.repaint();
                }
                else if (column == 16) {
                    cell.setWeight(number);
                }
                else if (column == 17) {
                    cell.setLoad(number);
                }
                else if (column == 18) {
                    cell.setUsage(number);
                }
                else if (column == 19) {
                    cell.position.setX(number);
                }
                else if (column == 20) {
                    cell.position.setY(number);
                }
            }
            // Columns 0 and 1 have no antenna field and change only the cached cell.
            rows[row][column] = value;
            panel.projectPanel.modified = true;
            try {
                fireTableCellUpdated(row, column);
            }
            catch(Exception e) {
                // failures of the update listeners are ignored
            }
        } catch (Exception e) {
            // Wrong value types or a stale row index end up here. The error is shown to the user
            // and not rethrown.
            AppUtils.showMessage(parent,
                    panel.context.translate("ErrorCantModifyValue") + ": " + e.toString(),
                    panel.context.translate("CRITICALERROR"));
        }
    }

    /**
     * Adds a new cell to the model
     */
    public final void addCell() {
        // Without a site list, the user is asked to select a site first.
        if (sites == null) {
            AppUtils.showMessage(parent, panel.context.translate("SelectSite"), panel.context.translate("ERROR"));
            return;
        }
        // A default antenna is appended and all rows are rebuilt, so the new row is last.
        sites.add(new AntennaCell());
        refreshRows();
    }

    /**
     * Return the Object array rows without the row with the given index
     * @param removedRowIndex index of the row to leave out
     * @return Object[][] array of all the rows contained in the model without the specified one
     */
    private Object[][] rowsWithout(int removedRowIndex) {
        // Rows are shared, not copied: the result holds the same row arrays minus the skipped one.
        if (removedRowIndex >= 0 && removedRowIndex <= rows.length &&
            rows.length > 0) {
            Object[][] remaining =
            new Object[rows.length -1][SiteInfoPanel.COLUMN_NAMES.length];
            int next = 0;
            for (int i = 0; i < rows.length; i++) {
                if (i != removedRowIndex) {
                    remaining[next++] = rows[i];
                }
            }
            return remaining;
        }
        return rows;
    }

    /**
     * Deletes the antennas in the given model rows.
     * @param rows the model row indices to delete
     * @return true if rows were deleted, false otherwise
     */
    public final boolean removeRows(int[] rows) {
        // The parameter hides the rows field, so the cached rows are reached through this.rows.
        if (rows == null || rows.length == 0) {
            return false;
        }

        int largest;
        // Each pass picks the largest remaining index and marks it -1 once removed. Deletions
        // therefore run from the bottom up, and lower indices still name the same antenna. For {1,
        // 4, 2} the order is 4, 2, 1.
        for (int r = 0; r < rows.length; r++) {
            largest = 0;
            for (int s = 0; s < rows.length; s++) {
                if ( rows[s] > rows[largest]) {
                    largest = s;
                }
            }
            // Negative indices are skipped.
            if (rows[largest] >= 0) {
                // An int argument selects List.remove(int), which removes by position.
                sites.remove(rows[largest]);
                this.rows = rowsWithout(rows[largest]);
                fireTableRowsDeleted(rows[largest], rows[largest]);
                rows[largest] = -1;
            }
        }
        // Rebuilding renumbers the displayed index column to 1..n. Any non-empty input returns
        // true.
        refreshRows();
        return true;
    }

    /**
     * Returns the cell in the given row.
     * @param row the index of the cell selected
     * @return the cell at that row
     */
    public final AntennaCell getCell(int row) {
        return (AntennaCell) sites.get(row);
    }

    /**
     * Adds pasted rows to the model as antennas.
     * @param clipboardText the clipboard content
     * @return true if the operation is successful, false otherwise
     */
    public final boolean importRows(String clipboardText) {
        if (sites == null) {
            AppUtils.showMessage(parent, panel.context.translate("SelectSite"), panel.context.translate("ERROR"));
            return false;
        }

        boolean added = false;
        // Expects lines of tab-separated cells, as copied from this table. Lines with a different
        // cell count are skipped.
        String[] lines = clipboardText.split("\n");
        AntennaCell cell;

        for (String line: lines) {
            String[] columns = line.split("\t");
            if (columns.length != panel.columnHeaders.length) {
                continue;
            }
            try {
                cell = new AntennaCell();
                // Columns 0 and 1 are not read. Any parse failure drops the whole line silently.
                // The antenna is added only after every field has parsed, so no half-filled
                // antenna enters the list.
                cell.frequency = Double.parseDouble(columns[2]);
                cell.technology = columns[3];
                cell.baseName = columns[4];
                cell.variant = columns[5];
                
                cell.extras.put("pattern_brand", columns[6]);
                cell.extras.put("pattern_model", columns[7]);
                
                cell.height = Double.parseDouble(columns[8]);
                cell.position.setZ(Double.parseDouble(columns[9]));
                cell.azimuth = Double.parseDouble(columns[10]);
                cell.power = Double.parseDouble(columns[11]);
                cell.gain = Double.parseDouble(columns[12]);
                cell.mechanicalTilt = Double.parseDouble(columns[13]);
                cell.electricalTilt = Double.parseDouble(columns[14]);
                cell.gainOffset = Double.parseDouble(columns[15]);
                cell.setWeight(Double.parseDouble(columns[16]));
                cell.setLoad(Double.parseDouble(columns[17]));
                cell.setUsage(Double.parseDouble(columns[18]));
                cell.position.setX(Double.parseDouble(columns[19]));
                cell.position.setY(Double.parseDouble(columns[20]));
                // parseBoolean gives true only for "true", ignoring case. Anything else makes the
                // antenna inactive.
                cell.active = Boolean.parseBoolean(columns[21]);
                sites.add(cell);
                added = true;
            }
            catch (Exception e) {
            }
        }

        // Rows are rebuilt only if at least one line was imported.
        if (added) {
            refreshRows();
        }
        return added;
    }
}
