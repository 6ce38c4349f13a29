/*
 * Shows one site for editing, with text fields for its name, options and position above a table of
 * its sectors. setSite loads a site with listening switched off, so filling the fields neither
 * writes back nor marks the project modified. After that, each field's listener writes edits into
 * the site and sets projectPanel.modified. setSite replaces the table model each time, and the
 * popup menu and double-click handlers act on selected rows after mapping view rows to model rows.
 * A double-click on the antenna columns picks a file, splits its path into brand and name, and
 * fills make and model from the pattern cache.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Paths;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public final class SiteInfoPanel extends BasePanel {

    /**
     * Owns the modified flag that edits set; its fileName gives the project directory for
     * resolving antenna files, and its siteList backs hasSingleSelection.
     */
    final ProjectPanel projectPanel;
    /**
     * Created once in the constructor; setSite swaps only its model, and the view-to-model
     * conversions depend on its auto-created row sorter.
     */
    JTable siteTable;
    /**
     * Null until the first setSite; the field listeners and updateSiteCoordinates do nothing while
     * it is null.
     */
    Site site;

    /**
     * Package-visible so the per-field listeners can read their text through the panel.
     */
    final JTextField idField;
    final JTextField siteCodeField;
    final JTextField stateField;
    final JTextField realizedField;
    final JTextField operatorField;
    final JTextField addressField;
    final JTextField municipalityField;
    final JTextField provinceField;
    final JTextField protoInField;
    final JTextField dateProtoInField;
    final JTextField protoOutField;
    final JTextField dateProtoOutField;
    final JTextField dateActivationField;

    /**
     * Private: all three share one CoordinatesListener and, in this class, are read only by
     * updateSiteCoordinates and written only by loadSiteFields.
     */
    private final JTextField xField;
    private final JTextField yField;
    private final JTextField quoteField;

    final JTextArea note1Area;
    final JTextArea note2Area;

    /**
     * Translated COLUMN_NAMES, index for index; Copy writes this many cells per row.
     */
    final String[] columnHeaders;

    /**
     * COLUMN_NAMES, COLUMN_TYPES and COLUMN_EDITABLE are parallel arrays of 22 entries, so a
     * column added to one must go into all three at the same index.
     */
    static final String[] COLUMN_NAMES = {
            "ID", "SiteID", "Frequency", "Technologies",
            "AntennaBrand", "AntennaFilename", "AntennaInfoBrand", "AntennaInfoModel",
            "Height", "Quote", "Direction",
            "Power", "Gain",
            "TiltM", "TiltE",
            "att_power",
            "alpha",
            "Ftdc", "Fpr",
            "headerX", "headerY",
            "Active"
    };

    static final Class[] COLUMN_TYPES = {
            Integer.class, String.class, Double.class, String.class,
            String.class, String.class, String.class, String.class,
            Double.class, Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Double.class, Double.class,
            Boolean.class
    };

    /**
     * AntennaBrand and AntennaFilename (4 and 5) are marked false; onCellDoubleClick sets them
     * from a chosen file instead.
     */
    static final boolean[] COLUMN_EDITABLE = {
            false, false, true, true,
            false, false, true, true,
            true, true, true,
            true, true,
            true, true,
            true, true,
            true, true,
            true, true,
            true
    };

    /**
     * Switched off only inside setSite, so text set while a site loads is not treated as a user
     * edit.
     */
    public boolean listening = true;

    /**
     * Builds every field with its listener, lays out the field grid above the sector table and
     * wires the popup menu; no site is shown until setSite is called.
     */
    public SiteInfoPanel(Settings settings, ProjectPanel projectPanel) {
        super(settings);
        this.projectPanel = projectPanel;
        this.site = null;

        this.columnHeaders = new String[COLUMN_NAMES.length];
        for (int i = 0; i < columnHeaders.length; i++)
            columnHeaders[i] = settings.translate(COLUMN_NAMES[i]);

        // The listeners receive this before the remaining fields are assigned, and they read the
        // fields only when text changes, after construction.
        idField = new JTextField();
        idField.getDocument().addDocumentListener(new SiteIdListener(this, projectPanel));
        siteCodeField = new JTextField();
        siteCodeField.getDocument().addDocumentListener(new SiteCodeListener(this, projectPanel));
        stateField = new JTextField();
        stateField.getDocument().addDocumentListener(new StateSyncListener(this, projectPanel));
        realizedField = new JTextField();
        realizedField.getDocument().addDocumentListener(new RealizedSyncListener(this, projectPanel));
        operatorField = new JTextField();
        operatorField.getDocument().addDocumentListener(new OperatorSyncListener(this, projectPanel));
        note1Area = new JTextArea();
        note1Area.getDocument().addDocumentListener(new NoteSyncListener(this, projectPanel));
        note1Area.setLineWrap(true);
        note1Area.setWrapStyleWord(true);
        note2Area = new JTextArea();
        note2Area.getDocument().addDocumentListener(new Note2SyncListener(this, projectPanel));
        note2Area.setLineWrap(true);
        note2Area.setWrapStyleWord(true);
        addressField = new JTextField();
        addressField.getDocument().addDocumentListener(new AddressSyncListener(this, projectPanel));
        municipalityField = new JTextField();
        municipalityField.getDocument().addDocumentListener(new MunicipalityFieldListener(this, projectPanel));
        provinceField = new JTextField();
        provinceField.getDocument().addDocumentListener(new ProvinceListener(this, projectPanel));
        protoInField = new JTextField();
        protoInField.getDocument().addDocumentListener(new ProtoInListener(this, projectPanel));
        dateProtoInField = new JTextField();
        dateProtoInField.getDocument().addDocumentListener(new DateProtoInListener(this, projectPanel));
        protoOutField = new JTextField();
        protoOutField.getDocument().addDocumentListener(new ProtoOutListener(this, projectPanel));
        dateProtoOutField = new JTextField();
        dateProtoOutField.getDocument().addDocumentListener(new DateProtoOutListener(this, projectPanel));
        dateActivationField = new JTextField();
        dateActivationField.getDocument().addDocumentListener(new DateActivationListener(this, projectPanel));

        // One shared instance means a change in any of the three fields re-parses all three, so a
        // position is stored only once x, y and quote all parse.
        TextChangeListener coordinatesListener = new CoordinatesListener(this);
        xField = new JTextField();
        xField.getDocument().addDocumentListener(coordinatesListener);
        yField = new JTextField();
        yField.getDocument().addDocumentListener(coordinatesListener);
        quoteField = new JTextField();
        quoteField.getDocument().addDocumentListener(coordinatesListener);

        // The single SelectAllOnFocus instance goes on every field, and only when the
        // onTabSelectAll setting is on.
        if (settings.onTabSelectAll) {
            idField.addFocusListener(SelectAllOnFocus.INSTANCE);
            siteCodeField.addFocusListener(SelectAllOnFocus.INSTANCE);
            stateField.addFocusListener(SelectAllOnFocus.INSTANCE);
            realizedField.addFocusListener(SelectAllOnFocus.INSTANCE);
            operatorField.addFocusListener(SelectAllOnFocus.INSTANCE);
            note1Area.addFocusListener(SelectAllOnFocus.INSTANCE);
            note2Area.addFocusListener(SelectAllOnFocus.INSTANCE);
            addressField.addFocusListener(SelectAllOnFocus.INSTANCE);
            municipalityField.addFocusListener(SelectAllOnFocus.INSTANCE);
            provinceField.addFocusListener(SelectAllOnFocus.INSTANCE);
            protoInField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dateProtoInField.addFocusListener(SelectAllOnFocus.INSTANCE);
            protoOutField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dateProtoOutField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dateActivationField.addFocusListener(SelectAllOnFocus.INSTANCE);
            xField.addFocusListener(SelectAllOnFocus.INSTANCE);
            yField.addFocusListener(SelectAllOnFocus.INSTANCE);
            quoteField.addFocusListener(SelectAllOnFocus.INSTANCE);
        }
        // The user cannot type a site name here, so SiteIdListener reacts only to text set by
        // code.
        idField.setEditable(false);

        final JPanel coordinatesPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(settings.translate("X") + ":"), xField, new JLabel(settings.translate("Y") + ":"), yField,
                new JLabel(settings.translate("Quote") + ":"), quoteField,
        }, 185);

        final JPanel generalPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(settings.translate("Operator") + ":"), operatorField,
                new JLabel(settings.translate("SiteCode") + ":"), siteCodeField,
                new JLabel(settings.translate("ID") + ":"), idField,
        }, 185);

        final JPanel addressPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(settings.translate("Address") + ":"), addressField,
                new JLabel(settings.translate("Municipality") + ":"), municipalityField,
                new JLabel(settings.translate("Province") + ":"), provinceField,
        }, 185);

        final JPanel protocolPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(settings.translate("StatoPrat") + ":"), stateField,
                new JLabel(settings.translate("Realized") + ":"), realizedField,
                new JLabel(settings.translate("ProtoIN") + ":"), protoInField,
                new JLabel(settings.translate("DateProtoIN") + ":"), dateProtoInField,
                new JLabel(settings.translate("ProtoOUT") + ":"), protoOutField,
                new JLabel(settings.translate("DateProtoOUT") + ":"), dateProtoOutField,
                new JLabel(settings.translate("DateActivation") + ":"), dateActivationField,
        }, 185);

        final JPanel note1Panel = new JPanel();
        note1Panel.setLayout(new GridLayout(1, 1));
        note1Panel.setPreferredSize(new Dimension(0, 77));
        note1Panel.add(new JScrollPane(note1Area, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        note1Panel.setBorder(BorderFactory.createTitledBorder(settings.translate("Note1")));

        final JPanel note2Panel = new JPanel();
        note2Panel.setLayout(new GridLayout(1, 1));
        note2Panel.setPreferredSize(new Dimension(0, 77));
        note2Panel.add(new JScrollPane(note2Area, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        note2Panel.setBorder(BorderFactory.createTitledBorder(settings.translate("Note2")));

        generalPanel.setBorder(BorderFactory.createTitledBorder(settings.translate("General")));
        coordinatesPanel.setBorder(BorderFactory.createTitledBorder(settings.translate("Coordinates")));
        addressPanel.setBorder(BorderFactory.createTitledBorder(settings.translate("Address")));
        protocolPanel.setBorder(BorderFactory.createTitledBorder(settings.translate("Protocol")));

        // Zero rows means as many rows as needed over four columns; with showProtoPanel off, only
        // three cells are filled and the fourth column stays empty.
        JPanel grid = new JPanel();
        grid.setLayout(new GridLayout(0, 4));
        grid.add(SwingHelper.stackedPanel(new Component[]{generalPanel, addressPanel}));
        if (settings.showProtoPanel)
            grid.add(SwingHelper.stackedPanel(new Component[]{protocolPanel}));
        grid.add(SwingHelper.stackedPanel(new Component[]{note1Panel, note2Panel}));
        grid.add(SwingHelper.stackedPanel(new Component[]{coordinatesPanel}));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        // NORTH keeps the field grid at its preferred height instead of stretching it.
        topPanel.add(grid, BorderLayout.NORTH);

        // Starts with no site list; setSite installs a model built from the selected site's
        // sectors.
        siteTable = new SiteTable(this, new SiteTableModel(this, null, this));
        siteTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        siteTable.setRowSelectionAllowed(true);

        JPopupMenu menu = new JPopupMenu();

        // Both pattern items are enabled only when context.isValidFor accepts their key, and each
        // acts on every selected row.
        JMenuItem showPattern = new JMenuItem(context.translate("DisplayAntennaPattern"));
        showPattern.addActionListener(_e -> openAntennaPattern());
        menu.add(showPattern);
        showPattern.setEnabled(context.isValidFor("yemShowAntennaPattern"));

        JMenuItem showVolume = new JMenuItem(context.translate("DiplayRespectVolume"));
        showVolume.addActionListener(_e -> openRespectVolume());
        menu.add(showVolume);
        showVolume.setEnabled(context.isValidFor("yemShowRespectVolume"));

        menu.addSeparator();

        // The New action itself does not touch projectPanel.modified; Delete sets it only when
        // deleteSelectedRows reports a removal.
        JMenuItem newItem = new JMenuItem(context.translate("New"));
        newItem.addActionListener(_e -> addRow());
        menu.add(newItem);

        menu.addSeparator();

        JMenuItem deleteItem = new JMenuItem(context.translate("Delete"));
        deleteItem.addActionListener(_e -> {
            if (deleteSelectedRows()) {
                projectPanel.modified = true;
            }
        });
        menu.add(deleteItem);

        menu.addSeparator();

        JMenuItem sortItem = new JMenuItem(context.translate("Sort"));
        sortItem.addActionListener(_e -> {
            boolean modified = false;
            SiteTableModel model = (SiteTableModel) this.siteTable.getModel();
            // This reorders model.sites itself, unlike header clicks on the row sorter, which only
            // change the view. With one site or none, or no site list, nothing is sorted and the
            // project stays unmodified.
            if (model.sites != null && model.sites.size() > 1) {
                Collections.sort(model.sites);
                model.refreshRows();
                modified = true;
            }
            if (modified)
                projectPanel.modified = true;
        });
        menu.add(sortItem);

        menu.addSeparator();

        JMenuItem copyItem = new JMenuItem(context.translate("Copy"));
        // Each selected row becomes one line, with its cells joined by tabs in column order,
        // hidden SiteID included, and null written as empty. Two selected rows give
        // "r1c0\t…\tr1c21\nr2c0\t…\tr2c21".
        copyItem.addActionListener(_e -> {
            SiteTableModel model = (SiteTableModel) this.siteTable.getModel();
            String copied;
            if (model.panel.siteTable == null)
                copied = "";
            else {
                StringBuilder sb = new StringBuilder();
                // These are model rows, which is what model.rows is indexed by.
                int[] selection = model.panel.selectedModelRows();
                if (selection != null) {
                    for (int i = 0; i < selection.length; ++i) {
                        if (i > 0)
                            sb.append("\n");
                        final int row = selection[i];
                        for (int c = 0; c < model.panel.columnHeaders.length; c++) {
                            sb.append(model.rows[row][c] != null ? model.rows[row][c] : "");
                            if (c != model.panel.columnHeaders.length - 1)
                                sb.append("\t");
                        }
                    }
                }
                copied = sb.toString();
            }
            AppUtils.copyToClipboard(copied);
        });
        menu.add(copyItem);

        JMenuItem pasteItem = new JMenuItem(context.translate("Paste"));
        // importRows receives the clipboard text, and the project is marked modified only when it
        // reports a change.
        pasteItem.addActionListener(_e -> {
            boolean modified = false;
            final SiteTableModel model = (SiteTableModel) this.siteTable.getModel();
            if (model.importRows(AppUtils.getClipboardText()))
                modified = true;
            if (modified)
                projectPanel.modified = true;
        });
        menu.add(pasteItem);

        siteTable.addMouseListener(new PopupMenuMouseAdapter(menu));

        this.siteTable.setFillsViewportHeight(true);
        // Header clicks then sort only the view, so row indices go through convertRowIndexToModel
        // before they reach the model. JTable creates a new sorter whenever setSite swaps the
        // model, so a sort order does not carry over to the next site.
        this.siteTable.setAutoCreateRowSorter(true);

        siteTable.addMouseListener(new RowDoubleClickListener(this));

        // The table sits above and the field grid below; a resize weight of 1.0 gives all extra
        // height to the table.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(this.siteTable), topPanel);
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(1.0);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Same action as showSelectedPatterns.
     */
    private void openAntennaPattern() {
        showSelectedPatterns();
    }

    /**
     * Opens one volume view per selected row and hands each sector over with the project
     * directory; with nothing selected, nothing opens.
     */
    private void openRespectVolume() {
        int[] selectedRows = selectedModelRows();
        String projectDir = AppUtils.parentDirectory(projectPanel.fileName);
        for (int row : selectedRows) {
            // getCell takes a model row, which selectedModelRows supplies.
            AntennaCell sector = ((SiteTableModel)this.siteTable.getModel()).getCell(row);
            VolumePanel.open(context, sector, projectDir);
        }
    }

    /**
     * Only columns 4 and 5 (AntennaBrand, AntennaFilename) pick a file. A row or column of -1,
     * from a click outside any cell, falls through the column check only when the column is -1.
     * The row is a view row, mapped to the model row before it is used.
     */
    void onCellDoubleClick(int row, int column) {
        if (column != 4 && column != 5) return;
        // A null or empty result means the chooser closed without a file, and the row is left as
        // it was.
        String fileName = FileDialogs.openAntennaFile(this, Cli.instance, context);

        if (fileName == null || fileName.isEmpty())
            return;

        final SiteTableModel model = (SiteTableModel) this.siteTable.getModel();
        if (model == null)
            return;
        row = this.siteTable.convertRowIndexToModel(row);

        String brand = "";
        String antennaName = fileName;
        // Only files under the antennas folder are split. With '/' as separator,
        // "Brand/Model/a.msi" gives brand "Brand" and name "Model/a.msi". "Brand/a.msi" gives
        // "Brand" and "a.msi". "a.msi" keeps an empty brand. Files elsewhere keep the full path
        // and an empty brand.
        // The chooser gives an absolute path, so the folder setting, which may be relative, is
        // compared in the same form.
        String folder = Paths.get(context.antennasFolder).toAbsolutePath().normalize() + AppUtils.fileSeparator;
        if (fileName.startsWith(folder)) {
            // from here on the file is referred to relative to the antennas folder
            fileName = fileName.substring(folder.length());
            antennaName = fileName;
            int lastSeparator = antennaName.lastIndexOf(AppUtils.fileSeparator);
            if (lastSeparator < 0)
                brand = "";
            else {
                // The search runs over the text before the last separator, so it finds the
                // separator before that one. With more folders, "A/B/C/a.msi" gives brand "A/B"
                // and name "C/a.msi": the brand is everything before the second-to-last separator.
                int previousSeparator = antennaName.substring(0, lastSeparator - 1).lastIndexOf(AppUtils.fileSeparator);
                if (previousSeparator < 0) {
                    brand = antennaName.substring(0, lastSeparator);
                    antennaName = antennaName.substring(lastSeparator + 1);
                } else {
                    brand = antennaName.substring(0, previousSeparator);
                    antennaName = antennaName.substring(previousSeparator + 1);
                }
            }
        }

        // Brand and name are written before the pattern lookup below, which reads the row back
        // through getCell.
        model.setValueAt(brand, row, 4);
        model.setValueAt(antennaName, row, 5);

        // The pattern is looked up by the cell's resolved file, as its other users look it up.
        // MAKE and NAME overwrite columns 6 and 7 only when non-empty, so empty metadata keeps the
        // current values.
        final AntennaModel pattern = PatternCache.getInstance().getPattern(context,
                model.getCell(row).resolveFile(context, AppUtils.parentDirectory(projectPanel.fileName)));
        final String make = pattern.getMetadata().getString("MAKE");
        final String modelName = pattern.getMetadata().getString("NAME");
        if (!make.isEmpty())
            model.setValueAt(make, row, 6);
        if (!modelName.isEmpty())
            model.setValueAt(modelName, row, 7);

        model.refreshRows();
    }

    /**
     * Stores x, y and quote as the site's position. Nothing is stored while loading, with no
     * site, or when any field fails to parse. For example, a lone "-" typed mid-edit leaves the
     * position unchanged.
     */
    void updateSiteCoordinates() {
        if (!listening)
            return;
        if (site == null)
            return;
        try {
            double x = Double.parseDouble(xField.getText());
            double y = Double.parseDouble(yField.getText());
            double quote = Double.parseDouble(quoteField.getText());
            Point3d position = new Point3d(x, y, quote);
            Point3d current = site.getPosition();
            if (!current.equals(position)) {
                site.setPosition(position);
                this.projectPanel.modified = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * setSite calls this while listening is off, so each setText below reaches the field listeners
     * without writing back to the site.
     */
    private void loadSiteFields() {
        if (site == null)
            return;
        idField.setText(site.getName());
        KeyValueMap options = site.getOptions();
        siteCodeField.setText(options.get("codice_sito"));
        stateField.setText(options.get("stateText"));
        realizedField.setText(options.get("realizzato"));
        operatorField.setText(options.get("operator"));
        note1Area.setText(options.get("note"));
        note2Area.setText(options.get("note2"));
        addressField.setText(options.get("address"));
        municipalityField.setText(options.get("municipality"));
        provinceField.setText(options.get("province"));
        protoInField.setText(options.get("proto_in"));
        dateProtoInField.setText(options.get("date_proto_in"));
        protoOutField.setText(options.get("proto_out"));
        dateProtoOutField.setText(options.get("date_proto_out"));
        dateActivationField.setText(options.get("date_activation"));
        // x and y use the horizontal formatter and the quote uses the vertical one. Any rounding
        // in that text is not stored back, because listening is off.
        Point3d position = site.getPosition();
        // Without a position, the coordinate fields are left as they were.
        if (position != null) {
            xField.setText(context.formatHorr(position.getX()));
            yField.setText(context.formatHorr(position.getY()));
            quoteField.setText(context.formatVert(position.getZ()));
        }
    }

    //region Public Class API

    /** True when exactly one site is selected in the project's site list. */
    public final boolean hasSingleSelection() {
        return projectPanel.siteList.getSelectedIndices().length == 1;
    }

    /**
     * Answers from whichever model setSite last installed; before the first setSite, that is the
     * constructor's model built with no site list.
     */
    public final boolean hasCells() {
        SiteTableModel model = (SiteTableModel) this.siteTable.getModel();
        return model.hasSites();
    }

    /**
     * selectedSite must not be null, since its sectors are read. The site is assigned before
     * loadSiteFields reads it, and listening comes back on only after the fields and model are in
     * place.
     */
    public final void setSite(Site selectedSite) {
        listening = false;
        site = selectedSite;
        loadSiteFields();
        // Setting a new model also recreates the table's columns and row sorter, so widths are
        // fitted and column 1 hidden again each time.
        siteTable.setModel(new SiteTableModel(this, selectedSite.getSectors(), this));
        for (int i = 0; i < siteTable.getColumnCount(); i++)
            SwingHelper.fitColumnWidth(siteTable, i, 1);

        // Column 1 (SiteID) is hidden by pinning its minimum, maximum and current width to 0; it
        // stays in the model, so Copy still includes it.
        siteTable.getColumnModel().getColumn(1).setMinWidth(0);
        siteTable.getColumnModel().getColumn(1).setMaxWidth(0);
        siteTable.getColumnModel().getColumn(1).setWidth(0);
        listening = true;
    }

    @Override
    public final PanelType getPanelType() {
        return PanelType.ProjectTable;
    }

    public final void showSelectedPatterns()
    {
        // One dialog opens per selected row, in selection order.
        int[] selectedRows = selectedModelRows();
        PatternCache patternCache = PatternCache.getInstance();
        String projectDir = AppUtils.parentDirectory(projectPanel.fileName);
        for (int row : selectedRows) {
            AntennaCell sector = ((SiteTableModel)this.siteTable.getModel()).getCell(row);
            String fileName = sector.resolveFile(context, projectDir);
            // The suffix affects only the name passed to the dialog; the pattern is looked up with
            // the unmodified resolved path. "sec1" is shown as "sec1.msi", while "A.ANT" is kept,
            // because the test ignores case.
            if (!fileName.toLowerCase().endsWith(".msi") && !fileName.toLowerCase().endsWith(".ant"))
                fileName += ".msi";
            AntennaModel pattern = patternCache.getPattern(context, sector.resolveFile(context, projectDir));
            AntennaDialog.show(context, pattern, fileName);
        }
    }

    public final void addRow() {
        final SiteTableModel siteModel = (SiteTableModel) siteTable.getModel();
        siteModel.addCell();
    }

    /**
     * Returns the result of removeRows so the caller decides whether to set the modified flag;
     * rows are mapped to model rows first.
     */
    public final boolean deleteSelectedRows() {
        final SiteTableModel siteModel = (SiteTableModel) siteTable.getModel();
        return siteModel.removeRows(selectedModelRows());
    }

    /** The selected rows as model rows: a click on a column header sorts only the view. */
    private int[] selectedModelRows() {
        int[] rows = siteTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
            rows[i] = siteTable.convertRowIndexToModel(rows[i]);
        return rows;
    }

    //endregion
}
