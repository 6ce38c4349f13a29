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

	public SiteTableModel(SiteEditorDialog dialog, List<Site> rows) {
		this.dialog = dialog;
		this.sites = rows;
		this.panel = null;
		this.parent = dialog;
	}

    /**
     * Constructor based on an externally generated list prjSites.
     * @param panel SiteInfoPanel with currently open site
     * @param prjSites Array List of sites passed by reference
     * @param parent the component parent to use for dialogs
     */
    public SiteTableModel(SiteInfoPanel panel, List prjSites, Component parent) {
        super();
        this.panel = panel;
        // The list is kept by reference. Changes made elsewhere show only after refreshRows
        // rebuilds the cached rows.
        this.sites = prjSites;
        this.parent = parent;
        refreshRows();
    }

    /** @return the number of columns present in the table */
    @Override
    public final int getColumnCount() {
        // Names and count come from the panel's columnKeys, while types and editability come from
        // SiteInfoPanel's static arrays. All of them must list the columns in the same order.
        if (dialog != null) return dialog.columnNames.length;
        return panel.columnKeys.length;
    }

    /** Returns the name of the specified column */
    @Override
    public final String getColumnName(int columnIndex) {
        if (dialog != null) return dialog.columnNames[columnIndex];
        return panel.columnKeys[columnIndex];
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
    	int col = columnIndex;
    	// Out-of-range rows and unknown columns return an empty string.
    	if (row >= 0 && row < sites.size()) {
    		Site site = (Site) sites.get(row);
    		// Case numbers must stay aligned with the dialog's columnNames.
    		switch (col) {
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
    			return dialog.context.formatHorr(site.getPattern().getX());
    		}
    		case 5: {
    			return dialog.context.formatHorr(site.getPattern().getY());
    		}
    		case 6: {
    			return dialog.context.formatVert(site.getPattern().getZ());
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
     * @param c the integer refering to the column, with 0 first
    */
    @Override
    public final Class getColumnClass(int c) {
        if (dialog != null) return super.getColumnClass(c);
        return SiteInfoPanel.COLUMN_TYPES[c];
    }

    /**
     * Tells whether the cells of the given column can be edited.
     * @param r the row ID of the cell
     * @param c the column ID of the cell
     */
    @Override
    public final boolean isCellEditable(int r, int c) {
        return dialog == null && SiteInfoPanel.COLUMN_EDITABLE[c];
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
            this.rows = new Object[sites.size()][panel.columnKeys.length];
            for (int s = 0; s < sites.size(); s++) {
                AntennaCell site = (AntennaCell) sites.get(s);
                // the displayed index is 1-based
                rows[s][0] = 1 + s;
                Point3d coord = site.position;
                // Column 1 is not filled here and stays null.
                rows[s][2] = site.rotation;
                rows[s][3] = site.sectorLabel;
                rows[s][4] = site.baseName;
                rows[s][5] = site.variant;
                rows[s][6] = site.extras.get("pattern_brand");
                rows[s][7] = site.extras.get("pattern_model");
                rows[s][8] = site.frequency;
                rows[s][9] = coord.getZ();
                rows[s][10] = site.azimuth;
                rows[s][11] = site.mechanicalTilt;
                rows[s][12] = site.gain;
                rows[s][13] = site.power;
                rows[s][14] = site.electricalTilt;
                rows[s][15] = site.gainOffset;
                rows[s][16] = site.weight;
                rows[s][17] = site.load;
                rows[s][18] = site.usage;
                rows[s][19] = coord.getX();
                rows[s][20] = coord.getY();
                rows[s][21] = site.active;
            }
        }
        // Listeners (the table and its row sorter) learn of the rebuilt rows. The project's site
        // list also shows these antennas, so it is repainted as well.
        fireTableDataChanged();
        panel.repaint();
        panel.project.siteList.repaint();
    }

    /**
     * Writes a value entered by the user in the table to the site info.
     * @param value Object containing the input value
     * @param r the row of the table where this information should go to (site ID starts from 0)
     * @param c the column of the table where this info should go to (0-21)
     */
    @Override
    public final void setValueAt(Object value, int r, int c) {
        // do not fire events if listening is false
        if (!panel.listening) {
            return;
        }

        try {
            AntennaCell site = (AntennaCell) sites.get(r);
            // Text columns (3 to 7) and the active flag (21) take the value as given. The antenna
            // is changed before the cached cell, so a failing cast leaves both untouched.
            if (c == 4) {
                site.baseName = (String)value;
            }
            else if (c == 5) {
                site.variant = (String)value;
            }
            else if (c == 6) {
                site.extras.put("pattern_brand", (String)value);
            }
            else if (c == 7) {
                site.extras.put("pattern_model", (String)value);
            }
            else if (c == 21) {
                site.active = (boolean)value;
                // The site list shows the active flag, so it is repainted.
                panel.project.siteList.repaint();
            }
            
            else if (c == 3) {
                site.sectorLabel = (String) value;
            }
            else {
                // for all the other cases rely on numeric values
                double dVal; 
                // A null value stores 0.0 in the antenna, while the cached cell keeps null. A
                // value that is not a Double throws and is reported below.
                if (value != null) {
                    dVal = ((Double) value); 
                } else {
                    dVal = 0.0;
                }
                if (c == 2) {
                    site.rotation = dVal;
                }
                else if (c == 8) {
                    site.frequency = dVal;
                }
                else if (c == 9) {
                    site.position.setZ(dVal);
                }
                else if (c == 10) {
                    site.azimuth = dVal;
                }
                else if (c == 11) {
                    site.mechanicalTilt = dVal;
                }
                else if (c == 12) {
                    site.gain = dVal;
                }
                else if (c == 13) {
                    site.power = dVal;
                }
                else if (c == 14) {
                    site.electricalTilt = dVal;
                }
                else if (c == 15) {
                    site.gainOffset = dVal;
                    // The site list depends on the gain offset, so it is repainted.
                    panel.project.siteList.repaint();
                }
                else if (c == 16) {
                    site.setWeight(dVal);
                }
                else if (c == 17) {
                    site.setLoad(dVal);
                }
                else if (c == 18) {
                    site.setUsage(dVal);
                }
                else if (c == 19) {
                    site.position.setX(dVal);
                }
                else if (c == 20) {
                    site.position.setY(dVal);
                }
            }
            // Columns 0 and 1 have no antenna field and change only the cached cell.
            rows[r][c] = value;
            panel.project.modified = true;
            try {
                fireTableCellUpdated(r, c);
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
     * Adds a new site to the model
     */
    public final void addSite() {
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
            Object[][] rp =
            new Object[rows.length -1][SiteInfoPanel.COLUMN_NAMES.length];
            int p = 0;
            for (int r = 0; r < rows.length; r++) {
                if (r != removedRowIndex) {
                    rp[p++] = rows[r];
                }
            }
            return rp;
        }
        return rows;
    }

    /**
     * Deletes sites with the specified IDs from the model.
     * @param rows Array with all the site IDs to be deleted
     * @return true if rows were deleted, false otherwise
     */
    public final boolean removeRows(int[] rows) {
        // The parameter hides the rows field, so the cached rows are reached through this.rows.
        if (rows == null || rows.length == 0) {
            return false;
        }

        int rowPointer;
        // Each pass picks the largest remaining index and marks it -1 once removed. Deletions
        // therefore run from the bottom up, and lower indices still name the same antenna. For {1,
        // 4, 2} the order is 4, 2, 1.
        for (int r = 0; r < rows.length; r++) {
            rowPointer = 0;
            for (int s = 0; s < rows.length; s++) {
                if ( rows[s] > rows[rowPointer]) {
                    rowPointer = s;
                }
            }
            // Negative indices are skipped.
            if (rows[rowPointer] >= 0) {
                // An int argument selects List.remove(int), which removes by position.
                sites.remove(rows[rowPointer]);
                this.rows = rowsWithout(rows[rowPointer]);
                fireTableRowsDeleted(rows[rowPointer], rows[rowPointer]);
                rows[rowPointer] = -1;
            }
        }
        // Rebuilding renumbers the displayed index column to 1..n. Any non-empty input returns
        // true.
        refreshRows();
        return true;
    }

    /**
     * Returns the site in the given row.
     * @param row the index of the site selected
     * @return the site at that row
     */
    public final AntennaCell getSite(int row) {
        return (AntennaCell) sites.get(row);
    }

    /**
     * Inserts copy/pasted-in sites rows to the model in the form of Antennas.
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
        String[] rowsAvailable = clipboardText.split("\n");
        AntennaCell site;
        double dVal;
        String sVal;

        for (String row: rowsAvailable) {
            String[] columns = row.split("\t");
            if (columns.length != panel.columnKeys.length) {
                continue;
            }
            try {
                site = new AntennaCell();
                // Columns 0 and 1 are not read. Any parse failure drops the whole line silently.
                // The antenna is added only after every field has parsed, so no half-filled
                // antenna enters the list.
                dVal = Double.parseDouble(columns[2]);
                site.rotation = dVal;
                sVal = columns[3];
                site.sectorLabel = sVal;
                sVal = columns[4];
                site.baseName = sVal;
                sVal = columns[5];
                site.variant = sVal;
                
                site.extras.put("pattern_brand", columns[6]);
                site.extras.put("pattern_model", columns[7]);
                
                dVal = Double.parseDouble(columns[8]);
                site.frequency = dVal;
                dVal = Double.parseDouble(columns[9]);
                site.position.setZ(dVal);
                dVal = Double.parseDouble(columns[10]);
                site.azimuth = dVal;
                dVal = Double.parseDouble(columns[11]);
                site.mechanicalTilt = dVal;
                dVal = Double.parseDouble(columns[12]);
                site.gain = dVal;
                dVal = Double.parseDouble(columns[13]);
                site.power = dVal;
                dVal = Double.parseDouble(columns[14]);
                site.electricalTilt = dVal;
                dVal = Double.parseDouble(columns[15]);
                site.gainOffset = dVal;
                dVal = Double.parseDouble(columns[16]);
                site.setWeight(dVal);
                dVal = Double.parseDouble(columns[17]);
                site.setLoad(dVal);
                dVal = Double.parseDouble(columns[18]);
                site.setUsage(dVal);
                dVal = Double.parseDouble(columns[19]);
                site.position.setX(dVal);
                dVal = Double.parseDouble(columns[20]);
                site.position.setY(dVal);
                // parseBoolean gives true only for "true", ignoring case. Anything else makes the
                // antenna inactive.
                boolean good = Boolean.parseBoolean(columns[21]);
                site.active = (boolean) good;
                sites.add(site);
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
