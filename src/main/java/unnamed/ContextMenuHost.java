/*
 * Builds a Swing dialog that collects the settings for an electric-field calculation over a
 * selection of sites, then starts one of three runs. The tab index picks the run: index 0 is a
 * horizontal grid around a center, index 1 is a set of points read from a measure file, and index
 * 2 is a set of vertical sections. Vertical sections are built either between two points or as a
 * fan of directions around a center. The static show methods check the selection, snap the
 * starting center to the configured grid and open the frame. The constructor creates every field
 * with its default and wires the OK handler. That handler expands "$" placeholders in some fields,
 * parses and validates the inputs, builds an exporter and a parameter object, and passes them to
 * CalcTask. CalcPreset objects move both ways: loadPreset writes a preset into the fields, and
 * capturePreset reads the fields back. The static lastPreset is shared by every dialog opened in
 * the same JVM.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The only instances come from createDialog, because the constructor is private. The type of run
 * is never stored; it is read from the selected tab each time OK is pressed or a preset is
 * captured.
 */
public final class ContextMenuHost extends BasePanel {

    /**
     * Each string names a column layout for the measure file. Its position in the array is the
     * combo index, and both the item listener and matchFieldPreset map that position to the same
     * 1-based column numbers. For example, index 3, "id;X;Y;Z[terreno];h", gives id 1, X 2, Y 3, Z
     * 4 and h 5. Reordering this array means changing both of those places to match.
     */
    private static String[] fieldPresets = new String[]{
        "X;Y;Z[slm]",
        "X;Y;Z[slm];h",
        "id;X;Y;Z[slm]",
        "id;X;Y;Z[terreno];h",
        "X;Y;Z[slm];CampoMisurato",
        "X;Y;Z[terreno];h;CampoMisurato",
        "id;X;Y;Z[slm];CampoMisurato",
        "id;X;Y;Z[terreno];h;CampoMisurato"
    };

    /**
     * The selected index decides which run OK starts and which CalcType capturePreset records: 0
     * is the grid, 1 is measures and 2 is vertical. Tabs are added only when the matching command
     * is allowed, so the count of tabs depends on the settings.
     */
    private JTabbedPane tabs;
    /**
     * The frame is disposed once a run has been handed to CalcTask, or when Cancel is pressed.
     * showView also uses it to revalidate after swapping the vertical panels.
     */
    private final JFrame frame;

    /**
     * This is the set of sites every run is computed on. It is also the source of the values that
     * expandPlaceholders puts in place of "$min…", "$max…", "$first…" and "$agerage…".
     */
    private final Project selection;
    private final String projectFolder;

    /**
     * This may be null. The dialog reads it only to fill the "$selected…" placeholders, and it is
     * only set through showCalculatorWithPair and showMeasureCalculator.
     */
    private final Project referenceSelection;
    /**
     * After the constructor this always ends with AppUtils.fileSeparator. It is the default output
     * directory, the text that "$prjpath" expands to, and the prefix that capturePreset collapses
     * back into "$prjpath".
     */
    private String projectPath = "";

    private JTextField xField;
    private JTextField yField;
    private JTextField zField;

    /**
     * Grid-tab inputs: search radius, radial step and the height range with its step. They are
     * parsed only on OK, so invalid text is found there and never while typing. kCoordField is
     * shared by all three runs.
     */
    private JTextField radiusField;
    private JTextField kCoordField;
    private JTextField drField;
    private JTextField minHeightField;
    private JTextField maxHeightField;
    private JTextField heightStepField;
    /**
     * An empty or non-numeric value becomes 0.0 through parseMinContrib. loadPreset shows a
     * negative stored value as an empty field.
     */
    private final JTextField minContribField;

    private final JCheckBox summaryCheck;
    private final JTextField hCritField;
    private final JCheckBox gainCheck;

    /**
     * The directory, base name and extension are read by buildExporter. The directory also serves
     * as the base when loadPreset resolves a relative DTM file name.
     */
    private JTextField directoryField;
    private JTextField baseNameField;
    private JTextField extensionField;
    private final JTextField minFieldValueField;
    private final JTextField decimalsField;
    private JTextField coresField;
    private JTextField measureFileField;

    /**
     * The items come from PropagationModels.getNames(). buildParams maps the selected index
     * through PropagationModels.get, while capturePreset and loadPreset match on the name. Both
     * ways assume the names list and the model list share one order.
     */
    private final JComboBox interpolationCombo;

    private JCheckBox spacesCheck;
    private JCheckBox commasCheck;
    private JCheckBox semicolonCheck;
    private JCheckBox skipHeaderCheck;

    /**
     * An empty value makes the grid run use a constant terrain at the entered center Z. When the
     * "yemCalculateHorDtm" command is not valid, the field is disabled and cleared, both at start
     * and after every preset load.
     */
    private JTextField dtmField;

    private JTextField point1XField;
    private JTextField point1YField;
    private JTextField point1ZField;
    private JTextField point2XField;
    private JTextField point2YField;
    private JTextField point2ZField;
    private JTextField horStepField;
    private JTextField vertStepField;

    /**
     * These two radio buttons share a ButtonGroup. Cylindrical (the default) builds a fan of
     * sections around a center through buildSegments. The chart option uses the two explicit
     * points, and showView swaps the visible panel to match.
     */
    private final JRadioButton coordCylRadio;
    private JRadioButton coordChartRadio;

    private JTextField centerXField;
    private JTextField centerYField;
    private JTextField centerZField;
    private JTextField extVertField;
    private JTextField extHorField;

    private JTextField dirMinField;
    private JTextField dirMaxField;
    private JTextField dirStepField;

    /**
     * The vertical run reads this file only while buildingsCheck is selected. capturePreset stores
     * it under the same condition, and an empty stored value clears the check on load.
     */
    private JTextField demFileField;

    private JCheckBox buildingsCheck;

    private final JCheckBox simForCellCheck;
    private final JTextField alpha24Field;
    private final JTextField attenuation5GField;
    private final JTextField wallAttenuationField;
    private final JCheckBox calc3DCheck;
    private final JCheckBox oneFileCheck;

    /**
     * This combo holds fieldPresets. Picking an item overwrites all eight column-index fields, so
     * it acts as a shortcut and holds no state of its own.
     */
    private final JComboBox fieldIndexHelperCombo;
    private JTextField idIndexField;
    private JTextField xIndexField;
    private JTextField yIndexField;
    private JTextField zIndexField;
    private JTextField heightIndexField;
    private JTextField measuredIndexField;
    private JTextField outputIndexField;
    private JTextField outputMeasIndexField;

    /**
     * The preset menu is rebuilt after every preset load, save, delete or restore. That keeps the
     * list of presets and the name shown on the Delete entry in step with context.calcPresets and
     * selectedPreset.
     */
    JPopupMenu presetMenu = null;
    /**
     * verticalContainer holds exactly one of the two panels that follow at a time. showView
     * replaces it whenever a coordinate-mode radio button is pressed.
     */
    private JPanel verticalContainer;
    private JPanel verticalSectorPanel;
    private JPanel verticalPointsPanel;

    /**
     * This is the preset most recently loaded or saved in this dialog. The Delete entry removes it
     * by reference. When it is null, Delete asks for a name instead.
     */
    private CalcPreset selectedPreset = null;

    /**
     * This is shared across dialogs. The OK handler sets it under the name "last" before any of
     * the tab's checks run, so even a run that fails validation updates it. createDialog reloads
     * it when context.saveLastCalcSettings is on.
     */
    private static CalcPreset lastPreset = null;

    /**
     * Opens the dialog centered on the first site's position, snapped to the grid. Does nothing
     * when the selection or its first site is null.
     */
    public static void showCalculator(final Settings context, final Project selection, final String projectFolder, final String projectPath) {

        if (selection == null) {
            return;
        }

        final Site first = selection.first();
        if (first == null) {
            return;
        }

        // The first site's position becomes the default center for the grid fields and the
        // vertical-section fields.
        final Point3d center = first.getPosition();
        final Point3d gridCenter = roundToGrid(context, center);

        createDialog(context, selection, projectFolder, null, projectPath, gridCenter);
    }

    /**
     * Centers on the reference selection's centroid(). A null or empty reference opens nothing.
     */
    public static void showCalculatorWithPair(final Settings context, final Project selection, final String projectFolder, final Project referenceSelection, String projectPath) {

        if (selection == null) {
            return;
        }

        // An empty reference selection is rejected because its centroid is used as the center
        // below.
        if (referenceSelection == null || referenceSelection.getItems().length == 0) {
            return;
        }

        final Point3d center = referenceSelection.centroid();
        final Point3d gridCenter = roundToGrid(context, center);

        createDialog(context, selection, projectFolder, referenceSelection, projectPath, gridCenter);
    }

    /**
     * Opens the dialog on the measures tab, with the given file already filled in and the MEASURES
     * preset applied. loadPreset never writes measureFileField, so the file set here survives it.
     * The tab is still chosen again from the preset's own type, and this preset replaces any
     * lastPreset that createDialog may have loaded.
     */
    public static void showMeasureCalculator(final Settings context,
            final Project selection,
            final String projectFolder,
            final Project referenceSelection,
            final String measureFile,
            final String projectPath) {

        if (selection == null) {
            return;
        }

        final Site first = selection.first();
        if (first == null) {
            return;
        }

        final Point3d center = first.getPosition();
        final Point3d gridCenter = roundToGrid(context, center);

        final ContextMenuHost panel = createDialog(context, selection, projectFolder, referenceSelection, projectPath, gridCenter);
        // Index 1 is the measures tab only when the grid tab was also added. Otherwise JTabbedPane
        // may throw here.
        panel.tabs.setSelectedIndex(1);
        panel.measureFileField.setText(measureFile);
        panel.loadPreset(CalcPreset.MEASURES);
    }

