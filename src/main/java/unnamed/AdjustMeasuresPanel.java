package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel where the user specifies a measurement file and a DTM file; the measurement file is rewritten, taking missing
 * heights from the DTM.
 */
public final class AdjustMeasuresPanel extends BasePanel {

    /** Frame in which this panel is shown */
    private final JFrame m_Frame;

    /**
     * When not empty, each of these replaces the matching column on every rewritten line; when
     * empty, the line's own value is kept and must be present. The note is the exception: it is
     * always written, even when empty, and column 9 of the line is discarded.
     */
    private final JTextField m_IDField, m_DateField, m_TimeField, m_NoteField, m_OperatorField;

    /**
     * The measurement file named here is read and then overwritten in place with the rewritten
     * content.
     */
    private final JTextField m_MeasureFileField, m_DTMFileField;

    /**
     * Show a parameter window where the user specifies files to be used.
     *
     * @param settings common program settings
     * @param projectPanel main window
     */
    public static void show(final Settings settings, final ProjectPanel projectPanel) {
        // Create window
        final JFrame frame = new JFrame(settings.translate("AdjustMeasures"));
        // The panel gets the frame so that its OK and Cancel buttons can dispose the window.
        frame.add(new AdjustMeasuresPanel(settings, projectPanel, frame));
        frame.pack();
        AppUtils.centerFrame(frame);
        frame.setVisible(true);
    }

