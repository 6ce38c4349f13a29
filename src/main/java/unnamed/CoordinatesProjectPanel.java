/*
 * Builds a small window where the user enters X, Y and Z coordinates, picks whether to import
 * cartography and cadastre data, and then creates a project in a chosen output folder. The two
 * static openers build the window; openFromProject also links a ProjectPanel and pre-fills the
 * fields from its first site. The create button parses the fields and calls exportProject, which
 * writes CSV and spreadsheet files, runs the cartography queries with coordinate placeholders
 * filled in, and shows their output in a log window. exportLayer runs one named query and copies
 * its cells into that log.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.FileNotFoundException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class CoordinatesProjectPanel extends BasePanel {
    private final JTextField xField, yField, zField;
    private final JCheckBox importCartographyCheck, importCadastreCheck;
    private final JButton createButton;
    private final JFrame frame;
    private ProjectPanel projectPanel = null;

    /**
     * Opens the window with empty coordinate fields and no linked project panel, so pressing
     * create writes only the position file and the cartography output.
     */
    public static void openFromCoords(final Settings context) {
        final JFrame frame = new JFrame(context.translate("TitleCreatePrjFromCoords"));
        frame.add(new CoordinatesProjectPanel(context, frame));
        frame.pack();
        AppUtils.centerFrame(frame);
        frame.setVisible(true);
    }

    public static void openFromProject(final Settings context, final ProjectPanel projectPanel) {
        final JFrame frame = new JFrame(context.translate("TitleCreatePrjFromPRJ"));
        final CoordinatesProjectPanel result = new CoordinatesProjectPanel(context, frame);
        // projectPanel is stored even when null. exportProject checks it before writing the project
        // tables and before opening the cadastre editor.
        result.projectPanel = projectPanel;
        // Pre-filling needs a project with at least one site; otherwise the fields start empty but
        // the panel is still linked. X and Y use the horizontal format and Z the vertical one, the
        // same formats exportProject writes back out.
        if (projectPanel != null) {
            final Site firstSite = projectPanel.project.first();
            if (firstSite != null) {
                final Point3d position = projectPanel.project.first().getPosition();
                final double x = position.getX();
                final double y = position.getY();
                final double z = position.getZ();
                result.xField.setText(result.context.formatHorr(x));
                result.yField.setText(result.context.formatHorr(y));
                result.zField.setText(result.context.formatVert(z));
            }
        }
        frame.add(result);
        frame.pack();
        AppUtils.centerFrame(frame);
        SwingHelper.setFrameIcon(frame);
        frame.setVisible(true);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.QGIS;
    }

    private CoordinatesProjectPanel(final Settings context, final JFrame frame) {
        super(context);

        this.frame = frame;

        xField = new JTextField();
        yField = new JTextField();
        zField = new JTextField();
        // When the setting is on, tabbing into a coordinate field selects its whole text, so
        // typing replaces the old value.
        if (context.onTabSelectAll) {
            xField.addFocusListener(SelectAllOnFocus.INSTANCE);
            yField.addFocusListener(SelectAllOnFocus.INSTANCE);
            zField.addFocusListener(SelectAllOnFocus.INSTANCE);
        }
        importCartographyCheck = new JCheckBox("Importa Cartografia", true);
        importCadastreCheck = new JCheckBox("Importa Catasto", false);
        createButton = new JButton("Crea Progetto");

        // The window closes only when exportProject returns true, which happens once an output
        // folder has been chosen. Cancelling the folder dialog keeps the window open with its
        // values.
        createButton.addActionListener(event -> {
            try {
                try {
                    if (exportProject(Double.parseDouble(xField.getText()),
                                      Double.parseDouble(yField.getText()),
                                      Double.parseDouble(zField.getText()),
                                      importCartographyCheck.isSelected(),
                                      importCadastreCheck.isSelected())) {
                        CoordinatesProjectPanel.this.frame.dispose();
                    }
                } catch (NumberFormatException exception) {
                    AppUtils.showMessage(CoordinatesProjectPanel.this, CoordinatesProjectPanel.this.context.translate("CheckParameters"),
                                         CoordinatesProjectPanel.this.context.translate("ERROR"));
                } catch (Exception e) {
                    AppUtils.showMessage(CoordinatesProjectPanel.this, CoordinatesProjectPanel.this.context.translate("ErrorCreatingQGisPrj") + ":\n" + e.getMessage(),
                                         CoordinatesProjectPanel.this.context.translate("ERROR"));
                }
            } catch (Exception exception) {
                AppUtils.showMessage(frame, context.translate("WTF2") + ":\n" + exception.getMessage(), context.translate("ERROR"));
            }
        });

        // Two-column grid: three label and field rows, then both checkboxes side by side on a
        // fourth row.
        JPanel topPnl = new JPanel();
        topPnl.setLayout(new GridLayout(0, 2));
        topPnl.add(new JLabel(" X"));
        topPnl.add(xField);
        topPnl.add(new JLabel(" Y"));
        topPnl.add(yField);
        topPnl.add(new JLabel(" Z"));
        topPnl.add(zField);
        topPnl.add(importCartographyCheck);
        topPnl.add(importCadastreCheck);

        setLayout(new BorderLayout());
        add(topPnl, BorderLayout.NORTH);
        add(createButton, BorderLayout.SOUTH);
    }

    /**
     * Returns false only when no folder is chosen. Failures in the cartography or cadastre steps
     * are reported in dialogs and still return true, so the caller closes the window. Exceptions
     * from the file writers that run before those steps propagate to the caller.
     */
    private boolean exportProject(final double x, final double y, final double z, final boolean importCartography, final boolean importCadastre)
            throws FileNotFoundException {
        final String saveFolder = AppUtils.chooseSaveDirectory(
                context.translate("SelectOutFolder"), (Component) null);

        if (saveFolder.isEmpty()) {
            return false;
        }

        final String xStr = context.formatHorr(x);
        final String yStr = context.formatHorr(y);
        final String zStr = context.formatVert(z);
        final String radiusStr = context.mapRadius;

        // File names are appended directly to the folder string with no separator between them, so
        // the folder must already end in one.
        AppUtils.writeCsv(xStr, yStr, zStr, saveFolder + "posizione_antenna.csv");
        // The project tables and the selected neighbouring sites are written only when a project
        // panel with a project is linked.
        if (projectPanel != null && projectPanel.project != null) {
            Cli.exportProject(context, projectPanel.project, saveFolder + "tabella_radioelettrica.csv");
            Cli.exportProject(context, projectPanel.project, saveFolder + "tabella_radioelettrica.xlsx");
            final Site[] selectedSites = projectPanel.getSelectedSites(false);
            Cli.writeCsv(context, saveFolder + "posizioni_altre_antenne.csv", selectedSites, context.savePrjOnDBExport);
            Cli.writeResults(context, saveFolder + "tabella_preesistenti.xlsx", selectedSites, context.savePrjOnDBExport);
        }
        // The measure date is wrapped in single quotes so it can be substituted into a query as a
        // string literal.
        final String dateStr = "'" + context.measureDate + "'";

        {
            String gdalPath = context.gdalPath;
            // The GDAL path gets a trailing separator so that query text can append an executable
            // name right after $gdal.
            if (!gdalPath.endsWith(AppUtils.fileSeparator)) {
                gdalPath += AppUtils.fileSeparator;
            }
            // Placeholders substituted into the cartography queries
            final String[][] replacements = {
                    {"\\$x", xStr},
                    {"\\$y", yStr},
                    {"\\$z", zStr},
                    {"\\$r", radiusStr},
                    {"\\$path", saveFolder.replace("\\", "\\\\")},
                    {"\\$gdal", gdalPath.replace("\\", "\\\\")},
                    {"\\$date", dateStr}
            };

            final String exportLogTitle = context.translate("TitleExportLog");
            // The log window opens before any query runs, so the output of each layer shows up as
            // it is appended.
            final JFrame exportLogFrame = new JFrame(exportLogTitle);
            final DebugPanel logPanel = new DebugPanel(context, exportLogFrame);
            exportLogFrame.add(logPanel);
            exportLogFrame.setPreferredSize(new Dimension(800, 400));
            exportLogFrame.pack();
            AppUtils.centerFrame(exportLogFrame);
            exportLogFrame.setVisible(true);

            if (importCartography) {
                try {
                    // A false result only triggers a warning dialog; the export goes on anyway.
                    if (!Grid.deleteDataFiles(saveFolder)) {
                        AppUtils.showMessage(this, context.translate("WarningEtrs89"), context.translate("Warning"));
                    }
                    Query dsCartography = context.dsCartography;
                    logPanel.append(context.translate("ExportingCartography") + ":\n");
                    // Layers run in this fixed order, with dtm before dtm_convert. An exception in
                    // one layer skips every layer after it and goes to the catch below.
                    exportLayer(context, logPanel, dsCartography, replacements, "lines");
                    exportLayer(context, logPanel, dsCartography, replacements, "points");
                    exportLayer(context, logPanel, dsCartography, replacements, "gronde");
                    exportLayer(context, logPanel, dsCartography, replacements, "text");
                    exportLayer(context, logPanel, dsCartography, replacements, "dtm");
                    exportLayer(context, logPanel, dsCartography, replacements, "dtm_convert");
                    exportLayer(context, logPanel, dsCartography, replacements, "buildings");
                    exportLayer(context, logPanel, dsCartography, replacements, "catasto");
                    logPanel.append(context.translate("CartographyExported") + "\n");
                } catch (Exception exception) {
                    logPanel.append(context.translate("ErrorExecutingQuery") + "\n" + exception.toString());
                    AppUtils.showMessage(context.translate("ErrorExecutingQuery") + "\n" + exception.toString(),
                                       context.translate("Error") + " (datasource)");
                }
            }

            try {
                // Cadastre import needs a project panel. Without one, the checkbox has no effect.
                if (importCadastre && projectPanel != null) {
                    projectPanel.openEditorFor(saveFolder);
                }
            } catch (Exception exception) {
                AppUtils.showMessage(context.translate("ErrorExecutingQuery") + "\n" + exception.toString(),
                                   context.translate("ERROR") + " (datasource)");
            }
        }
        return true;
    }

    /**
     * Logs the query name, runs the named query with the placeholder table, then writes every
     * returned cell on its own line. count counts cells, not rows; a blank separator line follows
     * only if at least one cell came back. For example, 2 rows of 3 cells give 6 lines plus one
     * blank line.
     */
    private static void exportLayer(final Settings context, final DebugPanel debug, final Query dsCartography, final String[][] replacements, final String queryName) {
        debug.append(context.translate("Executing") + " \"" + queryName + "\"...\n");
        final String[][] queryResults = dsCartography.query(queryName, replacements);
        int count = 0;
        for (String[] row : queryResults) {
            for (String item : row) {
                count++;
                debug.append(item + "\n");
            }
        }
        if (count > 0) {
            debug.append("\n");
        }
    }
}