    /**
     * Snaps X and Y to the nearest multiple of calcGridAlign. An alignment at or below 0.001 means
     * no snapping. Example: align 5 and X 1234.4 give invAlign 0.2, 1234.4 × 0.2 = 246.88, which
     * rounds to 247, and 247 / 0.2 = 1235. Z is forced to 0.0 when calcGridZ0 is set, whether or
     * not snapping applies.
     */
    private static Point3d roundToGrid(final Settings context, final Point3d center) {

        if (context.calcGridAlign <= 0.001) {
            if (context.calcGridZ0) {
                return new Point3d(center.getX(), center.getY(), 0.0);
            }
            return center;
        }

        final double invAlign = 1.0 / context.calcGridAlign;

        final double centerX = center.getX();
        final double centerY = center.getY();

        final double stepsX = Math.round(centerX * invAlign);
        final double stepsY = Math.round(centerY * invAlign);

        final double x = stepsX / invAlign;
        final double y = stepsY / invAlign;
        final double z = context.calcGridZ0 ? 0.0 : center.getZ();

        return new Point3d(x, y, z);
    }

    /**
     * Creates the frame and its icon, builds the panel, and optionally applies lastPreset. It then
     * packs, centers and shows the frame. The panel is returned so callers can adjust fields after
     * the frame is already visible.
     */
    private static ContextMenuHost createDialog(final Settings context,
            final Project selection,
            final String projectFolder,
            final Project referenceSelection,
            final String projectPath,
            final Point3d gridCenter) {

        final JFrame frame;
        SwingHelper.setFrameIcon(frame = new JFrame(buildTitle(context, selection)));

        ContextMenuHost panel = new ContextMenuHost(context, frame, selection, projectFolder, referenceSelection, projectPath, gridCenter);

        // The preset is applied before frame.pack(), so any layout change from the tab selection
        // is already in place when the frame is sized.
        if (context.saveLastCalcSettings && lastPreset != null) {
            panel.loadPreset(lastPreset);
        }

        frame.add(panel);
        frame.pack();

        AppUtils.centerFrame(frame);
        frame.setVisible(true);
        return panel;
    }

    /**
     * A null selection counts as zero sites and cells. When countActive(true) equals
     * countActive(false), the title shows one cell count. Otherwise it shows the active count
     * followed by the total, as in "(3 …, 7 … 10)" for 3 sites, 7 active and 10 cells.
     */
    private static String buildTitle(final Settings context, final Project selection) {
        final int nsites = selection == null ? 0 : selection.getItems().length;
        final int ncells = selection == null ? 0 : selection.countActive(false);
        final int nactive = selection == null ? 0 : selection.countActive(true);

        if (nactive == ncells) {
            return context.translate("CalcCalculateField") + " (" + nsites + " " + context.translate("CalsSites") + ", " + ncells + " " + context.translate("CalcCells") + ")";
        }

        return context.translate("CalcCalculateField") + " (" + nsites + " " + context.translate("CalsSites") + ", " + nactive + " " + context.translate("CalcCellsActive") + " " + ncells + ")";
    }