    /**
     * Constructor
     *
     * @param settings common program settings
     * @param projectPanel main window
     * @param frame    frame this dialog belongs to
     */
    private AdjustMeasuresPanel(final Settings settings, final ProjectPanel projectPanel, final JFrame frame) {
        super(settings);
        m_Frame = frame;
        setLayout(new BorderLayout());
        { // Main layout
            // First a panel with file pickers and text fields
            final JPanel panel = new JPanel();
            // Two columns and any number of rows, so labels and editors must be added in pairs or
            // every later row shifts.
            panel.setLayout(new GridLayout(0, 2));
            { // Id, date, time, note and operator fields
                m_IDField = new JTextField();
                m_DateField = new JTextField();
                // Default time range. The time column of a line is only required when this field
                // is cleared.
                m_TimeField = new JTextField("10.00:13.00");
                m_NoteField = new JTextField();
                // Preset with the last whitespace-separated word of the user's name, lower-cased;
                // "First Last" gives "last".
                m_OperatorField = new JTextField(lastWord(settings.personalName));
            }
            // Measurement file label and textfield
            m_MeasureFileField = new JTextField();
            // DTM file label and textfield
            m_DTMFileField = new JTextField();
            {
                panel.add(new JLabel(settings.translate("FileMeasurement") + " :"));
                panel.add(AppUtils.filePickerPanel(this, m_MeasureFileField, settings.translate("OpenMeasureFile"), "txt"));
                panel.add(new JLabel(settings.translate("FileDTM") + " :"));
                panel.add(AppUtils.filePickerPanel(this, m_DTMFileField, settings.translate("OpenDTMXYZ"), "xyz"));
                panel.add(new JLabel(settings.translate("ID") + ":"));
                panel.add(m_IDField);
                panel.add(new JLabel(settings.translate("Date") + ":"));
                panel.add(m_DateField);
                panel.add(new JLabel(settings.translate("Time") + ":"));
                panel.add(m_TimeField);
                panel.add(new JLabel(settings.translate("Note") + ":"));
                panel.add(m_NoteField);
                panel.add(new JLabel(settings.translate("Operator") + ":"));
                panel.add(m_OperatorField);
            }
            add(panel, BorderLayout.CENTER);
            // Default values for paths
            loadDefaultFiles(projectPanel);
            // OK/CANCEL buttons
            final JPanel btnPanel = new JPanel();
            btnPanel.setLayout(new FlowLayout());
            add(btnPanel, BorderLayout.SOUTH);
            {
                final JButton btnOK = new JButton(settings.translate("OK"));
                // Every line is validated and the whole output is built in memory before anything
                // is written. Any failure returns before the write, so the measurement file is
                // only overwritten when all lines passed.
                btnOK.addActionListener(e -> {
                    // Check that Measurement file is defined
                    if (m_MeasureFileField.getText().isEmpty()) {
                        // Show error
                        AppUtils.showMessage(this, context.translate("SelectMeasureFile"),
                                context.translate("ERROR"));
                        // Terminate
                        return;
                    }
                    // Try open DTM
                    AntennaPattern demGrid = null;
                    try {
                        // The DTM is optional. When no path is given it stays null, and then only
                        // lines with a numeric ground height in column 7 can be processed.
                        if (!m_DTMFileField.getText().isEmpty()) {
                            // Any exception while loading aborts the command rather than
                            // continuing without a DTM.
                            demGrid = Cli.terrainFromFile(m_DTMFileField.getText()).read(context,
                                    true);
                        }
                    }
                    catch (final Exception ex) {
                        // Show error
                        AppUtils.showMessage(this, context.translate("ErrorReadingDTM"),
                                context.translate("ERROR"));
                        // Terminate
                        return;
                    }
                    // Try open Measurement file
                    final String measureFileContent;
                    try {
                        measureFileContent = AppUtils.readText(m_MeasureFileField.getText());
                    }
                    catch (final IOException ex) {
                        // Show error
                        AppUtils.showMessage(this, context.translate("ErrorOpeningMeasureFile"),
                                context.translate("ERROR"));
                        // Terminate
                        return;
                    }
                    // Split lines of the measurement file
                    final String[] lines = measureFileContent.split("\n");
                    // Check minimum record size
                    if (lines.length < 2) {
                        // Show error
                        AppUtils.showMessage(this, context.translate("ErrorMeasureFileEmpty"),
                                context.translate("ERROR"));
                        // Terminate
                        return;
                    }
                    // Start building new measurement file content
                    StringBuilder newFileContent = new StringBuilder(
                            "\"ID_ARPA\",\"ID_INTERVENTO\",\"DT_MISURA\",\"FASCIA_ORA\",\"VALORE\",\"INDIRIZZO\",\"INT_EST\",\"QUOTA_SLM\",\"QUOTA_MIS\",\"NOTEVARIE\",\"OPERATORE\",\"SIMULATO_MISURATO\",\"UTMX\",\"UTMY\",\"DESCRIZIONE\",\"TIPOLOGIA\"\n");
                    // Loop lines of measurement file
                    try {
                        // Line 0 is the header and is replaced by the fixed header above. The
                        // index used in error messages counts that header as 0, and blank lines
                        // still advance it, so it matches the position in the file.
                        for (int i = 1; i < lines.length; ++i) {
                            final String line = lines[i];
                            // Lines are ignored when empty
                            if (line.trim().isEmpty()) {
                                // Blank lines are dropped from the output.
                                continue;
                            }
                            // Split by comma
                            final String[] fields = line.split(",");
                            // Get x coordinate
                            final String xStr = fields[12];
                            // Each line needs at least 14 comma-separated fields (up to index 13).
                            // Commas inside quotes are not treated specially, and split drops
                            // trailing empty fields. A shorter array throws, and the outer catch
                            // aborts the whole rewrite.
                            final double x;
                            try {
                                // x and y must parse even when heights are given, because they are
                                // copied verbatim into the output.
                                x = Double.parseDouble(xStr);
                            }
                            catch (final Exception ex) {
                                throw new Exception(context.translate("ErrorReadingX") + i);
                            }
                            // Get y coordinate
                            final String yStr = fields[13];
                            final double y;
                            try {
                                y = Double.parseDouble(yStr);
                            }
                            catch (final Exception ex) {
                                throw new Exception(context.translate("ErrorReadingY") + i);
                            }
                            // Get quota
                            String quotaStr = fields[7];
                            // Get quota meas
                            String quotaMisStr = fields[8];
                            // Check for a number, else build heights from DTM
                            double groundZ = 0.0;
                            // If column 7 parses, it is kept as written, and column 8 is kept when
                            // numeric or else set to column 7 + 1.5. If column 7 does not parse,
                            // both heights come from the DTM at (x, y). For example, a ground
                            // value of 120 gives QUOTA_SLM 120 and QUOTA_MIS 121.5, formatted with
                            // decimalsVert decimals.
                            double quota;
                            try {
                                quota = Double.parseDouble(quotaStr);
                                // Check that the measurement height is a number
                                try {
                                    Double.parseDouble(quotaMisStr);
                                }
                                catch (final Exception ex) {
                                    // Use ground Z + 1.5
                                    groundZ = quota;
                                    quotaMisStr = AppUtils.formatDecimal(groundZ + 1.5, context.decimalsVert);
                                }
                            }
                            catch (final Exception ex) {
                                // No heights specified, get it from DTM
                                if (demGrid == null) {
                                    // DTM object is null, because either file is unspecified or it was not possible to
                                    // load
                                    throw new Exception(context.translate("ErrorDTMUndefined") + i);
                                }
                                // Get ground Z from DTM
                                groundZ = demGrid.gainAt(x, y);
                                // Compute quota
                                quotaStr = AppUtils.formatDecimal(groundZ, context.decimalsVert);
                                // Use ground Z + 1.5
                                quotaMisStr = AppUtils.formatDecimal(groundZ + 1.5, context.decimalsVert);
                            }
                            // Ok the line is valid, append in file
                            // ID ARPA
                            newFileContent.append(fields[0]);
                            // Columns must be appended in the same order as the 16 names in the
                            // header.
                            newFileContent.append(",");
                            // ID Intervento
                            if (m_IDField.getText().isEmpty()) {
                                // When the user did not specify the EDDIR id, the original line must have one
                                if (fields[1].isEmpty()) {
                                    throw new Exception(context.translate("EddirNotSpecified") + i);
                                }
                            }
                            // A non-empty ID field overrides the ID of every line.
                            newFileContent.append(m_IDField.getText().isEmpty() ? fields[1] : m_IDField.getText());
                            newFileContent.append(",");
                            // Date
                            // When the line has no date, the date entered by the user must be valid
                            if (fields[2].isEmpty()) {
                                try {
                                    // This check runs only when the line has no date. Parsing is
                                    // strict dd/MM/yyyy and non-lenient, so an out-of-range day or
                                    // month is rejected instead of rolled over. An empty date
                                    // field also fails here.
                                    final DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
                                    fmt.setLenient(false);
                                    fmt.parse(m_DateField.getText());
                                }
                                catch (final Exception ex) {
                                    throw new Exception(context.translate("ErrorLineData") + i);
                                }
                            }
                            // A user date replaces the line's date whenever it is non-empty, even
                            // though it is validated only for lines without a date.
                            newFileContent.append(m_DateField.getText().isEmpty() ? fields[2] : m_DateField.getText());
                            newFileContent.append(",");
                            // Time
                            if (m_TimeField.getText().isEmpty() && fields[3].isEmpty()) {
                                throw new Exception(context.translate("ErrorLineTime") + i);
                            }
                            newFileContent.append(m_TimeField.getText().isEmpty() ? fields[3] : m_TimeField.getText());
                            newFileContent.append(",");
                            // Value
                            try {
                                // The value must be numeric, but it is written back as the
                                // original text.
                                Double.parseDouble(fields[4]);
                            }
                            catch (final Exception ex) {
                                throw new Exception(context.translate("ErrorLineValue") + i);
                            }
                            newFileContent.append(fields[4]);
                            newFileContent.append(",");
                            // Address
                            if (fields[5].isEmpty()) {
                                throw new Exception(context.translate("ErrorLineAddress") + i);
                            }
                            newFileContent.append(fields[5]);
                            newFileContent.append(",");
                            // INT_EST
                            // This is always "E"
                            newFileContent.append("E");
                            newFileContent.append(",");
                            // Quota SLM
                            // Ground level
                            newFileContent.append(quotaStr);
                            newFileContent.append(",");
                            // Quota MIS
                            // Measurement height
                            newFileContent.append(quotaMisStr);
                            newFileContent.append(",");
                            // Notes
                            newFileContent.append(m_NoteField.getText());
                            newFileContent.append(",");
                            // Operator
                            if (m_OperatorField.getText().isEmpty()) {
                                if (fields[10].isEmpty()) {
                                    throw new Exception(context.translate("ErrorLineOperator") + i);
                                }
                            }
                            newFileContent.append(
                                    m_OperatorField.getText().isEmpty() ? fields[10] : m_OperatorField.getText());
                            newFileContent.append(",");
                            // SIMULATO_MISURATO
                            // This is always "m"
                            newFileContent.append("m");
                            newFileContent.append(",");
                            // X coordinate
                            // Use the original line
                            newFileContent.append(xStr);
                            newFileContent.append(",");
                            // Y coordinate
                            // Use the original line
                            newFileContent.append(yStr);
                            newFileContent.append(",");
                            // Description
                            // This is always "20 V/m"
                            newFileContent.append("20 V/m");
                            newFileContent.append(",");
                            // Type
                            // This is always "0"
                            newFileContent.append("0");
                            // Append new-line when a new line will follow
                            if (i != lines.length - 1) {
                                // No newline is written after the last line. When the file ends
                                // with blank lines, the newline was already added by the last data
                                // line.
                                newFileContent.append("\n");
                            }
                        }
                    }
                    catch (final Exception ex) {
                        // Show error
                        AppUtils.showMessage(
                                context.translate("ErrorReadingMeasurementFile") + ":\n" + ex.getMessage(),
                                context.translate("ERROR"));
                        // Terminate
                        return;
                    }
                    // Save new file
                    try {
                        // Overwrites the source measurement file.
                        AppUtils.writeText(m_MeasureFileField.getText(), newFileContent.toString());
                    }
                    catch (final IOException ex) {
                        // Show error
                        AppUtils.showMessage(context.translate("ErrorSavingFile") + ":\n" + ex.getMessage(),
                                context.translate("ERROR"));
                    }
                    // Terminate the panel
                    m_Frame.dispose();
                });
                // Add to button panel
                btnPanel.add(btnOK);
            }
            {
                // Terminate panel when canceled
                final JButton btnCancel = new JButton(settings.translate("CANCEL"));
                btnCancel.addActionListener(e -> {
                    m_Frame.dispose();
                });
                // Add to button panel
                btnPanel.add(btnCancel);
            }
            // Set preferred size
            setPreferredSize(new Dimension(600, 200));
        }
    }

