/*
 * Loads the CSV files in one folder as site records, lets the user narrow them with four text
 * criteria, and writes the narrowed list to a CSV file. The constructor builds the form, puts the
 * Filter and Export buttons in the same grid as the fields, and then calls loadEntries, which
 * fills m_Entries through readEntries and empties m_FilteredEntries. Filter always rebuilds
 * m_FilteredEntries from m_Entries, and Export writes only m_FilteredEntries. An export made
 * before any Filter press therefore creates an empty file. Both lists are raw lists holding
 * SiteRecord objects, which are cast back when read.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel where it is possible to browse a directory of site files, filter the sites and export them.
 */
public final class FolderBrowserPanel extends BasePanel {

    /**
     * Directory whose listing is read; each listed name is joined to it with the platform
     * separator to build a path.
     */
    private final String m_Folder;

    /**
     * Shows the count of all loaded records; it shows the waiting text until loadEntries replaces
     * it at the end of the constructor.
     */
    private final JLabel m_EntriesLabel;

    private final JLabel m_FilteredLabel;

    /**
     * Read only when Filter is pressed, so editing a field has no effect on the filtered count
     * until Filter is pressed again.
     */
    private final JTextField m_ProvinceField, m_MunicipalityField, m_AddressField, m_CodeField;

    /**
     * Raw lists of SiteRecord; each is replaced by a new list rather than cleared, m_Entries only
     * in loadEntries and m_FilteredEntries in loadEntries and on each Filter press.
     */
    private List m_Entries, m_FilteredEntries;

    /**
     * Constructor
     *
     * @param settings common program settings
     * @param folder   directory to explore
     */
    public FolderBrowserPanel(final Settings settings, final String folder) {
        super(settings);
        m_Folder = folder;
        m_Entries = new ArrayList();
        m_FilteredEntries = new ArrayList();
        setLayout(new BorderLayout());
        { // Create a panel with label about folder and entries
            final JPanel panel = new JPanel();
            // Two columns, label on the left and value or field on the right; the two buttons
            // added later fill one more row at the bottom.
            panel.setLayout(new GridLayout(0, 2));
            {
                panel.add(new JLabel(settings.translate("Folder") + ":"));
                panel.add(new JLabel(folder));
                panel.add(new JLabel(settings.translate("Data") + ":"));
                m_EntriesLabel = new JLabel(settings.translate("WaitReading"));
                panel.add(m_EntriesLabel);
                panel.add(new JLabel(settings.translate("Filtered") + ":"));
                m_FilteredLabel = new JLabel(settings.translate("WaitReading"));
                panel.add(m_FilteredLabel);
                panel.add(new JLabel(settings.translate("Province") + ":"));
                m_ProvinceField = new JTextField();
                panel.add(m_ProvinceField);
                panel.add(new JLabel(settings.translate("Municipality") + ":"));
                m_MunicipalityField = new JTextField();
                panel.add(m_MunicipalityField);
                panel.add(new JLabel(settings.translate("Address") + ":"));
                m_AddressField = new JTextField();
                panel.add(m_AddressField);
                panel.add(new JLabel(settings.translate("Code") + ":"));
                m_CodeField = new JTextField();
                panel.add(m_CodeField);
            }
            add(panel, BorderLayout.CENTER);
            // Filter and export buttons
            {
                {
                    final JButton btnFilter = new JButton(settings.translate("Filter"));
                    btnFilter.addActionListener(e -> {
                        // The criteria are read and lower-cased once per press, before the loop,
                        // so every record is tested against the same values.
                        final String province = m_ProvinceField.getText().toLowerCase();
                        final boolean filterProvince = !province.isEmpty();
                        final String municipality = m_MunicipalityField.getText().toLowerCase();
                        final boolean filterMunicipality = !municipality.isEmpty();
                        final String address = m_AddressField.getText().toLowerCase();
                        final boolean filterAddress = !address.isEmpty();
                        final String code = m_CodeField.getText().toLowerCase();
                        final boolean filterCode = !code.isEmpty();
                        // A fresh list on each press, so earlier results never carry over; with
                        // all four fields empty every record passes and the filtered count equals
                        // the total.
                        m_FilteredEntries = new ArrayList();
                        for (final Object entry : m_Entries) {
                            final SiteRecord siteRecord = (SiteRecord) entry;
                            // Filter province
                            if (filterProvince) {
                                // Matching is a case-insensitive substring test, an empty field
                                // disables its criterion, and an entry must pass every active
                                // criterion. The pairs are province to region, municipality to
                                // province, address to municipality and code to locality.
                                if (!siteRecord.region.toLowerCase().contains(province)) {
                                    continue;
                                }
                            }
                            // Filter municipality
                            if (filterMunicipality) {
                                if (!siteRecord.province.toLowerCase().contains(municipality)) {
                                    continue;
                                }
                            }
                            // Filter address
                            if (filterAddress) {
                                if (!siteRecord.municipality.toLowerCase().contains(address)) {
                                    continue;
                                }
                            }
                            // Filter code
                            if (filterCode) {
                                if (!siteRecord.locality.toLowerCase().contains(code)) {
                                    continue;
                                }
                            }
                            m_FilteredEntries.add(siteRecord);
                        }
                        m_FilteredLabel.setText(m_FilteredEntries.size()
                                + context.translate("Entries"));
                    });
                    panel.add(btnFilter);
                }
                {
                    final JButton btnExport = new JButton(settings.translate("Export"));
                    btnExport.addActionListener(e -> {
                        // Show a save dialog
                        final String path = FileDialogs.saveProjectFile(null, context, Cli.instance, "csv");
                        // Write file
                        if (!path.isEmpty()) {
                            BufferedWriter writer = null;
                            // The extension check ignores case: "sites" becomes "sites.csv", while
                            // "Sites.CSV" is kept as typed.
                            try {
                                // Check extension
                                writer = new BufferedWriter(new FileWriter(
                                        path.toLowerCase().endsWith(".csv") ? path : path + ".csv"));
                                for (final Object entry : m_FilteredEntries) {
                                    // Each record is written in its toString form, one per line,
                                    // and no header row is written.
                                    writer.write(entry.toString() + "\n");
                                }
                                // flushed here, so a failed final write is reported below
                                writer.flush();
                            }
                            catch (final Exception ex) {
                                AppUtils.showMessage(ex.getMessage() + "\n" + ex.toString(),
                                        context.translate("ErrorSavingFile"));
                            }
                            finally {
                                // Runs after both success and failure so the file handle is
                                // released; an error while closing is ignored.
                                if (writer != null) {
                                    try {
                                        writer.close();
                                    }
                                    catch (final Exception ex) {
                                    }
                                }
                            }
                        }
                    });
                    panel.add(btnExport);
                }
            }
            // Called last because it writes both count labels, which must already exist.
            loadEntries();
        }
    }

