/*
 * Provides a search panel that queries sites by municipality, date range, site state and protocol
 * direction, shows the results in a sortable table, and copies or exports the rows. The query
 * button turns the combo labels into the codes SiteQuery.querySites expects and swaps in a new
 * ResultTableModel. The copy and export buttons both read rows through getSelectedRowsData, which
 * takes the selected rows, or every row when nothing is selected, and puts the fixed column names
 * first. exportTable writes either the raw rows or rows rebuilt by Site.buildExportRows.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

public final class QueryPanel extends BasePanel {
    private final JTextField municipalityField;
    private final JSpinner dateFromSpinner;
    private final JSpinner dateToSpinner;
    private final JComboBox siteStateCombo;
    private final JComboBox protocolCombo;
    private final JScrollPane scrollPane;
    private final JTable table;
    /**
     * Header used for the empty table and as the first row of every copy or export, whatever
     * header the query returned.
     */
    public static final String[] columnNames = {
            "ID", "Codice", "Gestore", "Provincia",
            "Comune", "Indirizzo", "Stato Parere",
            "Protocollo Ingresso", "Protocollo Uscita", "Relazione",
            "Opeartore", "Realizzato", "Note",
            "ProtoOutOriginale"
    };

    public QueryPanel(final Settings context) {
        super(context);
        final DataSource dataSource = this.context.dsBtsRead;
        // dataSource.description is the connection string, passed as the first argument of
        // SiteQuery.querySites.
        final String connectionString = dataSource.description;

        municipalityField = new JTextField();

        // From date: day set to the first of the current month, then moved back one month, giving
        // the first day of the previous month. For example, on 15 March it becomes 1 February,
        // keeping the current time of day.
        Calendar fromCal = Calendar.getInstance();
        fromCal.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        fromCal.add(Calendar.MONTH, -1);
        dateFromSpinner = QueryPanel.createDateSpinner(fromCal.getTime());

        // To date: the first of the current month minus one day, giving the last day of the
        // previous month. On 15 March that is 28 or 29 February.
        Calendar toCal = Calendar.getInstance();
        toCal.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        toCal.add(Calendar.DAY_OF_MONTH, -1);
        dateToSpinner = QueryPanel.createDateSpinner(toCal.getTime());

        siteStateCombo = new JComboBox(new String[]{
                context.translate("All"),
                context.translate("PanelFatturazioneAllExit"),
                context.translate("PanelFatturazioneArchived"),
                context.translate("PanelFatturazioneAgainst"),
                context.translate("PanelFatturazioneOk"),
                context.translate("PanelFatturazioneWip"),
                context.translate("PanelFatturazioneSuspended")
        });

        protocolCombo = new JComboBox(new String[]{context.translate("Exit"), context.translate("Enter")});

        final JButton queryButton = new JButton(context.translate("Query"));
        queryButton.addActionListener(event -> {
            final String municipality = QueryPanel.this.municipalityField.getText();
            final Date dateFrom = (Date) QueryPanel.this.dateFromSpinner.getValue();
            final Date dateTo = (Date) QueryPanel.this.dateToSpinner.getValue();
            final String siteStateString = (String) QueryPanel.this.siteStateCombo.getSelectedItem();
            // "All" maps to an empty code and the "all exit" entry to "FC". Any other state uses
            // the first character of its translated label, so those codes depend on the
            // translations.
            final String siteState;
            if (siteStateString.equals(QueryPanel.this.context.translate("PanelFatturazioneAllExit"))) {
                siteState = "FC";
            } else if (siteStateString.equals(QueryPanel.this.context.translate("All"))) {
                siteState = "";
            } else {
                siteState = siteStateString.substring(0, 1);
            }
            final String protocolString = (String) QueryPanel.this.protocolCombo.getSelectedItem();
            final String protocol;
            if (protocolString.equals(QueryPanel.this.context.translate("Enter"))) {
                protocol = "in";
            } else if (protocolString.equals(QueryPanel.this.context.translate("Exit"))) {
                protocol = "out";
            } else {
                protocol = "all";
            }
            final String[][] results = SiteQuery.querySites(connectionString, municipality, dateFrom, dateTo, siteState, protocol);
            // A null or empty result resets the table to the empty model, because the other
            // ResultTableModel constructor reads results[0].
            if (results == null || results.length == 0) {
                QueryPanel.this.table.setModel(new ResultTableModel());
            } else {
                QueryPanel.this.table.setModel(new ResultTableModel(results));
            }
            // Sizes the table at 100 pixels per column and two extra rows of height; the scroll
            // pane adds one more row. For example, 14 columns, 10 rows and a row height of 16 give
            // a 1400×192 table in a 1400×208 pane. Column widths are then fitted to their content.
            final Dimension size = new Dimension(QueryPanel.this.table.getColumnCount() * 100, (QueryPanel.this.table.getRowCount() + 2) * QueryPanel.this.table.getRowHeight());
            QueryPanel.this.table.setPreferredSize(size);
            QueryPanel.this.scrollPane.setPreferredSize(new Dimension(size.width, size.height + QueryPanel.this.table.getRowHeight()));
            QueryPanel.this.revalidate();
            for (int column = 0; column < QueryPanel.this.table.getColumnCount(); column++) {
                SwingHelper.fitColumnWidth(QueryPanel.this.table, column, 5);
            }
        });

        table = new JTable(new ResultTableModel());
        table.setAutoCreateRowSorter(true);
        final JPanel wrapPnl = new JPanel();
        wrapPnl.setLayout(new BorderLayout());
        final JPanel topPnl = new JPanel();
        topPnl.setLayout(new GridLayout(0, 2));
        topPnl.add(new JLabel(" " + context.translate("Municipality") + ":"));
        topPnl.add(municipalityField);
        topPnl.add(new JLabel(" " + context.translate("DateFrom") + ":"));
        topPnl.add(dateFromSpinner);
        topPnl.add(new JLabel(" " + context.translate("DateTo") + ":"));
        topPnl.add(dateToSpinner);
        topPnl.add(new JLabel(" " + context.translate("SiteState") + ":"));
        topPnl.add(siteStateCombo);
        topPnl.add(new JLabel(" " + context.translate("Protocol") + ":"));
        topPnl.add(protocolCombo);
        wrapPnl.add(topPnl, BorderLayout.NORTH);
        wrapPnl.add(queryButton, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(wrapPnl, BorderLayout.NORTH);
        scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        final JPanel buttonPnl = new JPanel();
        buttonPnl.setLayout(new GridLayout(0, 4));
        final JButton copySelection = new JButton(context.translate("Copy"));
        // Builds tab-separated text with one line per row, starting with the header line, in a
        // form that pastes into spreadsheet cells.
        copySelection.addActionListener(event -> {
            final String[][] selectedRowsData = QueryPanel.this.getSelectedRowsData();
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < selectedRowsData.length; ++i) {
                if (i > 0) {
                    text.append("\n");
                }
                for (int j = 0; j < selectedRowsData[i].length; ++j) {
                    if (j > 0) {
                        text.append("\t");
                    }
                    text.append(selectedRowsData[i][j]);
                }
            }
            AppUtils.copyToClipboard(text.toString());
        });
        final JButton selectAllOrNone = new JButton(context.translate("SelectAllOrNone"));
        // Toggles the selection: selects every row when none is selected, otherwise clears it.
        selectAllOrNone.addActionListener(event -> {
            final int[] selected = QueryPanel.this.table.getSelectedRows();
            if (selected == null || selected.length == 0) {
                QueryPanel.this.table.selectAll();
            } else {
                QueryPanel.this.table.getSelectionModel().clearSelection();
            }
        });
        final JButton exportButton = new JButton(context.translate("ExportTable"));
        exportButton.addActionListener(event -> QueryPanel.this.exportTable(false));
        final JButton exportFatturazioneButton = new JButton(context.translate("ExportFatturazione"));
        exportFatturazioneButton.addActionListener(event -> QueryPanel.this.exportTable(true));
        buttonPnl.add(copySelection);
        buttonPnl.add(selectAllOrNone);
        buttonPnl.add(exportButton);
        buttonPnl.add(exportFatturazioneButton);
        add(buttonPnl, BorderLayout.SOUTH);
    }

    /**
     * Row indices come from the table view, and JTable.getValueAt takes view indices, so rows
     * follow the current sort order. Exactly columnNames.length columns are read from each row and
     * cast to String.
     */
    private String[][] getSelectedRowsData() {
        int[] rows = table.getSelectedRows();
        if (rows == null || rows.length == 0) {
            rows = new int[table.getRowCount()];
            for (int i = 0; i < rows.length; ++i) {
                rows[i] = i;
            }
        }
        final List<String[]> results = new ArrayList<String[]>();
        results.add(QueryPanel.columnNames);
        for (final int row : rows) {
            final String[] resultRow = new String[QueryPanel.columnNames.length];
            for (int j = 0; j < QueryPanel.columnNames.length; ++j) {
                resultRow[j] = (String) table.getValueAt(row, j);
            }
            results.add(resultRow);
        }
        return results.toArray(new String[results.size()][]);
    }

    private void exportTable(final boolean exportFatturazione) {
        final String[][] data = getSelectedRowsData();
        final String fileName = AppUtils.chooseSaveFile(
                context.translate("PanelFatturazioneSelectTableFile"), null, context.translate("Table"),
                new String[]{"xlsx", "csv"});
        if (fileName.isEmpty()) {
            return;
        }
        String actualFileName = fileName;
        // A name with no extension gets ".xlsx". For example, "report" becomes "report.xlsx",
        // while "report.csv" keeps its name, and Site.exporterFor then picks the writer from that
        // name.
        if (AppUtils.getFileExtension(actualFileName).isEmpty()) {
            actualFileName += ".xlsx";
        }
        // The billing export passes the same rows, header included, through Site.buildExportRows
        // before writing them; the plain export writes them as they are.
        if (exportFatturazione) {
            if (!AppUtils.confirmOverwrite(actualFileName)) {
                final SpreadsheetWriter exporter = Site.exporterFor(actualFileName);
                exporter.exportTable(context, actualFileName, Site.buildExportRows(data));
            }
        } else if (!AppUtils.confirmOverwrite(actualFileName)) {
            final SpreadsheetWriter exporter = Site.exporterFor(actualFileName);
            exporter.exportTable(context, actualFileName, data);
        }
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.Query;
    }

    /**
     * Dates show as day/month/year without leading zeros. The spinner model has no bounds.
     */
    private static JSpinner createDateSpinner(final Date initialDate) {
        final JSpinner result = new JSpinner(new SpinnerDateModel());
        result.setEditor(new JSpinner.DateEditor(result, "d/M/y"));
        result.setValue(initialDate);
        return result;
    }
}