    /**
     * Get the last word in the text
     *
     * @param text text to elaborate
     * @return the last word in the text
     */
    private static String lastWord(final String text) {
        final String[] words = text.split("\\s");
        try {
            // split drops trailing empty strings, so trailing spaces are ignored. Text made only
            // of whitespace gives an empty array, and the catch then returns the text unchanged.
            return words[words.length - 1].toLowerCase();
        }
        catch (final Exception ex) {
            return text;
        }
    }

    /**
     * Try to automatically choose DTM and measurement files among those in the project directory.
     *
     * @param projectPanel current project
     */
    private void loadDefaultFiles(final ProjectPanel projectPanel) {
        // Candidates come only from the project's directory; without a project file, both fields
        // fall back to the project path.
        if ((projectPanel.fileName != null) && !projectPanel.fileName.isEmpty()) {
            // Try list files in the folder
            final String folder = AppUtils.parentDirectory(projectPanel.fileName);
            final File file = new File(folder);
            // List files
            final String[] list = file.list();
            // Select MISINT file and xyz file
            for (final String name : list != null ? list : new String[0]) {
                // A name starting with "misint" always goes to the measurement field, even if it
                // ends in xyz. Later matches overwrite earlier ones, and File.list gives no
                // guaranteed order.
                if (name.toLowerCase().startsWith("misint")) {
                    m_MeasureFileField.setText(folder + AppUtils.fileSeparator + name);
                }
                else if (name.toLowerCase().endsWith("xyz")) {
                    m_DTMFileField.setText(folder + AppUtils.fileSeparator + name);
                }
            }
        }
        else {
            m_MeasureFileField.setText(Cli.instance.getProjectPath());
            m_DTMFileField.setText(Cli.instance.getProjectPath());
        }
    }

    /**
     * Get the enum element representing the panel.
     *
     * @return element of enum {@link PanelType} representing the panel.
     */
    @Override
    public final PanelType getPanelType() {
        return PanelType.AdjustMeasurements;
    }

}