    /**
     * See {@link BasePanel#getPanelType()}.
     */
    @Override
    public final PanelType getPanelType() {
        return PanelType.Alpha24;
    }

    /**
     * Load entries from all files in the folder and reset the filtered entries.
     */
    private void loadEntries() {
        try {
            // Both lists are reset before reading, so an earlier load never adds to the new
            // counts.
            m_Entries = new ArrayList();
            m_FilteredEntries = new ArrayList();
            // File.list returns null when the folder is missing or is not a directory; the loop
            // then throws NullPointerException, the outer catch shows it, and both labels still
            // end up showing zero.
            final String[] items = new File(m_Folder).list();
            for (final String item : items) {
                if (item.equals(".") || item.equals("..")) {
                    continue;
                }
                try {
                    // readEntries returns only after reading a whole file, so when a file fails
                    // with IOException, for example a subdirectory that FileReader can't open,
                    // none of its records are kept and the failure is silent.
                    m_Entries.addAll(FolderBrowserPanel.readEntries(m_Folder + java.io.File.separator + item));
                }
                catch (final IOException ex) {
                }
            }
        }
        catch (final Exception ex) {
            AppUtils.showMessage(ex.getMessage() + "\n" + ex.toString(), context.translate("ERROR"));
        }
        // Set outside the try so the counts are shown even when reading the folder failed.
        m_EntriesLabel.setText(m_Entries.size() + context.translate("Entries"));
        m_FilteredLabel.setText(m_FilteredEntries.size() + context.translate("Entries"));
    }

    /**
     * Read a csv file and return a collection of {@code SiteRecord}s.
     *
     * @param path CSV file path
     * @return collection of {@code SiteRecord}s
     * @throws IOException Thrown if file was not possible to read
     */
    private static Collection readEntries(final String path) throws IOException {
        // Raw list of SiteRecord; an empty file or one with only a header returns an empty
        // collection.
        final List entries = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = null;
            // Count lines
            int i = 0;
            while ((line = reader.readLine()) != null) {
                // The counter is tested only against zero, so exactly the first line is skipped.
                if (i++ == 0) {
                    // Skip header
                    continue;
                }
                // Lines for which SiteRecord.parse returns null are dropped without error.
                final SiteRecord newEntry = SiteRecord.parse(line);
                if (newEntry != null) {
                    entries.add(newEntry);
                }
            }
        }
        finally {
            if (reader != null) {
                try {
                    // Reached after a normal end or an exception from reading or parsing; any
                    // close failure is ignored so the original exception, if there is one,
                    // propagates.
                    reader.close();
                }
                catch (final IOException ex) {
                }
            }
        }
        return entries;
    }

}