    /**
     * Every field is created here, so the final fields are ready before any listener can fire. The
     * path argument must not be null, because endsWith is called on it straight away.
     */
    private ContextMenuHost(final Settings context, final JFrame frame, final Project selection, final String projectFolder, final Project referenceSelection, final String projectPath, final Point3d gridCenter) {

        super(context);

        this.frame = frame;
        this.selection = selection;
        this.projectFolder = projectFolder;
        this.referenceSelection = referenceSelection;

        // Adding the separator once here lets the directory default and "$prjpath" expansion join
        // file names directly. For example, "/proj" becomes "/proj" plus the separator.
        String path = projectPath;
        if (!path.endsWith(AppUtils.fileSeparator)) {
            path += AppUtils.fileSeparator;
        }

        this.projectPath = path;

        this.setLayout(new BorderLayout());

        final JButton ok = new JButton(context.translate("OK"));
        // Handles OK for whichever tab is selected. Every error path shows a message and returns
        // without disposing the frame, so the user can correct the input and press OK again. Each
        // successful path hands the work to CalcTask and then closes the frame.
        ok.addActionListener((ActionEvent e) -> {

            // Elabora anche i filenames dei tab GRID e MEASURES.
            {
                // Placeholders are expanded in the fields themselves before anything is parsed.
                // Parsing and the lastPreset capture that follows both see the concrete values,
                // and the expanded text stays in the fields if validation then fails.
                expandPlaceholders(minHeightField);
                expandPlaceholders(maxHeightField);
                expandPlaceholders(heightStepField);
                expandPlaceholders(directoryField);
                expandPlaceholders(baseNameField);
                expandPlaceholders(extensionField);
                expandPlaceholders(measureFileField);
                expandPlaceholders(dtmField);
            }

            if (context.saveLastCalcSettings) {
                lastPreset = capturePreset("last");
            }

            // Index 0 is the grid run, 1 the measures run and 2 the vertical run. Any other index,
            // such as -1 when no tab exists, does nothing apart from the placeholder expansion and
            // lastPreset capture above.
            final int tabIndex = tabs.getSelectedIndex();
            if (tabIndex == 0) {

                final double x, y, z, radius, kcoord, dr, hmin, hmax, vstep;
                final FieldExporter exporter;

                // All nine numbers and the exporter sit in one try block. Any
                // NumberFormatException, or an exception from buildExporter such as a bad minimum
                // field value, produces the same generic parameter message.
                try {
                    x = Double.parseDouble(xField.getText());
                    y = Double.parseDouble(yField.getText());
                    z = Double.parseDouble(zField.getText());
                    radius = Double.parseDouble(radiusField.getText());
                    kcoord = Double.parseDouble(kCoordField.getText());
                    dr = Double.parseDouble(drField.getText());
                    hmin = Double.parseDouble(minHeightField.getText());
                    hmax = Double.parseDouble(maxHeightField.getText());
                    vstep = Double.parseDouble(heightStepField.getText());
                    exporter = buildExporter();
                    // A null from buildExporter means the user declined a confirmation, so the
                    // dialog stays open without an error message.
                    if (exporter == null) {
                        return;
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                    return;
                }

                // These checks run after buildExporter. The user may already have answered its
                // empty-base-name confirmation before a bad 5G or attenuation expression is
                // reported.
                if (!validate5GParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheck5GParms"), context.translate("ERROR"));
                    return;
                }

                if (!validateAttenuationParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheckAttParms"), context.translate("ERROR"));
                    return;
                }

                // hasDtm drives both the progress title, which gains an orographic suffix, and the
                // choice of terrain loader.
                final boolean hasDtm = !dtmField.getText().isEmpty();

                // An empty cores field falls back to context.coresPerSimulation. The value sets
                // how many workers ProgressPanel.create is told about.
                final int ncores = coresField.getText().isEmpty() ? context.coresPerSimulation : Integer.parseInt(coresField.getText());
                final ProgressPanel progress = ProgressPanel.create(context, ncores, context.translate("CalcCalcField") + (hasDtm ? " " + context.translate("CalcOrografico") : ""), context.translate("CalcHeight"), context.translate("CalcCells"));

                // With a DTM file, the terrain comes from that file. Without one, a constant
                // terrain is used at the entered center Z.
                final GridLoader terrain = hasDtm ? Cli.terrainFromFile(dtmField.getText()) : Cli.constantTerrain(z);
                final MunicipalityExport params = buildParams(context);

                // CalcTask receives the center as a 2D point. Z only reaches the run through the
                // constant terrain, and only when no DTM is given.
                CalcTask.startGridCalc(context, selection, projectFolder, progress, terrain, exporter, params, new Point2d(x, y), radius, dr, hmin, hmax, vstep, kcoord);
                frame.dispose();
                return;
            }

            if (tabIndex == 1) {

                // The measures run reports progress through a CellGridFactory window instead of a
                // ProgressPanel. That window is created before any of the checks below.
                final CellGridFactory progress = CellGridFactory.show(context, context.translate("CalcCalcField"), context.translate("CalcHeight"), context.translate("CalcCells"));

                final FieldExporter exporter;

                try {
                    exporter = buildExporter();
                    if (exporter == null) {
                        return;
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                    return;
                }

                if (!validate5GParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheck5GParms"), context.translate("ERROR"));
                    return;
                }

                if (!validateAttenuationParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheckAttParms"), context.translate("ERROR"));
                    return;
                }

                // Unlike the other runs, this one requires a non-empty input file name before it
                // can start.
                String measureFile = measureFileField.getText();
                if (measureFile.isEmpty()) {
                    AppUtils.showMessage(context.translate("CalcSpecMeasFile"), context.translate("ERROR"));
                    return;
                }

                final MunicipalityExport params = buildParams(context);

                final double kcoord;
                try {
                    kcoord = Double.parseDouble(kCoordField.getText());
                } catch (Exception ex) {
                    AppUtils.showMessage(context.translate("CalcSpecKcoord"), context.translate("ERROR"));
                    return;
                }

                // Builds a regex character class from the checked separators, in the order comma,
                // semicolon, whitespace. The defaults (semicolon and spaces) give "[;\s]", and
                // commas with spaces give "[,\s]".
                String delims = "";
                if (commasCheck.isSelected()) {
                    delims += ",";
                }

                if (semicolonCheck.isSelected()) {
                    delims += ";";
                }

                if (spacesCheck.isSelected()) {
                    delims += "\\s";
                }

                final String delimiter = "[" + delims + "]";

                // ColumnConfig columns are zero-based while the fields are one-based, hence the
                // −1. Optional columns left empty or non-numeric keep ColumnConfig's own values.
                // X, Y and Z must all parse.
                final ColumnConfig columns = new ColumnConfig();

                // MEASURES
                columns.hasHeader = skipHeaderCheck.isSelected();

                try {
                    Integer.parseInt(idIndexField.getText());
                } catch (Exception ignored) {
                }

                // The optional columns are read one by one. A field that is blank or non-numeric
                // leaves ColumnConfig's own value untouched. For example, "4" sets offsetColumn to
                // 3.
                try {
                    final int column = Integer.parseInt(heightIndexField.getText());
                    columns.offsetColumn = column - 1;
                } catch (Exception ignored) {
                }

                try {
                    final int column = Integer.parseInt(measuredIndexField.getText());
                    columns.measuredColumn = column - 1;
                } catch (Exception ignored) {
                }

                // OUTPUT
                try {
                    final int column = Integer.parseInt(outputIndexField.getText());
                    columns.calculatedColumn = column - 1;
                } catch (Exception ignored) {
                }

                // OUTPUT
                try {
                    final int column = Integer.parseInt(outputMeasIndexField.getText());
                    columns.totalColumn = column - 1;
                } catch (Exception ignored) {
                }

                // X, Y and Z are parsed together, so any one of them failing aborts the run with
                // the parameter message, unlike the optional columns above.
                try {
                    final int xColumn = Integer.parseInt(xIndexField.getText());
                    final int yColumn = Integer.parseInt(yIndexField.getText());
                    final int zColumn = Integer.parseInt(zIndexField.getText());

                    columns.xColumn = xColumn - 1;
                    columns.yColumn = yColumn - 1;
                    columns.heightColumn = zColumn - 1;
                } catch (Exception ex) {
                    AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                    return;

                }

                // The measures run takes no terrain loader and no core count. It receives the
                // file, column layout and delimiter regex built above.
                CalcTask.startReadingsCalc(context, selection, projectFolder, progress, exporter, params, measureFile, kcoord, columns, delimiter);
                frame.dispose();
                return;
            }

            if (tabIndex == 2) {

                // The core count and progress panel are set up before the exporter and validation.
                // An invalid cores value fails here, outside any try block.
                final int ncores = coresField.getText().isEmpty() ? context.coresPerSimulation : Integer.parseInt(coresField.getText());
                final ProgressPanel progress = ProgressPanel.create(context, ncores, context.translate("CalcCalcField"), context.translate("CalcHeight"), context.translate("CalcCells"));

                final FieldExporter exporter;

                try {
                    exporter = buildExporter();
                    if (exporter == null) {
                        return;
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                    return;
                }

                if (!validate5GParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheck5GParms"), context.translate("ERROR"));
                    return;
                }

                if (!validateAttenuationParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheckAttParms"), context.translate("ERROR"));
                    return;
                }

                // The DEM file is used only when the buildings option is checked. Otherwise
                // the terrain is a constant 0.0.
                final GridLoader terrain = buildingsCheck.isSelected() ? Cli.terrainFromFile(demFileField.getText()) : Cli.constantTerrain(0.0);
                // params is built after the validations, so the expressions it carries have
                // already been evaluated without error at least once.
                final MunicipalityExport params = buildParams(context);

                // The chart mode computes one section between two explicit points. The cylindrical
                // mode below computes a fan of sections from buildSegments.
                if (coordChartRadio.isSelected()) {

                    final double x1, y1, z1, x2, y2, z2, horStep, vertStep, kcoord;
                    try {
                        x1 = Double.parseDouble(point1XField.getText());
                        y1 = Double.parseDouble(point1YField.getText());
                        z1 = Double.parseDouble(point1ZField.getText());
                        x2 = Double.parseDouble(point2XField.getText());
                        y2 = Double.parseDouble(point2YField.getText());
                        z2 = Double.parseDouble(point2ZField.getText());
                        horStep = Double.parseDouble(horStepField.getText());
                        vertStep = Double.parseDouble(vertStepField.getText());
                        kcoord = Double.parseDouble(kCoordField.getText());
                    } catch (Exception ex) {
                        AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                        return;
                    }

                    CalcTask.startDtmCalcWithPatterns(context, selection, projectFolder, progress, terrain, exporter, params, buildingsCheck.isSelected(), x1, y1, z1, x2, y2, z2, horStep, vertStep, kcoord);
                } else {
                    final double horStep;
                    final double vertStep;
                    final double kcoord;
                    final VerticalSegment[] segments;
                    // startDtmCalc sits inside this try block, so an exception thrown while
                    // starting the run is also reported as a parameter error and keeps the dialog
                    // open.
                    try {
                        horStep = Double.parseDouble(horStepField.getText());
                        vertStep = Double.parseDouble(vertStepField.getText());
                        kcoord = Double.parseDouble(kCoordField.getText());
                        segments = buildSegments(centerXField.getText(), centerYField.getText(), centerZField.getText(), extVertField.getText(), extHorField.getText(), dirMinField.getText(), dirMaxField.getText(), dirStepField.getText());
                        // buildSegments returns no section when a field fails to parse.
                        if (segments.length == 0) {
                            // buildSegments signals a parse failure with an empty array. Throwing
                            // here routes that failure to the same catch and message as the
                            // parsing errors above.
                            throw new NumberFormatException();
                        }

                        CalcTask.startDtmCalc(context, selection, projectFolder, progress, terrain, exporter, params, buildingsCheck.isSelected(), segments, horStep, vertStep, kcoord);
                    } catch (Exception ex) {
                        AppUtils.showMessage(this, context.translate("CalcCheckParms"), context.translate("ERROR"));
                        return;
                    }
                }

                frame.dispose();
            }
        });

        final JButton cancel = new JButton(context.translate("CANCEL"));
        cancel.addActionListener((ActionEvent e) -> {
            frame.dispose();
        });

        // Cancel comes before OK in the FlowLayout, so it appears on the left.
        final JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        buttons.add(cancel);
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);

        // The panel has two columns: the tabs go on the left and the shared export and parameter
        // panels on the right.
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayout(0, 2));
        add(mainPanel, BorderLayout.CENTER);

        // The menu is built while most fields are still null. That is fine, because its actions
        // only touch fields when a user picks an item, which happens after construction.
        this.presetMenu = buildPresetMenu();

        final JButton presetButton = new JButton("Presets");
        presetButton.addMouseListener(new PopupMouseListener(this));
        add(presetButton, BorderLayout.NORTH);

        final double centerX = gridCenter.getX();
        final double centerY = gridCenter.getY();
        final double centerZ = gridCenter.getZ();

        // The center fields start from the grid-snapped center. X and Y use the horizontal number
        // format and Z the vertical one.
        xField = new JTextField(context.formatHorr(centerX));
        yField = new JTextField(context.formatHorr(centerY));
        zField = new JTextField(context.formatVert(centerZ));

        radiusField = new JTextField("1000");
        kCoordField = new JTextField("1");
        drField = new JTextField("5");
        minHeightField = new JTextField("0");
        maxHeightField = new JTextField("30");
        heightStepField = new JTextField("1");
        // The default output directory is the normalized project path, so output goes next to the
        // project unless a preset or the user changes it.
        directoryField = new JTextField(this.projectPath);

        baseNameField = new JTextField("yem_sym");
        extensionField = new JTextField("txt");

        minContribField = new JTextField();
        minFieldValueField = new JTextField("0.6");
        decimalsField = new JTextField("");
        // The cores field starts with the configured default. An empty field also falls back to
        // that default in the OK handler.
        coresField = new JTextField("" + context.coresPerSimulation);

        summaryCheck = new JCheckBox(context.translate("Active"), true);
        simForCellCheck = new JCheckBox(context.translate("Active"), false);
        // This is the default attenuation expression text. buildParams passes it on unparsed, and
        // validateAttenuationParams is what tests it.
        alpha24Field = new JTextField("b * Ftdc|Fpr|a24");
        attenuation5GField = new JTextField("1");
        wallAttenuationField = new JTextField("0.0");
        calc3DCheck = new JCheckBox(context.translate("Active"), false);
        oneFileCheck = new JCheckBox(context.translate("Active"), false);

        hCritField = new JTextField("6, 20");
        dtmField = new JTextField("");
        demFileField = new JTextField("");
        buildingsCheck = new JCheckBox(context.translate("Active"));
        demFileField.setToolTipText(context.translate("CalcEmptyHoro"));

        // The initial selection follows the model configured in context. loadPreset later picks
        // the preset's model by comparing names.
        interpolationCombo = new JComboBox(PropagationModels.getNames());
        interpolationCombo.setSelectedItem(context.interpolationMode.modelName());

        measureFileField = new JTextField("");
        skipHeaderCheck = new JCheckBox(context.translate("Active"), false);
        spacesCheck = new JCheckBox(context.translate("Active"), true);
        commasCheck = new JCheckBox(context.translate("Active"), false);
        semicolonCheck = new JCheckBox(context.translate("Active"), true);

        // Contiene i preset degli indici di colonna: selezionandone uno
        // gli indici vengono messi ognuno sul suo campo.
        fieldIndexHelperCombo = new JComboBox<String>(fieldPresets);

        idIndexField = new JTextField();
        xIndexField = new JTextField();
        yIndexField = new JTextField();
        zIndexField = new JTextField();
        heightIndexField = new JTextField();
        measuredIndexField = new JTextField();
        outputIndexField = new JTextField();
        outputMeasIndexField = new JTextField();

        // Only the SELECTED event of a change is handled, so each choice fills the fields once.
        // Every branch writes all eight index fields and always clears both output columns.
        // Switching layouts therefore never leaves a stale column from the previous choice.
        fieldIndexHelperCombo.addItemListener((ItemEvent itemEvent) -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {

                final String item = (String) itemEvent.getItem();

                if (item.equals(fieldPresets[0])) {
                    idIndexField.setText("");

                    xIndexField.setText("1");
                    yIndexField.setText("2");
                    zIndexField.setText("3");

                    heightIndexField.setText("");
                    measuredIndexField.setText("");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[1])) {
                    idIndexField.setText("");

                    xIndexField.setText("1");
                    yIndexField.setText("2");
                    zIndexField.setText("3");

                    heightIndexField.setText("4");
                    measuredIndexField.setText("");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[2])) {
                    idIndexField.setText("1");

                    xIndexField.setText("2");
                    yIndexField.setText("3");
                    zIndexField.setText("4");

                    heightIndexField.setText("");
                    measuredIndexField.setText("");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[3])) {
                    idIndexField.setText("1");

                    xIndexField.setText("2");
                    yIndexField.setText("3");
                    zIndexField.setText("4");

                    heightIndexField.setText("5");
                    measuredIndexField.setText("");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[4])) {
                    idIndexField.setText("");

                    xIndexField.setText("1");
                    yIndexField.setText("2");
                    zIndexField.setText("3");

                    heightIndexField.setText("");
                    measuredIndexField.setText("4");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[5])) {
                    idIndexField.setText("");

                    xIndexField.setText("1");
                    yIndexField.setText("2");
                    zIndexField.setText("3");

                    heightIndexField.setText("4");
                    measuredIndexField.setText("5");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[6])) {
                    idIndexField.setText("1");

                    xIndexField.setText("2");
                    yIndexField.setText("3");
                    zIndexField.setText("4");

                    heightIndexField.setText("");
                    measuredIndexField.setText("5");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                    return;
                }

                if (item.equals(fieldPresets[7])) {
                    idIndexField.setText("1");

                    xIndexField.setText("2");
                    yIndexField.setText("3");
                    zIndexField.setText("4");

                    heightIndexField.setText("5");
                    measuredIndexField.setText("6");

                    outputIndexField.setText("");
                    outputMeasIndexField.setText("");
                }
            }
        });

        // Valoriza dei campi con il primo default.
        this.fieldIndexHelperCombo.setSelectedIndex(1);
        // The combo starts with index 0 already selected, and selecting the current item fires no
        // SELECTED event. Passing through index 1 first makes this call run the listener, which
        // fills the index fields for layout 0.
        this.fieldIndexHelperCombo.setSelectedIndex(0);

        // Imposta i valori per il processing.
        gainCheck = new JCheckBox(context.translate("Active"), context.useGainFromAntenna);

        // The chart mode defaults to a section 2000 units long along X through the center, running
        // from 100 below to 100 above the center height.
        point1XField = new JTextField(context.formatHorr(centerX - 1000.0));
        point1YField = new JTextField(context.formatHorr(centerY));
        point1ZField = new JTextField(context.formatVert(centerZ - 100.0));
        centerXField = new JTextField(context.formatHorr(centerX));
        centerYField = new JTextField(context.formatHorr(centerY));
        centerZField = new JTextField(context.formatHorr(centerZ));
        point2XField = new JTextField(context.formatHorr(centerX + 1000.0));
        point2YField = new JTextField(context.formatHorr(centerY));
        point2ZField = new JTextField(context.formatVert(centerZ + 100.0));

        horStepField = new JTextField("1");
        vertStepField = new JTextField("1");

        // Both radio buttons are created here even when the vertical tab is never added. Only the
        // tab's layout depends on the command check.
        final ButtonGroup coordButtons = new ButtonGroup();
        coordCylRadio = new JRadioButton(context.translate("CalcCoordCyl"), true);
        coordChartRadio = new JRadioButton(context.translate("CalcCoordChart"), false);
        coordButtons.add(coordCylRadio);
        coordButtons.add(coordChartRadio);

        // Each button swaps the panel inside verticalContainer. The run itself reads
        // coordChartRadio.isSelected() on OK, not the panel currently shown.
        coordCylRadio.addActionListener((e) -> showView(true));
        coordChartRadio.addActionListener((e) -> showView(false));

        // Disabilita (headless) se il comando è nascosto.
        if (!context.isValidFor("yemCalculateHorDtm")) {
            // Disabling and clearing the field at build time makes the grid run use a constant
            // terrain when DTM use is not allowed.
            dtmField.setEnabled(false);
            dtmField.setText("");
        }

        // Disabilita (headless) se il comando è nascosto.
        if (!context.isValidFor("yemCalculateHorCritSections")) {
            hCritField.setEnabled(false);
            hCritField.setText("");
        }

        // By default the fan covers directions 0 to 170 in steps of 10, which gives 18 sections.
        // Each is 2000 wide (±1000) and 200 high (±100) around the center.
        extVertField = new JTextField("100");
        extHorField = new JTextField("1000");

        dirMinField = new JTextField("0");
        dirMaxField = new JTextField("170");
        dirStepField = new JTextField("10");

        baseNameField.setToolTipText(context.translate("CalcBaseFilenameTooltip"));
        summaryCheck.setToolTipText(context.translate("CalcSummaryTooltip"));
        minContribField.setToolTipText(context.translate("CalcOnlyContribMinTooltip"));
        minFieldValueField.setToolTipText(context.translate("CalcMenu1"));
        decimalsField.setToolTipText(context.translate("CalcMenu2"));
        coresField.setToolTipText(context.translate("ConfigTCoresPerSimulation"));

        // When the setting is on, each listed field gets the shared focus listener, so tabbing
        // into a field selects its content. Fields not listed, such as the column indexes, keep
        // normal caret behavior.
        if (context.onTabSelectAll) {
            xField.addFocusListener(SelectAllOnFocus.INSTANCE);
            yField.addFocusListener(SelectAllOnFocus.INSTANCE);
            zField.addFocusListener(SelectAllOnFocus.INSTANCE);

            radiusField.addFocusListener(SelectAllOnFocus.INSTANCE);
            kCoordField.addFocusListener(SelectAllOnFocus.INSTANCE);
            drField.addFocusListener(SelectAllOnFocus.INSTANCE);
            minHeightField.addFocusListener(SelectAllOnFocus.INSTANCE);
            maxHeightField.addFocusListener(SelectAllOnFocus.INSTANCE);
            heightStepField.addFocusListener(SelectAllOnFocus.INSTANCE);
            directoryField.addFocusListener(SelectAllOnFocus.INSTANCE);

            minContribField.addFocusListener(SelectAllOnFocus.INSTANCE);
            attenuation5GField.addFocusListener(SelectAllOnFocus.INSTANCE);
            wallAttenuationField.addFocusListener(SelectAllOnFocus.INSTANCE);
            baseNameField.addFocusListener(SelectAllOnFocus.INSTANCE);
            extensionField.addFocusListener(SelectAllOnFocus.INSTANCE);
            minFieldValueField.addFocusListener(SelectAllOnFocus.INSTANCE);
            decimalsField.addFocusListener(SelectAllOnFocus.INSTANCE);
            coresField.addFocusListener(SelectAllOnFocus.INSTANCE);

            measureFileField.addFocusListener(SelectAllOnFocus.INSTANCE);

            hCritField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dtmField.addFocusListener(SelectAllOnFocus.INSTANCE);
            demFileField.addFocusListener(SelectAllOnFocus.INSTANCE);

            point1XField.addFocusListener(SelectAllOnFocus.INSTANCE);
            point1YField.addFocusListener(SelectAllOnFocus.INSTANCE);
            point1ZField.addFocusListener(SelectAllOnFocus.INSTANCE);

            point2XField.addFocusListener(SelectAllOnFocus.INSTANCE);
            point2YField.addFocusListener(SelectAllOnFocus.INSTANCE);
            point2ZField.addFocusListener(SelectAllOnFocus.INSTANCE);
            horStepField.addFocusListener(SelectAllOnFocus.INSTANCE);
            vertStepField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dirMinField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dirMaxField.addFocusListener(SelectAllOnFocus.INSTANCE);
            dirStepField.addFocusListener(SelectAllOnFocus.INSTANCE);
        }

        // The tabs are filled in a fixed order (grid, measures, vertical), each only if its
        // command is valid. Tab indexes therefore line up with the OK handler only when the
        // earlier tabs exist.
        tabs = new JTabbedPane();

        if (context.isValidFor("yemCalculateHor")) {

            final JPanel centerPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("X") + ":"), xField,
                new JLabel(context.translate("Y") + ":"), yField,
                new JLabel(context.translate("Z") + ":"), zField},
                185);
            centerPanel.setBorder(BorderFactory.createTitledBorder(context.translate("Center")));

            final JPanel heightsPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("CalcHmin") + ":"), minHeightField,
                new JLabel(context.translate("CalcHmax") + ":"), maxHeightField,
                new JLabel(context.translate("CalcVert") + ":"), heightStepField},
                185);
            heightsPanel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcHeights")));

            final JPanel dtmPanel = new JPanel();
            dtmPanel.setLayout(new BorderLayout());

            final JButton resampleButton = new JButton(context.translate("CalcResample"));
            // Resamples the chosen DTM around the entered center into a new ".xyz" file. An empty
            // DTM path or a cancelled file chooser does nothing. Parse failures are shown with the
            // exception text instead of the generic parameter message.
            resampleButton.addActionListener((ActionEvent e1) -> {
                try {
                    final String dtmFile = dtmField.getText();
                    if (dtmFile == null || dtmFile.isEmpty()) {
                        return;
                    }

                    // The radius is parsed as an integer here, while the grid run parses it as a
                    // double, so "1000.5" works for the run but fails here.
                    final int radius = Integer.parseInt(radiusField.getText());
                    final Point2d center = new Point2d(Double.parseDouble(xField.getText()), Double.parseDouble(yField.getText()));
                    final double step = Double.parseDouble(drField.getText());

                    String outputFile = AppUtils.chooseSaveFile(context.translate("CalcDTMSaveWhere"), this, "xyz", "xyz");
                    if (outputFile == null || outputFile.isEmpty()) {
                        return;
                    }

                    // The check is a case-insensitive suffix test on "xyz". For example, "out"
                    // becomes "out.xyz" and "out.XYZ" is kept as it is.
                    if (!outputFile.toLowerCase().endsWith("xyz")) {
                        outputFile = outputFile + ".xyz";
                    }

                    PatternRenderThread.launch(context, this, dtmFile, outputFile, radius, center, step, true);
                } catch (Exception ex) {
                    AppUtils.showMessage(ex.getMessage() + "\n" + ex.toString(), context.translate("ERROR"));
                }
            });

            // The button stays visible but is disabled when resampling is not allowed. The DTM
            // picker uses the same kind of check against its own command name.
            resampleButton.setEnabled(context.isValidFor("yemCalculateHorDtmResample"));
            dtmPanel.add(new JLabel(context.translate("CalcDTMFile") + ":"), BorderLayout.CENTER);
            dtmPanel.add(resampleButton, BorderLayout.EAST);

            final JPanel dtmCenterFilePicker = AppUtils.filePickerPanel(this, dtmField, context.translate("CalcOpenDTMFile"), "xyz", context.isValidFor("yemCalculateHorDtm"));
            dtmCenterFilePicker.setEnabled(context.isValidFor("yemCalculateHorDtm"));

            final JPanel extensionPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("CalcRadious") + ":"), radiusField,
                new JLabel(context.translate("CalcDR") + ":"), drField,
                dtmPanel, dtmCenterFilePicker,
                new JLabel(context.translate("CalcHCrit") + ":"), hCritField},
                185);

            extensionPanel.setBorder(BorderFactory.createTitledBorder(context.translate("Extension")));

            final JPanel calcGrid = SwingHelper.stackedPanel(new Component[]{centerPanel, heightsPanel, extensionPanel});

            dtmField.setToolTipText(context.translate("CalcEmptyHoro"));
            hCritField.setToolTipText(context.translate("CalcHCritTooltip"));

            tabs.add(calcGrid, context.translate("CalcGrid"));
        }

        mainPanel.add(tabs);

        // The measures tab exposes the input file, the column layout helper and index fields, and
        // the separator choices that the OK handler turns into a ColumnConfig and a delimiter
        // regex.
        if (context.isValidFor("yemCalculateMeas")) {
            final JPanel filePanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("CalcFilename") + ":"),
                AppUtils.filePickerPanel(this, measureFileField, context.translate("CalcOpenMeasFile"), "txt")
            }, 185);

            filePanel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcFilePoints")));

            final JPanel columnPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("SkipFirstLine") + ":"), skipHeaderCheck,
                new JLabel(context.translate("FieldIndexHelper") + ":"), fieldIndexHelperCombo,
                new JLabel(context.translate("FieldIndexID") + ":"), idIndexField,
                new JLabel(context.translate("FieldIndexX") + ":"), xIndexField,
                new JLabel(context.translate("FieldIndexY") + ":"), yIndexField,
                new JLabel(context.translate("FieldIndexZ") + ":"), zIndexField,
                new JLabel(context.translate("FieldIndexH") + ":"), heightIndexField,
                new JLabel(context.translate("FieldIndexMeasuredValue") + ":"), measuredIndexField,
                new JLabel(context.translate("FieldIndexOutput") + ":"), outputIndexField,
                new JLabel(context.translate("FieldIndexOutputMeas") + ":"), outputMeasIndexField},
                185);

            columnPanel.setBorder(BorderFactory.createTitledBorder(context.translate("FieldIndexes")));

            final JPanel delimiters = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("SeparatorSpaces") + ":"), spacesCheck,
                new JLabel(context.translate("SeparatorCommas") + ":"), commasCheck,
                new JLabel(context.translate("SeparatorSemicolon") + ":"), semicolonCheck},
                185);

            delimiters.setBorder(BorderFactory.createTitledBorder(context.translate("Separators")));

            final JPanel measures = SwingHelper.stackedPanel(new Component[]{filePanel, columnPanel, delimiters});

            tabs.add(measures, context.translate("Points"));
        }

        if (context.isValidFor("yemCalculateVert")) {
            final JPanel modePanel = new JPanel();
            modePanel.setLayout(new GridLayout(0, 2));
            modePanel.add(coordCylRadio);
            modePanel.add(coordChartRadio);

            final JPanel p1Panel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("X") + ":"), point1XField,
                new JLabel(context.translate("Y") + ":"), point1YField,
                new JLabel(context.translate("Z") + ":"), point1ZField}, 185);
            p1Panel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcPoint1")));

            final JPanel p2Panel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("X") + ":"), point2XField,
                new JLabel(context.translate("Y") + ":"), point2YField,
                new JLabel(context.translate("Z") + ":"), point2ZField}, 185);
            p2Panel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcPoint2")));

            final JPanel centerPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("X") + ":"), centerXField,
                new JLabel(context.translate("Y") + ":"), centerYField,
                new JLabel(context.translate("Z") + ":"), centerZField}, 185);
            centerPanel.setBorder(BorderFactory.createTitledBorder(context.translate("Center")));

            final JPanel directions = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("CalcDirMin") + ":"), dirMinField,
                new JLabel(context.translate("CalcDirMax") + ":"), dirMaxField,
                new JLabel(context.translate("CalcDirStep") + ":"), dirStepField}, 185);
            directions.setBorder(BorderFactory.createTitledBorder(context.translate("Directions")));

            verticalPointsPanel = SwingHelper.stackedPanel(new Component[]{p1Panel, p2Panel});
            verticalSectorPanel = SwingHelper.stackedPanel(new Component[]{centerPanel, directions});
            verticalContainer = new JPanel();
            verticalContainer.setLayout(new GridLayout(0, 1));
            // This puts the sector panel in place to match coordCylRadio's default selection. It
            // runs before the panel is added to the frame, which is harmless because revalidate
            // only schedules a layout pass.
            showView(true);

            // The DEM file picker is only a path entry. Whether the path is used depends on
            // buildingsCheck, both in the run and in capturePreset.
            final JPanel demPanel = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("VertCilSampleBuildings") + ":"), buildingsCheck,
                new JLabel(context.translate("CalcDEMFile") + ":"), AppUtils.filePickerPanel(this, demFileField, context.translate("CalcOpenDTMFile"), "xyz")},
                185);
            demPanel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcExportBuildingFeature")));

            final JPanel areas = SwingHelper.pairedRowsPanel(new Component[]{
                new JLabel(context.translate("CalcExtHor") + ":"), extHorField,
                new JLabel(context.translate("CalcHor") + ":"), horStepField,
                new JLabel(context.translate("CalcExtVert") + ":"), extVertField,
                new JLabel(context.translate("CalcVert") + ":"), vertStepField},
                185);
            areas.setBorder(BorderFactory.createTitledBorder(context.translate("CalcAreaAndSteps")));

            final JPanel vertFlow = SwingHelper.stackedPanel(new Component[]{modePanel, verticalContainer, areas, demPanel});
            tabs.add(vertFlow, context.translate("CalcSezVert"));
        }

        // Fixing the preferred size of the three file-path fields at 20×20 keeps their layout
        // width independent of the length of the path text.
        final Dimension fieldSize = new Dimension(20, 20);

        dtmField.setPreferredSize(fieldSize);
        demFileField.setPreferredSize(fieldSize);
        measureFileField.setPreferredSize(fieldSize);

        // These destination settings are shared by all three runs and are read together by
        // buildExporter.
        final JPanel exportPanel = SwingHelper.pairedRowsPanel(new Component[]{
            new JLabel(context.translate("CalcDirectory") + ":"), AppUtils.directoryPickerPanel(this, directoryField, context.translate("CalcDirectoryOutput")),
            new JLabel(context.translate("CalcBaseFilename") + ":"), baseNameField,
            new JLabel(context.translate("CalcExtension") + ":"), extensionField,
            new JLabel(context.translate("CalcMinField") + ":"), minFieldValueField,
            new JLabel(context.translate("CalcDecimalPlaces") + ":"), decimalsField,
            new JLabel(context.translate("CoresPerSimulation") + ":"), coresField,
            new JLabel(context.translate("CalcSummary") + ":"), summaryCheck,
            new JLabel(context.translate("Calc3D") + ":"), calc3DCheck,
            new JLabel(context.translate("CalcOneFileOut") + ":"), oneFileCheck
        },
                185);

        exportPanel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcDestination")));

        // These model settings are shared by all runs and are read by buildParams. kCoordField
        // sits here even though each tab parses it separately.
        final JPanel parametersPanel = SwingHelper.pairedRowsPanel(new Component[]{
            new JLabel(context.translate("CalcAlpha24") + ":"), alpha24Field,
            new JLabel(context.translate("Attenuation5G") + ":"), attenuation5GField,
            new JLabel(context.translate("AttenuationWalls") + ":"), wallAttenuationField,
            new JLabel(context.translate("CalcKcoord") + ":"), kCoordField,
            new JLabel(context.translate("CalcInterpolation") + ":"), interpolationCombo,
            new JLabel(context.translate("CalcGainFromFile") + ":"), gainCheck,
            new JLabel(context.translate("CalcOnlyContribMin") + ":"), minContribField},
            185);

        parametersPanel.setBorder(BorderFactory.createTitledBorder(context.translate("CalcParameters")));
        final JPanel export = SwingHelper.stackedPanel(new Component[]{exportPanel, parametersPanel});

        mainPanel.add(export);
        // This fixed preferred size decides the packed frame size, whatever preferred sizes the
        // individual panels report.
        this.setPreferredSize(new Dimension(900, 480));
    }

    /**
     * Builds a fresh popup menu with one entry per stored preset, a Save entry, a Delete entry and
     * a Restore Defaults entry. Each call returns a new menu, and callers store it in presetMenu.
     * The Delete label reflects selectedPreset as it was at build time.
     */
    private JPopupMenu buildPresetMenu() {

        final JPopupMenu menu = new JPopupMenu();

        int position = 0;
        for (final CalcPreset preset : context.calcPresets) {
            position++;

            // Unnamed presets are labelled by their 1-based position in the list. For example, the
            // third preset with an empty name shows as "Preset 3".
            final String label = preset.name.isEmpty() ? "Preset " + position : preset.name;
            final JMenuItem item = new JMenuItem(label);

            // Each entry captures its own preset object, so loading applies that exact instance
            // even if the list is edited later.
            item.addActionListener((ActionEvent e) -> {
                loadPreset(preset);
            });

            menu.add(item);
        }

        menu.addSeparator();

        {
            final JMenuItem item = new JMenuItem(context.translate("CalcSaveCurrent"));
            item.addActionListener((ActionEvent e) -> {
                // A preset is saved only if its 5G and attenuation expressions evaluate, so a
                // stored preset always passes these checks when reloaded unchanged.
                if (!validate5GParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheck5GParms"), context.translate("ERROR"));
                    return;
                }

                if (!validateAttenuationParams()) {
                    AppUtils.showMessage(this, context.translate("CalcCheckAttParms"), context.translate("ERROR"));
                    return;
                }

                final String presetName = AppUtils.askInput(context.translate("CalcInsertPresetName"));
                if (!presetName.isEmpty()) {
                    // The new preset also becomes selectedPreset, so the rebuilt menu offers to
                    // delete it by name.
                    final CalcPreset preset = capturePreset(presetName);
                    this.selectedPreset = preset;

                    boolean replaced = false;
                    // Each existing preset with exactly the same name is replaced in place,
                    // keeping its position in the list. The new preset is appended only when no
                    // name matched.
                    for (ListIterator<CalcPreset> iterator = context.calcPresets.listIterator(); iterator.hasNext();) {
                        CalcPreset existing = iterator.next();
                        if (existing.name.equals(presetName)) {
                            iterator.remove();
                            iterator.add(preset);
                            replaced = true;
                        }
                    }

                    if (!replaced) {
                        context.calcPresets.add(preset);
                    }

                    // Every change to the preset list is written straight to the "yEM.presets"
                    // store through context.savePresets, so the menu and the file stay in step.
                    context.savePresets("yEM.presets");
                    this.presetMenu = buildPresetMenu();
                }
            });
            menu.add(item);
        }

        {
            // The label shows the selected preset's quoted name, or "..." when none is selected or
            // its name is null or empty. This is why the menu is rebuilt after each load.
            final JMenuItem item = new JMenuItem(context.translate("Delete")
                    + (this.selectedPreset == null || this.selectedPreset.name == null || this.selectedPreset.name.isEmpty()
                            ? "..."
                            : " \"" + this.selectedPreset.name + "\""));

            item.addActionListener((ActionEvent e) -> {
                // The selected preset is removed by object identity. If the user declines, or the
                // object is no longer in the list, nothing changes and no message is shown.
                if (this.selectedPreset != null) {
                    if (AppUtils.confirmYesNo(this, context.translate("CalcWantToRemovePreset") + " \"" + this.selectedPreset.name + "\"?", context.translate("Confirm"))) {
                        if (context.calcPresets.remove(this.selectedPreset)) {
                            this.selectedPreset = null;
                            context.savePresets("yEM.presets");
                            this.presetMenu = buildPresetMenu();
                            return;
                        }
                    }
                } else {
                    // Without a selection, the user types a name, matched without regard to case.
                    // The first match the user confirms is removed. Declining every match, or
                    // having no match at all, ends with the not-found message.
                    final String presetName = AppUtils.askInput(context.translate("CalcInsertPresetName"));
                    if (presetName != null && !presetName.isEmpty()) {
                        for (int index = 0, n = context.calcPresets.size(); index < n; index++) {
                            CalcPreset candidate = context.calcPresets.get(index);
                            if (candidate.name.equalsIgnoreCase(presetName)) {
                                if (AppUtils.confirmYesNo(this, context.translate("CalcWantToRemovePreset") + " \"" + candidate.name + "\"?", context.translate("Confirm"))) {
                                    context.calcPresets.remove(index);
                                    context.savePresets("yEM.presets");
                                    this.presetMenu = buildPresetMenu();
                                    return;
                                }
                            }
                        }

                        AppUtils.showMessage(this, context.translate("CalcPresetNotFound"), context.translate("ERROR"));
                    }
                }
            });
            menu.add(item);
        }

        menu.addSeparator();

        {
            // After confirmation, the presets are reset through context.loadDefaultPresets and
            // saved at once. selectedPreset is not cleared and may refer to a preset that is no
            // longer in the list.
            final JMenuItem item = new JMenuItem(context.translate("CalcRestoreDefault"));
            item.addActionListener((ActionEvent e) -> {
                if (AppUtils.confirmYesNo(this, context.translate("CalcUSurePreset"), context.translate("Confirm"))) {
                    context.loadDefaultPresets();
                    context.savePresets("yEM.presets");

                    this.presetMenu = buildPresetMenu();
                }
            });
            menu.add(item);
        }

        return menu;
    }

    /**
     * Reads the destination fields and returns a FieldExporter. It returns null when the base name
     * is empty and the user declines the confirmation, and callers treat that as a silent cancel.
     * A non-numeric minimum value or decimal count throws, and callers show that as a parameter
     * error.
     */
    private FieldExporter buildExporter() {

        final String outDir;
        {
            String dir = directoryField.getText();
            if (!dir.endsWith(AppUtils.fileSeparator)) {
                dir += AppUtils.fileSeparator;
            }

            outDir = dir;
        }

        final double minField = Double.parseDouble(minFieldValueField.getText());
        // An empty decimals field passes -1, leaving the number of decimals to the exporter.
        final int decimals = decimalsField.getText().isEmpty() ? -1 : Integer.parseInt(decimalsField.getText());
        final String baseName = baseNameField.getText();
        final boolean summary = summaryCheck.isSelected();

        final boolean warnIfAlreadyExists = context.warnOverwriteSimulations;
        final boolean saveAlsoEmptySimulations = context.saveEmpty;

        // Vede se vi è specificato un listino altezze per generare X file delle sezioni verticali del campo elettrico calcolato...
        double[] criticalSections;
        // The critical heights are a comma-separated list. For example, "6, 20" becomes {6.0,
        // 20.0}, and an empty field becomes an empty array. A bad entry shows a warning and drops
        // all sections, but the run still goes ahead.
        try {
            if (hCritField.getText().isEmpty()) {
                criticalSections = new double[0];
            } else {
                final String[] values = hCritField.getText().split(",");
                criticalSections = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    criticalSections[i] = Double.parseDouble(values[i].trim());
                }
            }
        } catch (Exception ex) {
            AppUtils.showMessage(this, context.translate("CalcNoHCrit") + "\n" + ex.toString(), context.translate("Warning"));
            criticalSections = new double[0];
        }

        // An empty base name means the field itself is not written. If a summary or critical
        // sections still produce output, the warning says only the field is skipped. Otherwise the
        // warning says the run produces nothing.
        if (baseName.isEmpty()) {

            // Prova prima a catturare il fatto che NON ci sia nessun file di output...
            if (summary || criticalSections.length != 0) {
                if (!AppUtils.confirmYesNo(this, context.translate("CalcNoSaveField"), context.translate("Warning"))) {
                    return null;
                }
            } else {
                if (!AppUtils.confirmYesNo(this, context.translate("CalcEmpty"), context.translate("Warning"))) {
                    return null;
                }
            }
        }

        // The horizontal and vertical decimal settings come from context, while the user's
        // decimals value is passed separately as the last argument.
        final FieldExporter exporter = Cli.newFieldExporter(
                outDir, baseName, extensionField.getText(),
                minField, saveAlsoEmptySimulations,
                calc3DCheck.isSelected(), oneFileCheck.isSelected(),
                warnIfAlreadyExists,
                summaryCheck.isSelected(), criticalSections,
                context.decimalsHorr,
                context.decimalsVert,
                decimals);

        return exporter;
    }

    /**
     * Builds the parameters and evaluates the 5G frequency attenuation at 1, 10, 100, 1000, 10000
     * and 100000. Any exception means the expression is unusable, and false is returned before a
     * run or a preset save.
     */
    private boolean validate5GParams() {
        try {
            final MunicipalityExport params = buildParams(context);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 1.0);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 10.0);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 100.0);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 1000.0);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 10000.0);
            Cli.frequencyAttenuation(params.getFrequencyAttenuation(), 100000.0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Evaluates the attenuation factor for all 16 combinations of the four inputs, each being 0.75
     * or 1.0. Bits 8, 4, 2 and 1 pick density, ftdc, fpr and lowFreq. Example: 10 (binary 1010)
     * gives density 1.0, ftdc 0.75, fpr 1.0, lowFreq 0.75.
     */
    private boolean validateAttenuationParams() {

        try {
            final MunicipalityExport params = buildParams(context);
            for (int i = 0; i < 16; i++) {
                final double density = (i & 8) == 8 ? 1.0 : 0.75;
                final double ftdc = (i & 4) == 4 ? 1.0 : 0.75;
                final double fpr = (i & 2) == 2 ? 1.0 : 0.75;
                final double lowFreq = (i & 1) == 1 ? 1.0 : 0.75;
                Cli.attenuationFactor(params.getAttenuation(), density, ftdc, fpr, lowFreq);
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collects the model settings from the current field values each time it is called. Both
     * validators and every run therefore see the text as it is at that moment. A non-numeric
     * minimum contribution or wall attenuation becomes 0.0 instead of an error.
     */
    private MunicipalityExport buildParams(final Settings context) {

        return new MunicipalityExport(
                context,
                PropagationModels.get(this.interpolationCombo.getSelectedIndex()),
                gainCheck.isSelected(),
                simForCellCheck.isSelected(),
                alpha24Field.getText(),
                parseMinContrib(),
                attenuation5GField.getText(),
                parseWallAttenuation());
    }

    /**
     * Returns 0.0 for an empty or invalid field. capturePreset stores this number, and loadPreset
     * shows negative stored values as an empty field.
     */
    private double parseMinContrib() {

        try {
            return Double.parseDouble(minContribField.getText());
        } catch (Exception ex) {
            return 0.0;
        }
    }

    private double parseWallAttenuation() {
        try {
            return Double.parseDouble(wallAttenuationField.getText());
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Copies a preset into the fields. For text fields, setFieldFromText treats an empty value as
     * keep, "-" as clear and "*" as clear plus focus. Several values are set directly, with no
     * such markers. The DTM and critical-height restrictions are applied again afterward, and the
     * menu is rebuilt so Delete names this preset.
     */
    private void loadPreset(final CalcPreset preset) {

        this.selectedPreset = preset;

        // If the preset's tab was not added, setSelectedIndex throws. The exception is swallowed,
        // so the remaining fields still load and the tab stays where it was.
        try {
            if (preset.type == CalcType.NORMAL) {
                tabs.setSelectedIndex(0);
            } else if (preset.type == CalcType.MEASURE) {
                tabs.setSelectedIndex(1);
            } else if (preset.type == CalcType.VERTICAL) {
                tabs.setSelectedIndex(2);
            }
        } catch (Exception ex) {
        }

        setFieldFromText(preset.radius, radiusField);
        setFieldFromText(preset.dr, drField);
        setFieldFromText(preset.Hmin, minHeightField);
        setFieldFromText(preset.Hmax, maxHeightField);
        setFieldFromText(preset.Hstep, heightStepField);

        setFieldFromText(preset.Dmin, dirMinField);
        setFieldFromText(preset.Dmax, dirMaxField);
        setFieldFromText(preset.Dstep, dirStepField);

        this.summaryCheck.setSelected(preset.calculateSummary);

        this.gainCheck.setSelected(preset.gainFromAntenna);
        this.simForCellCheck.setSelected(preset.simForCell);
        this.alpha24Field.setText(preset.attenuationString);

        this.calc3DCheck.setSelected(preset.results3d);
        this.kCoordField.setText(preset.kcoord);
        this.oneFileCheck.setSelected(preset.onlyOneFile);
        // A negative stored minimum is shown as an empty field. For example, -1.0 shows as "" and
        // 0.5 shows as "0.5".
        this.minContribField.setText(preset.onlySitesWithMin < 0.0 ? "" : ("" + preset.onlySitesWithMin));

        setFieldFromText(preset.outdir, this.directoryField);
        setFieldFromText(preset.baseName, baseNameField);
        setFieldFromText(preset.ext, extensionField);
        setFieldFromText(preset.minvalue, minFieldValueField);
        setFieldFromText(preset.numdec, decimalsField);
        setFieldFromText(preset.numcores, coresField);
        setFieldFromText(preset.heightsLabel(), this.hCritField);

        {
            // The DTM path is first copied as stored and then made absolute when it is relative.
            // The "-" and "*" markers and empty values skip that step.
            final String dtmText = preset.dtm;
            setFieldFromText(dtmText, this.dtmField);

            // Un nome di file relativo viene risolto rispetto alla directory di output.
            {
                if (!dtmText.isEmpty()) {
                    if (!dtmText.equals("-") && !dtmText.equals("*")) {
                        // A path without ":" is treated as relative and joined to the directory
                        // field. For example, directory "/out" and DTM "dem.xyz" give "/out" plus
                        // the separator plus "dem.xyz". If the directory still holds "$prjpath",
                        // the joined path keeps it until OK expands the field.
                        if (!dtmText.contains(":")) {
                            final String path = directoryField.getText();
                            if (!path.isEmpty()) {
                                String resolved = path;
                                if (!resolved.endsWith(AppUtils.fileSeparator)) {
                                    resolved = resolved + AppUtils.fileSeparator;
                                }

                                resolved = resolved + dtmText;
                                this.dtmField.setText(resolved);
                            }
                        }
                    }
                }
            }
        }

        // Disabilita (headless) se il comando è nascosto.
        if (!context.isValidFor("yemCalculateHorDtm")) {
            // This check is repeated after loading, because the preset may have just written a
            // path or heights into fields the user may not use.
            dtmField.setEnabled(false);
            dtmField.setText("");
        }

        // Disabilita (headless) se il comando è nascosto.
        if (!context.isValidFor("yemCalculateHorCritSections")) {
            hCritField.setEnabled(false);
            hCritField.setText("");
        }

        {
            // A non-empty DEM path in the preset turns the buildings option on. This mirrors
            // capturePreset, which stores the path only while the option is checked.
            final String demText = preset.verticalProfileDEM;
            if (demText.isEmpty()) {
                this.buildingsCheck.setSelected(false);
                this.demFileField.setText("");
            } else {
                this.buildingsCheck.setSelected(true);
                this.demFileField.setText(demText);
            }
        }

        this.skipHeaderCheck.setSelected(preset.measSkipFirstLine);
        this.spacesCheck.setSelected(preset.measDelimSpace);
        this.commasCheck.setSelected(preset.measDelimComma);
        this.semicolonCheck.setSelected(preset.measDelimSemicolon);

        this.attenuation5GField.setText(preset.attenuationFrequency);
        this.attenuation5GField.setToolTipText(context.translate("Attenuation5GTooltip"));

        // The wall attenuation is stored as a number and shown with Java's default double
        // formatting. For example, 0.0 appears as "0.0".
        this.wallAttenuationField.setText("" + preset.attenuationWalls);
        this.wallAttenuationField.setToolTipText(context.translate("AttenuationWallsTooltip"));

        setFieldFromText(preset.measFieldId, idIndexField);
        setFieldFromText(preset.measFieldX, xIndexField);
        setFieldFromText(preset.measFieldY, yIndexField);
        setFieldFromText(preset.measFieldZ, zIndexField);
        setFieldFromText(preset.measFieldH, heightIndexField);
        setFieldFromText(preset.measFieldMeas, measuredIndexField);
        setFieldFromText(preset.measFieldOutput, outputIndexField);
        setFieldFromText(preset.measFieldOutputMeas, outputMeasIndexField);

        // Attiva se compatibile...
        final int presetIndex = matchFieldPreset(idIndexField.getText(),
                xIndexField.getText(),
                yIndexField.getText(),
                zIndexField.getText(),
                heightIndexField.getText(),
                measuredIndexField.getText());

        // When the loaded column numbers match one of the fixed layouts, the helper combo shows
        // that layout. When none matches, it keeps its previous item.
        if (presetIndex >= 0) {
            fieldIndexHelperCombo.setSelectedIndex(presetIndex);
        }

        // The model is chosen by comparing names. A preset whose model name is not in the combo
        // leaves the current selection unchanged.
        for (int i = 0; i < interpolationCombo.getItemCount(); i++) {
            final String modelName = (String) interpolationCombo.getItemAt(i);
            if (modelName.equals(preset.interpolation.modelName())) {
                interpolationCombo.setSelectedIndex(i);
                break;
            }
        }

        this.presetMenu = buildPresetMenu();
    }

    /**
     * Returns the index in fieldPresets whose column numbers equal the given strings exactly, or
     * -1 if none does. The output columns are not compared. For example, ("1","2","3","4","5","")
     * gives 3, while " 1" or "01" match nothing.
     */
    private static int matchFieldPreset(String idStr, String xStr, String yStr, String zStr, String hStr, String measStr) {

        // 0:	{"", "1", 2", 3", "", ""}
        if (idStr.isEmpty() && xStr.equals("1") && yStr.equals("2") && zStr.equals("3") && hStr.isEmpty() && measStr.isEmpty()) {
            return 0;
        }

        // 1:	{"", "1", 2", 3", "4", ""}
        if (idStr.isEmpty() && xStr.equals("1") && yStr.equals("2") && zStr.equals("3") && hStr.equals("4") && measStr.isEmpty()) {
            return 1;
        }

        // 2:	{"1", "2", 3", 4", "", ""}
        if (idStr.equals("1") && xStr.equals("2") && yStr.equals("3") && zStr.equals("4") && hStr.isEmpty() && measStr.isEmpty()) {
            return 2;
        }

        // 3:	{"1", "2", 3", 4", "5", ""}
        if (idStr.equals("1") && xStr.equals("2") && yStr.equals("3") && zStr.equals("4") && hStr.equals("5") && measStr.isEmpty()) {
            return 3;
        }

        // 4:	{"", "1", 2", 3", "", "4"}
        if (idStr.isEmpty() && xStr.equals("1") && yStr.equals("2") && zStr.equals("3") && hStr.isEmpty() && measStr.equals("4")) {
            return 4;
        }

        // 5:	{"", "1", 2", 3", "4", "5"}
        if (idStr.isEmpty() && xStr.equals("1") && yStr.equals("2") && zStr.equals("3") && hStr.equals("4") && measStr.equals("5")) {
            return 5;
        }

        // 6:	{"1", "2", 3", 4", "", "5"}
        if (idStr.equals("1") && xStr.equals("2") && yStr.equals("3") && zStr.equals("4") && hStr.isEmpty() && measStr.equals("5")) {
            return 6;
        }

        // 7:	{"1", "2", 3", 4", "5", "6"}
        if (idStr.equals("1") && xStr.equals("2") && yStr.equals("3") && zStr.equals("4") && hStr.equals("5") && measStr.equals("6")) {
            return 7;
        }

        return -1;
    }

    /**
     * Snapshots the current fields into a CalcPreset under the given name. Many text fields go
     * through readFieldText, so blanks become "-" or "*". The output directory is made portable
     * with "$prjpath", and the DTM path is stored relative to that directory when it lies inside
     * it.
     */
    private CalcPreset capturePreset(final String name) {

        int tabIndex = tabs.getSelectedIndex();
        // Tab 2 maps to VERTICAL, tab 1 to MEASURE, and any other index, including 0 and -1, to
        // NORMAL.
        final CalcType calcType = tabIndex == 2 ? CalcType.VERTICAL : tabIndex == 1 ? CalcType.MEASURE : CalcType.NORMAL;
        final PropagationModel model = PropagationModels.fromName((String) interpolationCombo.getSelectedItem());

        double[] sections = new double[0];
        try {
            // An empty field splits into a single empty string, which fails to parse and yields an
            // empty array. For example, "6, 20" gives {6.0, 20.0}.
            final String[] values = hCritField.getText().split(",");
            sections = new double[values.length];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = Double.parseDouble(values[i].trim());
            }
        } catch (Exception ex) {
            sections = new double[0];
        }

        final String outDir;
        final String dtmFile;
        {
            // Il percorso del progetto viene salvato come segnaposto "$prjpath".
            String path = readFieldText(this.directoryField);
            // For example, project path "/proj/" and directory "/proj/out/" give "$prjpathout/".
            // Expanding "$prjpath" later restores the original, because projectPath keeps its
            // trailing separator.
            if (projectPath != null && !projectPath.isEmpty()) {
                if (path.contains(projectPath)) {
                    path = path.replace(projectPath, "$prjpath");
                }
            }

            // The DTM text loses the already placeholdered directory prefix. dtmFile carries
            // this stripped DTM text and outDir the directory text, and they are passed to
            // CalcPreset in that order.
            String strippedDtm = readFieldText(this.dtmField).replace(path, "");
            // When the directory is not under the project, the DTM text loses its directory
            // prefix. For example, "/out/" with "/out/dem.xyz" stores "dem.xyz", which loadPreset
            // joins back to the directory.
            outDir = path;
            dtmFile = strippedDtm;
        }

        // The argument order must match the CalcPreset constructor. In particular, the DTM text
        // comes before the output directory. Getting that order wrong would swap the two when the
        // preset is loaded.
        return new CalcPreset(name, calcType, model,
                readFieldText(this.kCoordField),
                dtmFile,
                outDir,
                readFieldText(this.baseNameField),
                readFieldText(this.extensionField),
                readFieldText(this.minFieldValueField),
                readFieldText(this.radiusField),
                readFieldText(this.drField),
                readFieldText(this.minHeightField),
                readFieldText(this.maxHeightField),
                readFieldText(this.heightStepField),
                readFieldText(this.dirMinField),
                readFieldText(this.dirMaxField),
                readFieldText(this.dirStepField),
                readFieldText(this.decimalsField),
                readFieldText(this.coresField),
                summaryCheck.isSelected(),
                gainCheck.isSelected(),
                simForCellCheck.isSelected(),
                alpha24Field.getText(),
                calc3DCheck.isSelected(),
                oneFileCheck.isSelected(),
                parseMinContrib(),
                sections,
                buildingsCheck.isSelected() ? demFileField.getText() : "",
                skipHeaderCheck.isSelected(),
                idIndexField.getText(),
                xIndexField.getText(),
                yIndexField.getText(),
                zIndexField.getText(),
                heightIndexField.getText(),
                measuredIndexField.getText(),
                outputIndexField.getText(),
                outputMeasIndexField.getText(),
                spacesCheck.isSelected(),
                commasCheck.isSelected(),
                semicolonCheck.isSelected(),
                attenuation5GField.getText(),
                parseWallAttenuation());
    }

    /**
     * This is the inverse of readFieldText. Empty data leaves the field as it is, "-" clears it,
     * "*" clears it and requests focus, and anything else replaces the text. If several fields
     * receive "*", the last one to ask ends up focused.
     */
    private static void setFieldFromText(final String data, final JTextField field) {
        if (data.isEmpty()) {
        } else if (data.equals("-")) {
            field.setText("");
        } else if (data.equals("*")) {
            field.setText("");
            field.requestFocus();
        } else {
            field.setText(data);
        }
    }

    /**
     * Blank or whitespace-only text is stored as a marker instead of an empty string. "*" means
     * the field had focus and "-" means it did not, so setFieldFromText can tell an intended blank
     * from data that is simply absent.
     */
    private static String readFieldText(JTextField field) {
        final String text = field.getText();
        if (text.trim().isEmpty()) {
            return field.hasFocus() ? "*" : "-";
        }
        return text;
    }

    // Sostituisce i segnaposto "$..." del campo con i valori dei siti selezionati.
    private void expandPlaceholders(final JTextField textField) {

        // Replaces each known "$" token in the field with a value from the selection. Each
        // replacement is written back, so later checks see the updated text. An empty selection,
        // or text with no "$", leaves the field unchanged.
        String text = textField.getText();
        final Site[] sites = selection.getItems();
        if (sites.length == 0) {
            return;
        }

        if (!(text.contains("$"))) {
            return;
        }

        // The min and max tokens scan every site, starting from the first. For example, Z values
        // 10, 25 and 17 turn "$maxz" into the formatted 25 and "$minz" into the formatted 10.
        if (text.contains("$maxz")) {
            double max = sites[0].getPosition().getZ();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getZ();
                if (coordinate > max) {
                    max = coordinate;
                }
            }

            textField.setText(text = text.replace("$maxz", context.formatVert(max)));
        }

        if (text.contains("$minz")) {
            double min = sites[0].getPosition().getZ();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getZ();
                if (coordinate < min) {
                    min = coordinate;
                }
            }

            textField.setText(text = text.replace("$minz", context.formatVert(min)));
        }

        if (text.contains("$maxx")) {
            double max = sites[0].getPosition().getX();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getX();
                if (coordinate > max) {
                    max = coordinate;
                }
            }

            textField.setText(text = text.replace("$maxx", context.formatHorr(max)));
        }

        if (text.contains("$minx")) {
            double min = sites[0].getPosition().getX();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getX();
                if (coordinate < min) {
                    min = coordinate;
                }
            }

            textField.setText(text = text.replace("$minx", context.formatHorr(min)));
        }

        if (text.contains("$maxy")) {
            double max = sites[0].getPosition().getY();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getY();
                if (coordinate > max) {
                    max = coordinate;
                }
            }

            textField.setText(text = text.replace("$maxy", context.formatHorr(max)));
        }

        if (text.contains("$miny")) {
            double min = sites[0].getPosition().getY();

            for (final Site site : sites) {
                final double coordinate = site.getPosition().getY();
                if (coordinate < min) {
                    min = coordinate;
                }
            }

            textField.setText(text = text.replace("$miny", context.formatHorr(min)));
        }

        // The "$agerage…" tokens use the centroid of the whole selection, not of the reference
        // selection.
        if (text.contains("$ageragex")) {
            final Point3d center = selection.centroid();
            textField.setText(text = text.replace("$ageragex", context.formatHorr(center.getX())));
        }

        if (text.contains("$ageragey")) {
            final Point3d center = selection.centroid();
            textField.setText(text = text.replace("$ageragey", context.formatHorr(center.getY())));
        }

        if (text.contains("$ageragez")) {
            final Point3d center = selection.centroid();
            textField.setText(text = text.replace("$ageragez", context.formatVert(center.getZ())));
        }

        // The "$first…" tokens read sites[0] only, so their values depend on the order of the
        // selection.
        if (text.contains("$firstz")) {
            final double value = sites[0].getPosition().getZ();
            textField.setText(text = text.replace("$firstz", context.formatVert(value)));
        }

        if (text.contains("$firstid")) {
            final String value = sites[0].getName();
            textField.setText(text = text.replace("$firstid", value));
        }

        if (text.contains("$firstop")) {
            // "$firstop" takes the first site's "operator" option as its replacement text.
            final String value = sites[0].getOptions().get("operator");
            textField.setText(text = text.replace("$firstop", value));
        }

        if (text.contains("$firstx")) {
            final double value = sites[0].getPosition().getX();
            textField.setText(text = text.replace("$firstx", context.formatHorr(value)));
        }

        if (text.contains("$firsty")) {
            final double value = sites[0].getPosition().getY();
            textField.setText(text = text.replace("$firsty", context.formatHorr(value)));
        }

        // This puts back the project path that capturePreset turned into "$prjpath", so a preset
        // saved in one project expands against the current one.
        if (text.contains("$prjpath")) {
            textField.setText(text = text.replace("$prjpath", this.projectPath));
        }

        // The "$selectedID/X/Y/Z" tokens come from the first reference site. An empty reference
        // selection returns early, leaving these tokens in the text while earlier replacements
        // stay applied.
        if (this.referenceSelection != null) {
            if (text.contains("$selected")) {
                final Site[] referenceSites = this.referenceSelection.getItems();
                if (referenceSites.length <= 0) {
                    return;
                }

                textField.setText(text = text.replace("$selectedID", referenceSites[0].getName())
                        .replace("$selectedX", context.formatHorr(referenceSites[0].getPosition().getX()))
                        .replace("$selectedY", context.formatHorr(referenceSites[0].getPosition().getY()))
                        .replace("$selectedZ", context.formatHorr(referenceSites[0].getPosition().getZ()))
                );
            }
        }
    }

    @Override
    public final PanelType getPanelType() {
        return PanelType.Calculate;
    }

    /**
     * Swaps the single child of verticalContainer for the sector or two-point panel. The frame is
     * revalidated and repainted so the new panel is laid out and shown immediately.
     */
    private void showView(final boolean cylindrical) {
        verticalContainer.removeAll();
        verticalContainer.add(cylindrical ? verticalSectorPanel : verticalPointsPanel);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Builds one vertical section per direction, from the minimum to the maximum direction. Each
     * section crosses the center horizontally at ±horExt and spans centerZ ± vertExt. Any parse
     * failure returns an empty array, which the caller turns into an error.
     */
    private static VerticalSegment[] buildSegments(final String centerXStr, final String centerYStr, final String centerZStr, final String verticalExtStr, final String horizontalExtStr, final String dirMinStr, final String dirMaxStr, final String dirStepStr) {

        try {
            final double centerX = Double.parseDouble(centerXStr);
            final double centerY = Double.parseDouble(centerYStr);
            final double centerZ = Double.parseDouble(centerZStr);

            final double vertExt = Double.parseDouble(verticalExtStr);
            final double horExt = Double.parseDouble(horizontalExtStr);

            // Directions are turned into trigonometric angles with 90 − d, so d = 0 points along
            // +Y and d = 90 along +X. With the defaults 0 and 170, the range becomes 90 down to
            // −80, and it is swapped below.
            double dirStart = 90.0 - Double.parseDouble(dirMinStr);
            double dirEnd = 90.0 - Double.parseDouble(dirMaxStr);
            // The step's sign is ignored, and a zero step becomes 1.0 so the loop always moves
            // forward.
            double dirStep = Math.abs(Double.parseDouble(dirStepStr));

            if (dirStep == 0.0) {
                dirStep = 1.0;
            }

            final List<VerticalSegment> segments = new ArrayList<>();

            if (dirStart > dirEnd) {
                final double tmp = dirStart;
                dirStart = dirEnd;
                dirEnd = tmp;
            }

            // The loop includes both ends. With the defaults (−80 to 90 in steps of 10), it
            // produces 18 sections.
            for (double dir = dirStart; dir <= dirEnd; dir += dirStep) {
                final double cos = Math.cos(dir * Math.PI / 180.0);
                final double sin = Math.sin(dir * Math.PI / 180.0);

                final double x2 = centerX + horExt * cos;
                final double x1 = centerX - horExt * cos;

                final double y2 = centerY + horExt * sin;
                final double y1 = centerY - horExt * sin;

                final double z2 = centerZ + vertExt;
                final double z1 = centerZ - vertExt;

                // The first endpoint is the + side at the lower height, and the second is the −
                // side at the higher height. For example, center (0,0,50), horExt 1000, vertExt
                // 100 and d = 0 give roughly (0,1000,−50) to (0,−1000,150) with angle 90.
                final VerticalSegment segment = new VerticalSegment(x2, y2, Math.min(z1, z2), x1, y1, Math.max(z1, z2), dir);
                segments.add(segment);
            }

            return segments.toArray(new VerticalSegment[0]);

        } catch (Exception ex) {
            return new VerticalSegment[0];
        }
    }
}
