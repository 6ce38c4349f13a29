/*
 * Builds the settings dialog: a tabbed Swing form with nine tabs, each a grid of labelled fields,
 * plus Save and Reload buttons. The constructor creates every control, wires the two "..." file
 * pickers and the two buttons, and then calls loadFromSettings to copy the current values from the
 * shared settings object into the controls. Save does the reverse: it writes every control back
 * into context, parses the numeric fields, persists the result with saveSettings, and reloads the
 * form so that each field shows what was actually stored. Reload re-reads the stored settings with
 * loadAll and then refreshes the controls the same way.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public final class ConfigPanel extends BasePanel {
    /**
     * Size requested for the whole panel; showConfigFrame packs the frame around it, so this sets
     * the initial dialog size.
     */
    private static Dimension PREFERRED_SIZE = new Dimension(800, 380);
    private final JTabbedPane tabbedPane;
    private final JComboBox languageBox;
    /**
     * Not final because the constructor assigns it twice, once for the GDAL picker and once for
     * the text editor picker. After construction it refers to the text editor's button, and each
     * listener is bound to the button it was attached to.
     */
    private JButton browseButton;
    private final JTextField gdalPathField;
    private final JTextField textEditorPathField;
    /**
     * The four decimals fields hold integers; Save parses them and falls back to a fixed default
     * when parsing fails.
     */
    private final JTextField decimalsHorrField;
    private final JTextField decimalsVertField;
    private final JTextField decimalsDiagField;
    private final JTextField decimalsGainField;
    private final JTextField posGroupField;
    private final JTextField coresPerSimulationField;
    private final JTextField mapRadiusField;
    private final JTextField cadastreRadiusField;
    private final JTextField workingDirectoryField;
    private final JTextField antennasDirectoryField;
    private final JComboBox measFileTypeBox;
    private final JTextField measDateField;
    private final JCheckBox showAboutOnStartBox;
    private final JCheckBox showProtoPanelBox;
    private final JCheckBox fullPathInTabBox;
    private final JCheckBox startMaximizedBox;
    private final JCheckBox selectOnTabBox;
    private final JCheckBox warnOverwriteBox;
    private final JCheckBox askShpFilenameBox;
    private final JCheckBox warnOverwriteDbBox;
    private final JTextField exportFontXlsField;
    private final JCheckBox recallLastCalcBox;
    private final JCheckBox gainFileBox;
    private final JCheckBox diagCheckBox;
    private final JCheckBox createPrjBox;
    private final JCheckBox xlsxDefaultBox;
    private final JCheckBox checkTiltBox;
    private final JCheckBox saveEmptyBox;
    private final JComboBox interpBox;
    private final JTextField calcGridAlignField;
    private final JCheckBox calcGridZ0Box;
    private final JComboBox cartographyBox;
    private final JComboBox btsReadBox;
    private final JComboBox btsWriteBox;
    private final JTextField exportDiagramsFolderField;
    private final JCheckBox exportDiagramsInLibraryBox;
    private final JCheckBox importAttenuationRawBox;
    private final JTextField nameField;
    private final JTextField phoneField;
    private final JTextField usernameField;
    /**
     * A JPasswordField, so Save reads it through getPassword and builds a String from the returned
     * characters.
     */
    private final JPasswordField passwordField;
    private final JButton saveButton;
    private final JButton reloadButton;
    private final JTextField gainSmallErrorField;
    private final JTextField gainCriticalErrorField;
    private final JTextField cellDirectionArrowField;
    private final JTextField proxyHostnameField;
    private final JTextField proxyPortField;
    private final JTextField proxyUsernameField;
    private final JTextField proxyPasswordField;
    private final JComboBox respDefaultTypeBox;
    private final JTextField respDefaultLimitField;
    private final JComboBox projectFiletypeBox;
    /**
     * Order matters: Save and loadFromSettings treat index 0 as Italian and any other index as
     * English. Reordering these names without changing both methods would swap the language that
     * gets stored.
     */
    private final String[] languageNames = new String[]{"Italiano", "English"};

    /**
     * Entry point for the dialog. Each call builds a new panel and a new frame, so the controls
     * start from the current settings values every time. The frame is centred after pack so that
     * its final size is already known when the position is computed.
     */
    public static void showConfigFrame(final Settings settings) {
        final String frameTitle = settings.translate("TitleConfiguration");
        final ConfigPanel panel = new ConfigPanel(settings);
        final JFrame frame = new JFrame(frameTitle);
        SwingHelper.setFrameIcon(frame);
        frame.add(panel);
        frame.pack();
        AppUtils.centerFrame(frame);
        frame.setVisible(true);
    }

    /**
     * Private, so panels are created only through showConfigFrame. The order is: create the
     * controls, lay them out into tabs, attach the listeners, and load the values last. This lets
     * loadFromSettings find every control already built.
     */
    private ConfigPanel(final Settings settings) {
        super(settings);
        this.tabbedPane = new JTabbedPane();
        this.languageBox = new JComboBox(this.languageNames);
        (this.gdalPathField = new JTextField()).setToolTipText(settings.translate("ConfigTGdalPath"));
        // Read-only, so the GDAL path changes only through the "..." picker below or through
        // loadFromSettings. The text editor path on the next lines follows the same rule.
        this.gdalPathField.setEditable(false);
        (this.textEditorPathField = new JTextField()).setToolTipText(settings.translate("ConfigTextEditorPath"));
        this.textEditorPathField.setEditable(false);
        mapRadiusField = new JTextField();
        this.mapRadiusField.setToolTipText(settings.translate("ConfigTSemilatoQuad"));
        cadastreRadiusField = new JTextField();
        this.cadastreRadiusField.setToolTipText(settings.translate("ConfigTAreaPrees"));
        workingDirectoryField = new JTextField();
        this.workingDirectoryField.setToolTipText(settings.translate("ConfigTDefaultWorkFolder"));
        antennasDirectoryField = new JTextField();
        // Filled from MeasFileType.items and handled by index. Save maps the index with
        // MeasFileType.fromIndex and loadFromSettings maps back with indexOf, so the item order
        // must match those two methods.
        measFileTypeBox = new JComboBox(MeasFileType.items);
        measDateField = new JTextField();
        this.measDateField.setToolTipText(settings.translate("ConfigTMeasDate"));
        showAboutOnStartBox = new JCheckBox(settings.translate("Active"));
        this.showAboutOnStartBox.setToolTipText(settings.translate("ConfigTShowAboutOnStart"));
        showProtoPanelBox = new JCheckBox(settings.translate("Active"));
        this.showProtoPanelBox.setToolTipText(settings.translate("ConfigTShowProtoPanel"));
        fullPathInTabBox = new JCheckBox(settings.translate("Active"));
        this.fullPathInTabBox.setToolTipText(settings.translate("ConfigTFullPathNameInTab"));
        startMaximizedBox = new JCheckBox(settings.translate("Active"));
        this.startMaximizedBox.setToolTipText(settings.translate("ConfigTStartMaximized"));
        selectOnTabBox = new JCheckBox(settings.translate("Active"));
        this.selectOnTabBox.setToolTipText(settings.translate("ConfigTSelectOnTab"));
        warnOverwriteBox = new JCheckBox(settings.translate("Active"));
        this.warnOverwriteBox.setToolTipText(settings.translate("ConfigTWarnOverwrite"));
        askShpFilenameBox = new JCheckBox(settings.translate("Active"));
        this.askShpFilenameBox.setToolTipText(settings.translate("ConfigTAskForSHPExportFilename"));
        warnOverwriteDbBox = new JCheckBox(settings.translate("Active"));
        this.warnOverwriteDbBox.setToolTipText(settings.translate("ConfigTwarnOverwriteOnDBExport"));
        // Starts with the font from settings, but loadFromSettings at the end of the constructor
        // overwrites it with context.exportFont anyway.
        exportFontXlsField = new JTextField(settings.exportFont);
        this.exportFontXlsField.setToolTipText(settings.translate("ConfigTexportFontXLS"));
        recallLastCalcBox = new JCheckBox(settings.translate("Active"));
        this.recallLastCalcBox.setToolTipText(settings.translate("ConfigTRecallLastCalc"));
        gainFileBox = new JCheckBox(settings.translate("Active"));
        this.gainFileBox.setToolTipText(settings.translate("ConfigTgain"));
        diagCheckBox = new JCheckBox(settings.translate("Active"));
        this.diagCheckBox.setToolTipText(settings.translate("ConfigTdiagCheck"));
        createPrjBox = new JCheckBox(settings.translate("Active"));
        this.createPrjBox.setToolTipText(settings.translate("ConfigTPRJCreate"));
        xlsxDefaultBox = new JCheckBox(settings.translate("Active"));
        this.xlsxDefaultBox.setToolTipText(settings.translate("ConfigTXSLXDefault"));
        checkTiltBox = new JCheckBox(settings.translate("Active"));
        this.checkTiltBox.setToolTipText(settings.translate("ConfigTCheckTilt"));
        saveEmptyBox = new JCheckBox(settings.translate("Active"));
        this.saveEmptyBox.setToolTipText(settings.translate("ConfigTSaveEmpty"));
        (this.interpBox = new JComboBox(PropagationModels.getNames())).setToolTipText(settings.translate("ConfigTInterp"));
        (this.decimalsHorrField = new JTextField()).setToolTipText(settings.translate("ConfigTCypXY"));
        (this.decimalsVertField = new JTextField()).setToolTipText(settings.translate("ConfigTCypZ"));
        decimalsDiagField = new JTextField();
        this.decimalsDiagField.setToolTipText(settings.translate("ConfigTCypDiag"));
        decimalsGainField = new JTextField();
        this.decimalsGainField.setToolTipText(settings.translate("ConfigTCypGain"));
        this.gainSmallErrorField = new JTextField();
        this.gainSmallErrorField.setToolTipText(settings.translate("ConfigTCheckGain"));
        this.gainCriticalErrorField = new JTextField();
        this.gainCriticalErrorField.setToolTipText(settings.translate("ConfigTCheckGain"));
        posGroupField = new JTextField();
        this.posGroupField.setToolTipText(settings.translate("ConfigTPosGroup"));
        coresPerSimulationField = new JTextField();
        this.coresPerSimulationField.setToolTipText(settings.translate("ConfigTCoresPerSimulation"));
        calcGridAlignField = new JTextField();
        this.calcGridAlignField.setToolTipText(settings.translate("ConfigTCalcGridAlign"));
        calcGridZ0Box = new JCheckBox(settings.translate("Active"));
        this.calcGridZ0Box.setToolTipText(settings.translate("ConfigTcalcGridZ0"));
        // These three boxes share the list from dataSourceNames(). They are selected by data
        // source name on load and stored by the selected string on save.
        cartographyBox = new JComboBox(settings.dataSourceNames());
        btsReadBox = new JComboBox(settings.dataSourceNames());
        btsWriteBox = new JComboBox(settings.dataSourceNames());
        exportDiagramsFolderField = new JTextField();
        exportDiagramsInLibraryBox = new JCheckBox(settings.translate("Active"));
        importAttenuationRawBox = new JCheckBox(settings.translate("Active"));
        nameField = new JTextField();
        phoneField = new JTextField();
        usernameField = new JTextField();
        passwordField = new JPasswordField();
        this.cellDirectionArrowField = new JTextField();
        this.proxyHostnameField = new JTextField();
        this.proxyPortField = new JTextField();
        this.proxyUsernameField = new JTextField();
        this.proxyPasswordField = new JTextField();
        // Filled from VolumePanel.SHAPES; the selected string itself is what Save stores.
        this.respDefaultTypeBox = new JComboBox(VolumePanel.SHAPES);
        this.respDefaultLimitField = new JTextField();
        this.projectFiletypeBox = new JComboBox(Config.getAll());
        // Eight slots holding four label/control pairs in display order: working folder, GDAL
        // path, antennas folder, text editor. The other tab arrays below follow the same
        // alternating label-then-control layout.
        final Component[] pathComponents = new Component[8];
        pathComponents[0] = new JLabel(settings.translate("ConfigWorkingDirectory") + ":");
        // A directory picker built by AppUtils around the working folder field.
        pathComponents[1] = AppUtils.directoryPickerPanel(this, this.workingDirectoryField, settings.translate("ConfigSelectWorking"));
        pathComponents[2] = new JLabel(settings.translate("ConfigGDALPath") + ":");
        final String gdalDialogTitle = settings.translate("SelectGdalPath");
        final JPanel gdalPanel = new JPanel();
        gdalPanel.setLayout(new BorderLayout());
        this.browseButton = new JButton("...");
        // Opens a directory-only chooser that starts at the CLI fallback path. Before accepting a
        // folder it checks for an ogr2ogr executable with or without ".exe". For example, choosing
        // /opt/gdal with neither /opt/gdal/ogr2ogr nor /opt/gdal/ogr2ogr.exe present asks the user
        // to confirm.
        this.browseButton.addActionListener(event -> {
            final JFileChooser chooser = new JFileChooser(Cli.instance.getFallbackPath());
            chooser.setDialogTitle(gdalDialogTitle);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Turning off the accept-all filter leaves only the chooser's own directory handling.
            chooser.setAcceptAllFileFilterUsed(false);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                final String absolutePath = chooser.getSelectedFile().getAbsolutePath();
                final String ogrPath = absolutePath + AppUtils.fileSeparator + "ogr2ogr";
                // ask for confirmation when the chosen folder doesn't contain ogr2ogr
                if (!new File(ogrPath).exists() && !new File(ogrPath + ".exe").exists()
                        && !AppUtils.confirmYesNo(this, absolutePath + "\n" + this.context.translate("ConfigCheckGDal"), this.context.translate("Warning"))) {
                    // Declining the confirmation leaves the field's previous text untouched.
                    return;
                }
                // Reached either when ogr2ogr was found or when the user confirmed the folder
                // anyway. Only the field changes here; context.gdalPath is updated on Save.
                this.gdalPathField.setText(absolutePath);
            }
        });
        gdalPanel.add(this.gdalPathField, "Center");
        gdalPanel.add(this.browseButton, "East");
        pathComponents[3] = gdalPanel;
        pathComponents[4] = new JLabel(settings.translate("ConfigAntennasDirectory") + ":");
        pathComponents[5] = AppUtils.directoryPickerPanel(this, this.antennasDirectoryField, settings.translate("ConfigTAntennasDirectory"));
        pathComponents[6] = new JLabel(settings.translate("ConfigTextEditorPath") + ":");
        final String textEditorDialogTitle = settings.translate("ConfigTextEditor");
        final JPanel textEditorPanel = new JPanel();
        textEditorPanel.setLayout(new BorderLayout());
        // A new button for the second picker. The field is reassigned here, but the GDAL button
        // keeps its own listener and its place in gdalPanel.
        this.browseButton = new JButton("...");
        // Unlike the GDAL picker, this chooser keeps the default file selection mode, so it
        // selects an executable file and does no existence check.
        this.browseButton.addActionListener(event -> {
            final JFileChooser chooser = new JFileChooser(Cli.instance.getFallbackPath());
            chooser.setDialogTitle(textEditorDialogTitle);
            chooser.setAcceptAllFileFilterUsed(false);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                this.textEditorPathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        textEditorPanel.add(this.textEditorPathField, "Center");
        textEditorPanel.add(this.browseButton, "East");
        pathComponents[7] = textEditorPanel;
        // The Folders tab; the arrays below build the other eight tabs in the same way.
        final JPanel tabPathPanel = SwingHelper.gridPanel(pathComponents);
        final JPanel displayingPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(" " + settings.translate("TitleLanguage") + ":"), this.languageBox,
                new JLabel(settings.translate("ConfigShowAbout") + ":"), showAboutOnStartBox, new JLabel(settings.translate("ConfigSelectText") + ":"),
                selectOnTabBox, new JLabel(settings.translate("ConfigShowProtoPanel") + ":"), showProtoPanelBox,
                new JLabel(settings.translate("ConfigShowFullPathNameInTab") + ":"), fullPathInTabBox, new JLabel(settings.translate("ConfigStartMaximized") + ":"),
                startMaximizedBox
        });
        final JPanel dataSourcePanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("ConfigDSChart") + ":"), cartographyBox, new JLabel(settings.translate("ConfigDTBTSR") + ":"),
                btsReadBox, new JLabel(settings.translate("ConfigDTBTSW") + ":"), btsWriteBox,
                new JLabel(settings.translate("ConfigDTSExportDiagramsFolder") + ":"), exportDiagramsFolderField, new JLabel(settings.translate("ConfigDTSExportDiagramsInLibrary") + ":"),
                exportDiagramsInLibraryBox, new JLabel(settings.translate("ConfigDTSImportAttenuationRaw") + ":"), importAttenuationRawBox
        });
        final JPanel exportPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("ConfigMapRadius") + ":"), mapRadiusField, new JLabel(settings.translate("ConfigCypH") + ":"),
                this.decimalsHorrField, new JLabel(settings.translate("ConfigCypV") + ":"), this.decimalsVertField,
                new JLabel(settings.translate("ConfigCypDiag") + ":"), decimalsDiagField, new JLabel(settings.translate("ConfigCypGain") + ":"),
                decimalsGainField, new JLabel(settings.translate("ConfigCreatePRJExist") + ":"), createPrjBox,
                new JLabel(settings.translate("ConfigXLSXDefault") + ":"), xlsxDefaultBox, new JLabel(settings.translate("ConfigAskForSHPExportFilename") + ":"),
                askShpFilenameBox, new JLabel(settings.translate("ConfigWarnOverwriteOnDBExport") + ":"), warnOverwriteDbBox,
                new JLabel(settings.translate("ConfigExportFontXLS") + ":"), exportFontXlsField
        });
        final JPanel calculationPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("ConfigInterp") + ":"), this.interpBox, new JLabel(settings.translate("ConfigCalcGridAlign") + ":"),
                this.calcGridAlignField, new JLabel(settings.translate("ConfigCalcGridZ0") + ":"), this.calcGridZ0Box,
                new JLabel(settings.translate("ConfigGainFile") + ":"), gainFileBox, new JLabel(settings.translate("ConfigAskOverwrite") + ":"),
                warnOverwriteBox, new JLabel(settings.translate("ConfigRespDefaultType") + ":"), this.respDefaultTypeBox,
                new JLabel(settings.translate("ConfigRespDefaultLimit") + ":"), this.respDefaultLimitField, new JLabel(settings.translate("ConfigGroup") + ":"),
                posGroupField, new JLabel(settings.translate("CoresPerSimulation") + ":"), coresPerSimulationField,
                new JLabel(settings.translate("ConfigSaveEmpty") + ":"), saveEmptyBox, new JLabel(settings.translate("ConfigRecallCalc") + ":"),
                recallLastCalcBox
        });
        final JPanel cataloguePanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("ConfigRadMap") + ":"), cadastreRadiusField, new JLabel(settings.translate("ConfigTypeMeasFile") + ":"),
                measFileTypeBox, new JLabel(settings.translate("ConfigMeasDate") + ":"), measDateField,
                new JLabel(settings.translate("ConfigCellDirectionArrow") + ":"), this.cellDirectionArrowField
        });
        final JPanel checkPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("ConfigDoCheckDiag") + ":"), diagCheckBox, new JLabel(settings.translate("ConfigDiCheckTilt") + ":"),
                checkTiltBox, new JLabel(settings.translate("ConfigDiCheckGainL") + ":"), this.gainSmallErrorField,
                new JLabel(settings.translate("ConfigDiCheckGainH") + ":"), this.gainCriticalErrorField
        });
        final JPanel personalPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("Name") + ":"), nameField, new JLabel(settings.translate("Phone") + ":"),
                phoneField, new JLabel(settings.translate("Username") + ":"), this.usernameField,
                new JLabel(settings.translate("Password") + ":"), passwordField
        });
        final JPanel proxyPanel = SwingHelper.gridPanel(new Component[] {
                new JLabel(settings.translate("Hostname") + ":"), this.proxyHostnameField, new JLabel(settings.translate("Port") + ":"),
                this.proxyPortField, new JLabel(settings.translate("Username") + ":"), this.proxyUsernameField,
                new JLabel(settings.translate("Password") + ":"), this.proxyPasswordField
        });
        // Tabs are added in this order, which is also the order they appear in.
        this.tabbedPane.add(tabPathPanel, settings.translate("Folders"));
        this.tabbedPane.add(displayingPanel, settings.translate("Displaying"));
        this.tabbedPane.add(dataSourcePanel, settings.translate("DataSources"));
        this.tabbedPane.add(exportPanel, settings.translate("Export"));
        this.tabbedPane.add(calculationPanel, settings.translate("ConfigCalc"));
        this.tabbedPane.add(cataloguePanel, settings.translate("ConfigCata"));
        this.tabbedPane.add(checkPanel, settings.translate("ConfigChecks"));
        this.tabbedPane.add(personalPanel, settings.translate("ConfigPersonal"));
        this.tabbedPane.add(proxyPanel, settings.translate("ConfigProxy"));
        this.saveButton = new JButton(settings.translate("Save"));
        this.reloadButton = new JButton(settings.translate("Reload"));
        // Writes every control into context, in the order shown, and then persists the result.
        // Checkboxes and plain text fields are copied directly. Numeric fields are parsed one at a
        // time, so a bad value shows a message and the save still continues through the remaining
        // fields.
        this.saveButton.addActionListener(event -> {
            boolean wantRestart = false;
            // A restart is requested only when the chosen language differs from the current
            // locale's language. For example, picking Italiano while the locale is already "it"
            // changes nothing.
            if (this.languageBox.getSelectedIndex() == 0) {
                if (!this.context.messages.locale.getLanguage().equalsIgnoreCase("it")) {
                    this.context.setLocale("it", "IT");
                    wantRestart = true;
                }
            } else if (!this.context.messages.locale.getLanguage().equalsIgnoreCase("en")) {
                this.context.setLocale("en", "US");
                wantRestart = true;
            }
            if (wantRestart) {
                // The locale has already been switched by setLocale, but the message tells the
                // user the change only applies after a restart.
                AppUtils.showMessage(this.context.translate("MsgChangesOnRestart"), this.context.translate("TitleChangesOnRestart"));
            }
            this.context.gdalPath = this.gdalPathField.getText();
            this.context.textEditorPath = this.textEditorPathField.getText();
            this.context.displayAboutPanel = this.showAboutOnStartBox.isSelected();
            this.context.onTabSelectAll = this.selectOnTabBox.isSelected();
            this.context.showProtoPanel = this.showProtoPanelBox.isSelected();
            this.context.showFullPathNameInTab = this.fullPathInTabBox.isSelected();
            this.context.startMaximized = this.startMaximizedBox.isSelected();
            this.context.checkAntennasTilts = this.checkTiltBox.isSelected();
            this.context.checkAntennasPreesistenti = this.diagCheckBox.isSelected();
            this.context.createPreesistentiFromQgis = this.createPrjBox.isSelected();
            this.context.preesistentiXls = this.xlsxDefaultBox.isSelected();
            this.context.askForSHPExportFilename = this.askShpFilenameBox.isSelected();
            this.context.savePrjOnDBExport = this.warnOverwriteDbBox.isSelected();
            this.context.exportFont = this.exportFontXlsField.getText();
            this.context.saveEmpty = this.saveEmptyBox.isSelected();
            this.context.saveLastCalcSettings = recallLastCalcBox.isSelected();
            this.context.useGainFromAntenna = gainFileBox.isSelected();
            this.context.warnOverwriteSimulations = this.warnOverwriteBox.isSelected();
            this.context.calcGridZ0 = this.calcGridZ0Box.isSelected();
            // The three double fields follow the same rule: empty text stores 0.0, valid text is
            // parsed, and invalid text shows a warning while leaving the previous value in
            // context.
            try {
                if (!this.calcGridAlignField.getText().isEmpty()) {
                    // For example, "12.5" stores 12.5, while "12,5" throws and leaves
                    // calcGridAlign as it was.
                    this.context.calcGridAlign = Double.parseDouble(this.calcGridAlignField.getText());
                }
                else {
                    this.context.calcGridAlign = 0.0D;
                }
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCalcGridAlign"), this.context.translate("Warning"));
            }
            try {
                if (!this.gainSmallErrorField.getText().isEmpty()) {
                    this.context.gainSmallErrorThreshold = Double.parseDouble(this.gainSmallErrorField.getText());
                }
                else {
                    this.context.gainSmallErrorThreshold = 0.0D;
                }
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckGainS"), this.context.translate("Warning"));
            }
            try {
                if (!this.gainCriticalErrorField.getText().isEmpty()) {
                    this.context.gainCriticalErrorThreshold = Double.parseDouble(this.gainCriticalErrorField.getText());
                }
                else {
                    this.context.gainCriticalErrorThreshold = 0.0D;
                }
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckGainH"), this.context.translate("Warning"));
            }
            // Maps by index rather than by name, relying on PropagationModels.get matching
            // getNames' order.
            this.context.interpolationMode = PropagationModels.get(this.interpBox.getSelectedIndex());
            this.context.mapRadius = this.mapRadiusField.getText();
            this.context.cadastreRadius = this.cadastreRadiusField.getText();
            this.context.exportDiagramsFolder = this.exportDiagramsFolderField.getText();
            this.context.exportDiagramsInLibrary = exportDiagramsInLibraryBox.isSelected();
            this.context.importAttenuationRaw = importAttenuationRawBox.isSelected();
            // Also moves the starting folder that both "..." choosers open in, so after a save
            // they begin in the new working folder.
            Cli.instance.setFallbackPath(this.workingDirectoryField.getText());
            this.context.workingFolder = this.workingDirectoryField.getText();
            this.context.antennasFolder = this.antennasDirectoryField.getText();
            // The file type and date are passed together through setMeasureMode, not assigned
            // separately; loadFromSettings reads them back from measureMode and measureDate.
            this.context.setMeasureMode(MeasFileType.fromIndex(this.measFileTypeBox.getSelectedIndex()), this.measDateField.getText());
            this.context.personalName = nameField.getText();
            this.context.personalPhone = phoneField.getText();
            this.context.personalUsername = usernameField.getText();
            this.context.personalPassword = new String(passwordField.getPassword());
            // Integer fields, unlike the doubles above, get a fixed fallback on failure: 1 for
            // horizontal and vertical decimals, 2 for diagram and gain decimals, 3 for grouping, 4
            // cores, 30 for the arrow length and 8080 for the proxy port. Empty text fails parsing
            // too, so a blank field takes the fallback.
            try {
                this.context.decimalsHorr = Integer.parseInt(this.decimalsHorrField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCyH"), this.context.translate("ERROR"));
                this.context.decimalsHorr = 1;
            }
            try {
                this.context.decimalsVert = Integer.parseInt(this.decimalsVertField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCyV"), this.context.translate("ERROR"));
                this.context.decimalsVert = 1;
            }
            try {
                // For example, "two" shows ConfigCheckCyDiag and stores 2. The loadFromSettings
                // call at the end then shows "2" in the field.
                this.context.decimalsDiag = Integer.parseInt(decimalsDiagField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCyDiag"), this.context.translate("ERROR"));
                this.context.decimalsDiag = 2;
            }
            try {
                this.context.decimalsGain = Integer.parseInt(decimalsGainField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCyGain"), this.context.translate("ERROR"));
                this.context.decimalsGain = 2;
            }
            try {
                this.context.minCellPositionGrouping = Integer.parseInt(this.posGroupField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckGroup"), this.context.translate("ERROR"));
                this.context.minCellPositionGrouping = 3;
            }
            try {
                this.context.coresPerSimulation = Integer.parseInt(this.coresPerSimulationField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckCoresPerSimulation"), this.context.translate("ERROR"));
                this.context.coresPerSimulation = 4;
            }
            try {
                this.context.celldirectionArrowLength = Integer.parseInt(this.cellDirectionArrowField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckDirLength"), this.context.translate("ERROR"));
                this.context.celldirectionArrowLength = 30;
            }
            this.context.proxyHost = this.proxyHostnameField.getText();
            try {
                this.context.proxyPort = Integer.parseInt(this.proxyPortField.getText());
            }
            catch (Exception ex) {
                AppUtils.showMessage(this, this.context.translate("ConfigCheckProxyPort"), this.context.translate("ERROR"));
                // Fallback port used when the port text is empty or not an integer.
                this.context.proxyPort = 8080;
            }
            this.context.proxyUsername = this.proxyUsernameField.getText();
            this.context.proxyPassword = this.proxyPasswordField.getText();
            // Selected items are cast to String, since the boxes were filled from
            // dataSourceNames(). Data sources are set through setters rather than by direct field
            // assignment.
            this.context.setDsBtsRead((String)btsReadBox.getSelectedItem());
            this.context.setDsBtsWrite((String)btsWriteBox.getSelectedItem());
            this.context.setDsCartography((String)cartographyBox.getSelectedItem());
            // Stored as the selected string taken from VolumePanel.SHAPES.
            this.context.respectVolumeType = (String) this.respDefaultTypeBox.getSelectedItem();
            // The limit must parse and be strictly positive. Zero or a negative number is forced
            // into the catch by the throw below, so for example "-5" and "abc" both keep the
            // previous respectVolumeLimit.
            try {
                double limit = Double.parseDouble(this.respDefaultLimitField.getText());
                if (limit <= 0.0D) {
                    throw new Exception("NO");
                }
                this.context.respectVolumeLimit = limit;
            } catch (Exception ex) {
                // The message quotes the rejected text so the user can see which input was
                // refused.
                AppUtils.showMessage(this, this.context.translate("ConfigCheckLimit") + ":\n\"" + this.respDefaultLimitField.getText() + "\"", this.context.translate("ERROR") + " Input");
            }
            this.context.defaultProjectFiletype = Config.fromLabel((String)this.projectFiletypeBox.getSelectedItem());
            // Persists everything gathered above to the named configuration file, including any
            // values left unchanged or replaced by fallbacks.
            this.context.saveSettings("yEM.conf");
            // Refreshes the controls from context, so rejected inputs are replaced by the values
            // that were actually stored.
            this.loadFromSettings();
        });
        // Rereads the stored configuration and refreshes the form, discarding any edits that were
        // not saved.
        this.reloadButton.addActionListener(event -> {
            this.context.loadAll();
            this.loadFromSettings();
        });
        // Tabs fill the centre; Save and Reload sit side by side in a one-row grid at the bottom.
        this.setLayout(new BorderLayout());
        this.add(this.tabbedPane, "Center");
        final JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new GridLayout(1, 2));
        actionPanel.add(this.saveButton);
        actionPanel.add(this.reloadButton);
        this.add(actionPanel, "South");
        this.setPreferredSize(ConfigPanel.PREFERRED_SIZE);
        // Checked once, at construction time. Changing the select-on-tab box affects only panels
        // built after the setting is saved.
        if (settings.onTabSelectAll) {
            this.gdalPathField.addFocusListener(SelectAllOnFocus.INSTANCE);
            this.textEditorPathField.addFocusListener(SelectAllOnFocus.INSTANCE);
            decimalsHorrField.addFocusListener(SelectAllOnFocus.INSTANCE);
            decimalsVertField.addFocusListener(SelectAllOnFocus.INSTANCE);
            decimalsDiagField.addFocusListener(SelectAllOnFocus.INSTANCE);
            decimalsGainField.addFocusListener(SelectAllOnFocus.INSTANCE);
            exportDiagramsFolderField.addFocusListener(SelectAllOnFocus.INSTANCE);
            mapRadiusField.addFocusListener(SelectAllOnFocus.INSTANCE);
            cadastreRadiusField.addFocusListener(SelectAllOnFocus.INSTANCE);
            workingDirectoryField.addFocusListener(SelectAllOnFocus.INSTANCE);
            antennasDirectoryField.addFocusListener(SelectAllOnFocus.INSTANCE);
            measDateField.addFocusListener(SelectAllOnFocus.INSTANCE);
            gainSmallErrorField.addFocusListener(SelectAllOnFocus.INSTANCE);
            gainCriticalErrorField.addFocusListener(SelectAllOnFocus.INSTANCE);
            calcGridAlignField.addFocusListener(SelectAllOnFocus.INSTANCE);
            calcGridZ0Box.addFocusListener(SelectAllOnFocus.INSTANCE);
            nameField.addFocusListener(SelectAllOnFocus.INSTANCE);
            phoneField.addFocusListener(SelectAllOnFocus.INSTANCE);
            usernameField.addFocusListener(SelectAllOnFocus.INSTANCE);
            passwordField.addFocusListener(SelectAllOnFocus.INSTANCE);
        }
        // Must run after every control exists and the listeners are attached, because it writes
        // into all of them.
        this.loadFromSettings();
    }

    /**
     * Copies the values in context into the controls. It is used at construction, after Save and
     * after Reload. Combo boxes are matched by index, by name or by label, following the same
     * conventions Save uses to read them back.
     */
    private void loadFromSettings() {
        // Any Italian locale selects index 0 and every other language selects English; a failure
        // inside this block is ignored and the selection stays as it was.
        try {
            if (this.context.messages.locale.getLanguage().equalsIgnoreCase("it")) {
                this.languageBox.setSelectedIndex(0);
            }
            else {
                this.languageBox.setSelectedIndex(1);
            }
        }
        catch (Exception ex) {}
        this.gdalPathField.setText(this.context.gdalPath);
        this.textEditorPathField.setText(this.context.textEditorPath);
        this.mapRadiusField.setText(this.context.mapRadius);
        this.cadastreRadiusField.setText(this.context.cadastreRadius);
        this.exportDiagramsFolderField.setText(this.context.exportDiagramsFolder);
        exportDiagramsInLibraryBox.setSelected(this.context.exportDiagramsInLibrary);
        importAttenuationRawBox.setSelected(this.context.importAttenuationRaw);
        this.measDateField.setText(this.context.measureDate);
        // The stored mode is converted to a box index with MeasFileType.indexOf.
        this.measFileTypeBox.setSelectedIndex(MeasFileType.indexOf(this.context.measureMode));
        this.checkTiltBox.setSelected(this.context.checkAntennasTilts);
        this.showAboutOnStartBox.setSelected(this.context.displayAboutPanel);
        this.selectOnTabBox.setSelected(this.context.onTabSelectAll);
        this.showProtoPanelBox.setSelected(this.context.showProtoPanel);
        this.fullPathInTabBox.setSelected(this.context.showFullPathNameInTab);
        this.startMaximizedBox.setSelected(this.context.startMaximized);
        this.saveEmptyBox.setSelected(this.context.saveEmpty);
        recallLastCalcBox.setSelected(this.context.saveLastCalcSettings);
        this.diagCheckBox.setSelected(this.context.checkAntennasPreesistenti);
        this.createPrjBox.setSelected(this.context.createPreesistentiFromQgis);
        this.xlsxDefaultBox.setSelected(this.context.preesistentiXls);
        this.askShpFilenameBox.setSelected(this.context.askForSHPExportFilename);
        this.warnOverwriteDbBox.setSelected(this.context.savePrjOnDBExport);
        this.calcGridZ0Box.setSelected(this.context.calcGridZ0);
        this.exportFontXlsField.setText(this.context.exportFont);
        gainFileBox.setSelected(this.context.useGainFromAntenna);
        this.warnOverwriteBox.setSelected(this.context.warnOverwriteSimulations);
        this.workingDirectoryField.setText(this.context.workingFolder);
        // Shows the folder with a separator appended, while Save stores the field text as typed,
        // so the trailing separator is included in the value written back.
        this.antennasDirectoryField.setText(this.context.antennasFolderWithSeparator());
        // Selected by model name, which works only when modelName() matches one of the strings
        // from PropagationModels.getNames().
        this.interpBox.setSelectedItem(this.context.interpolationMode.modelName());
        // Numbers are shown through string concatenation, so doubles appear in Java's default
        // form, e.g. a threshold of 0 shows as "0.0".
        this.decimalsHorrField.setText("" + this.context.decimalsHorr);
        this.decimalsVertField.setText("" + this.context.decimalsVert);
        decimalsDiagField.setText("" + this.context.decimalsDiag);
        decimalsGainField.setText("" + this.context.decimalsGain);
        this.posGroupField.setText("" + this.context.minCellPositionGrouping);
        this.coresPerSimulationField.setText("" + this.context.coresPerSimulation);
        this.gainSmallErrorField.setText("" + this.context.gainSmallErrorThreshold);
        this.gainCriticalErrorField.setText("" + this.context.gainCriticalErrorThreshold);
        this.calcGridAlignField.setText("" + this.context.calcGridAlign);
        nameField.setText(this.context.personalName);
        phoneField.setText(this.context.personalPhone);
        usernameField.setText(this.context.personalUsername);
        passwordField.setText(this.context.personalPassword);
        this.cellDirectionArrowField.setText("" + this.context.celldirectionArrowLength);
        this.proxyHostnameField.setText(this.context.proxyHost);
        this.proxyPortField.setText("" + this.context.proxyPort);
        this.proxyUsernameField.setText(this.context.proxyUsername);
        this.proxyPasswordField.setText(this.context.proxyPassword);
        // Selected by the data source's name, matching the strings in dataSourceNames(); the
        // cartography box below follows the same rule.
        this.btsReadBox.setSelectedItem(this.context.dsBtsRead.name);
        this.btsWriteBox.setSelectedItem(this.context.dsBtsWrite.name);
        this.cartographyBox.setSelectedItem(this.context.dsCartography.name);
        // Shows the stored limit, so after a rejected entry the last accepted positive value
        // reappears.
        this.respDefaultLimitField.setText("" + this.context.respectVolumeLimit);
        this.respDefaultTypeBox.setSelectedItem(this.context.respectVolumeType);
        // The box holds Config.getAll() entries and is selected by getLabel(); Save resolves the
        // choice with Config.fromLabel on the selected item.
        this.projectFiletypeBox.setSelectedItem(this.context.defaultProjectFiletype.getLabel());
    }

    /**
     * Identifies this panel as the configuration panel to code that works with panels through
     * PanelType.
     */
    @Override
    public final PanelType getPanelType() {
        return PanelType.Config;
    }
}
