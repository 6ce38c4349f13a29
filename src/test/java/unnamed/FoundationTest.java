/*
 * Covers the licence window and the licence check, saving and reloading settings through the
 * configuration window, rewriting a measurement file against a terrain file, and the folder
 * browser's read, filter and export. Most tests build their own Settings from the working folder,
 * and the two tests that write files there restore or remove them. A DialogWatcher per test
 * answers modal dialogs and records their messages, which several tests assert on; all frames are
 * disposed afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence window and key requests (J2, J3, J4), the licence staying in force, settings save and
 * reload (J68, J69), measurement file adjustment (J54) and the site folder browser (J63). Runs with
 * the working directory holding yEM.conf / yEM.datasources and no licence file.
 */
class FoundationTest {

    @TempDir
    Path tmp;

    private DialogWatcher dialogs;

    @BeforeEach
    void startDialogWatcher() {
        // A fresh watcher for each test, so answers and recorded messages never carry over from
        // one test to the next.
        dialogs = new DialogWatcher();
    }

    @AfterEach
    void stopDialogWatcher() throws Exception {
        dialogs.close();
        // Frame.getFrames includes hidden frames, so no window is left for the next test's
        // searches.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    private static <T> List<T> find(Component root, Class<T> type) {
        return DialogWatcher.find(root, type);
    }

    private static JButton button(Component root, String text) {
        // Returns the first button in depth-first order whose text matches exactly.
        for (JButton b : find(root, JButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    private static void click(AbstractButton b) throws Exception {
        // invokeAndWait returns only when the handler is done. Modal dialogs the handler opens are
        // answered meanwhile by the watcher, whose queued tasks run in the dialog's own event
        // loop.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static <T extends Component> T shownPanel(Class<T> type) {
        // The first showing frame that holds the panel type is used, so stale windows must be
        // disposed before the next search.
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && !find(f, type).isEmpty())
                return find(f, type).get(0);
        throw new AssertionError("no window shows a " + type.getSimpleName());
    }

    // ---------------------------------------------------------------- licence

    @Test
    void j2GenerateCopiesMachineBoundKeyToClipboard() throws Exception {
        Settings settings = Settings.create(false);
        LicenseFrame frame = new LicenseFrame(settings);
        frame.setVisible(true);
        find(frame, JTextField.class).get(0).setText("mrossi");
        find(frame, JPasswordField.class).get(0).setText("segreto");
        // Emptied first so that a key left by an earlier run cannot satisfy the assertions.
        AppUtils.copyToClipboard("");

        JButton generate = button(frame, settings.translate("Generate"));
        // A mouse press is dispatched instead of doClick, which sends no mouse event.
        SwingUtilities.invokeAndWait(() -> generate.dispatchEvent(new MouseEvent(generate, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));

        String key = AppUtils.getClipboardText();
        assertFalse(key.isEmpty());
        // The copied key decrypts to the machine identifier, the user name and the password, one
        // per line.
        assertEquals(MachineIdentity.INSTANCE.getIdentifier() + "\nmrossi\nsegreto", CryptoUtil.decrypt(key));
        assertTrue(dialogs.messages.contains(settings.translate("LicenseCopiedIntoClipboardText")));
    }

    @Test
    void j3CloseDisposesOnlyTheLicenceFrame() throws Exception {
        Settings settings = Settings.create(false);
        LicenseFrame frame = new LicenseFrame(settings);
        frame.setVisible(true);
        // Load starts disabled on a fresh window.
        assertFalse(button(frame, settings.translate("Load")).isEnabled());
        JButton close = button(frame, settings.translate("Close"));
        SwingUtilities.invokeAndWait(() -> close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        assertFalse(frame.isDisplayable());
    }

    @Test
    void j4CommandLineWithoutLicencePrintsAndCopiesKey() throws Exception {
        PrintStream out = System.out;
        // The default locale is saved as well, and both it and System.out are restored even if
        // main throws.
        Locale locale = Locale.getDefault();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // Without a licence the command line prints the required key, copies it, and writes
            // nothing to the output folder.
            app.Launcher.main(new String[]{"--prj", "nothing.yem", "--out", tmp.toString()});
        } finally {
            System.setOut(out);
            Locale.setDefault(locale);
        }
        String key = LicenseChecker.hashLicense("cmdline", "enable");
        assertTrue(buffer.toString("UTF-8").contains("ERROR! License required for: " + key));
        assertEquals(key, AppUtils.getClipboardText());
        assertEquals(0, tmp.toFile().list().length);
    }

    /** No licence file, a garbled one, or a well-formed but unsigned one: unlicensed and no module valid. */
    @Test
    void missingGarbledOrUnsignedLicenceFileLeavesProgramUnlicensed() throws Exception {
        File lycis = new File("yEM.lycis");
        assertFalse(lycis.exists(), "the working folder must hold no licence file");
        try {
            String unsigned = CryptoUtil.encrypt("c2lnbmF0dXJl\n20991231 yem\n20991231 yemCalculate");
            // null means no file at all; every other content is written over the same file. The
            // unsigned body names both modules, yet neither may become valid.
            for (String content : new String[]{null, "%% not a licence %%\n", unsigned}) {
                if (content != null)
                    Files.write(lycis.toPath(), content.getBytes(StandardCharsets.UTF_8));
                Settings settings = Settings.create(true);
                assertFalse(settings.license.isLicensed(), String.valueOf(content));
                assertFalse(settings.isValidFor("yem"));
                assertFalse(settings.isValidFor("yemCalculate"));
            }
        } finally {
            // Removed in every case so that the working folder still holds no licence file
            // afterwards.
            lycis.delete();
        }
    }

    // ---------------------------------------------------------------- settings

    @Test
    void j68SaveWritesConfWithEncryptedPasswordAndNextLoadReadsIt() throws Exception {
        Path conf = new File("yEM.conf").toPath();
        // The current file is kept byte for byte, so finally can put it back, or delete the file
        // if this test created it.
        byte[] original = Files.exists(conf) ? Files.readAllBytes(conf) : null;
        try {
            Settings settings = Settings.create(false);
            // The stand-in settings file keeps its database password plain; the program's default encrypts it.
            Field crypted = Settings.class.getDeclaredField("storeCryptedPasswords");
            crypted.setAccessible(true);
            crypted.setBoolean(settings, true);
            Cli.instance = new Cli(settings.workingFolder, settings.workingFolder);
            SwingUtilities.invokeAndWait(() -> ConfigPanel.showConfigFrame(settings));
            ConfigPanel panel = shownPanel(ConfigPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(panel, "nameField")).setText("Mario Rossi");
                    ((JTextField) field(panel, "usernameField")).setText("mrossi");
                    ((JPasswordField) field(panel, "passwordField")).setText("pa ss:w0rd");
                    ((JTextField) field(panel, "mapRadiusField")).setText("2500");
                    ((JTextField) field(panel, "decimalsHorrField")).setText("3");
                    ((JTextField) field(panel, "gainSmallErrorField")).setText("0.25");
                    ((JTextField) field(panel, "respDefaultLimitField")).setText("35.5");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Only messages raised by Save count here, and the list must stay empty.
            dialogs.messages.clear();
            click(button(panel, settings.translate("Save")));

            String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8);
            // The raw stored value of the personalPassword line.
            String stored = text.lines().filter(l -> l.startsWith("personalPassword: ")).findFirst().orElseThrow()
                    .substring("personalPassword: ".length());
            assertFalse(stored.contains("pa ss"));
            assertEquals("pa ss:w0rd", CryptoUtil.decrypt(stored));
            // The map radius is written under the key raggioMappa.
            assertTrue(text.contains("raggioMappa: 2500\n"));

            // A new Settings read from the same file must return every edited value and keep the
            // untouched data source, measure mode and locale.
            Settings next = Settings.create(false);
            assertEquals("pa ss:w0rd", next.personalPassword);
            assertEquals("Mario Rossi", next.personalName);
            assertEquals("mrossi", next.personalUsername);
            assertEquals("2500", next.mapRadius);
            assertEquals(3, next.decimalsHorr);
            assertEquals(0.25, next.gainSmallErrorThreshold);
            assertEquals(35.5, next.respectVolumeLimit);
            assertEquals(settings.dsBtsRead.name, next.dsBtsRead.name);
            assertEquals(settings.measureMode, next.measureMode);
            assertEquals(settings.messages.locale, next.messages.locale);
            assertEquals(List.of(), dialogs.messages);
        } finally {
            if (original != null)
                Files.write(conf, original);
            else
                Files.deleteIfExists(conf);
        }
    }

    @Test
    void j69ReloadDiscardsUnsavedEditsAndShowsTheFileValues() throws Exception {
        Settings settings = Settings.create(false);
        // A second Settings keeps the file's values for comparison after the reload.
        Settings onDisk = Settings.create(false);
        Cli.instance = new Cli(settings.workingFolder, settings.workingFolder);
        SwingUtilities.invokeAndWait(() -> ConfigPanel.showConfigFrame(settings));
        ConfigPanel panel = shownPanel(ConfigPanel.class);
        JTextField mapRadius = field(panel, "mapRadiusField");
        // One unsaved edit in a widget and one in memory; Reload must undo both.
        SwingUtilities.invokeAndWait(() -> mapRadius.setText(onDisk.mapRadius + "1"));
        settings.personalUsername = onDisk.personalUsername + "x";

        click(button(panel, settings.translate("Reload")));

        assertEquals(onDisk.mapRadius, mapRadius.getText());
        assertEquals(onDisk.personalUsername, settings.personalUsername);
        assertEquals(onDisk.personalUsername, ((JTextField) field(panel, "usernameField")).getText());
    }

    // ---------------------------------------------------------------- measurement file (J54)

    private File prepareMeasureFolder(String... lines) throws Exception {
        // Terrain points at the corners of a 10 by 10 square, all at height 100; the measurement
        // coordinates used below lie inside it.
        Files.write(tmp.resolve("dtm.xyz"), "1000 2000 100\n1010 2000 100\n1000 2010 100\n1010 2010 100\n".getBytes());
        File measures = tmp.resolve("misint_01.txt").toFile();
        // Lines are joined without a trailing newline, and the untouched-file checks compare
        // against exactly this text.
        Files.write(measures.toPath(), String.join("\n", lines).getBytes());
        return measures;
    }

    private AdjustMeasuresPanel showAdjustMeasures(Settings settings) throws Exception {
        // With the working and output folders at tmp, the panel preselects the files there, as the
        // rewrite test asserts.
        Cli.instance = new Cli(tmp.toString(), tmp.toString());
        ProjectPanel project = ProjectPanel.createPanel(settings, null, new Project(), tmp.resolve("p.yem").toString());
        SwingUtilities.invokeAndWait(() -> AdjustMeasuresPanel.show(settings, project));
        return shownPanel(AdjustMeasuresPanel.class);
    }

    /**
     * Fourteen input columns; the rewrite replaces this line with its own quoted 16-column header.
     */
    private static final String HEADER = "a,b,c,d,e,f,g,h,i,j,k,l,m,n";

    @Test
    void j54RewritesMeasureFileInArpaLayoutWithHeightsFromDtm() throws Exception {
        Settings settings = Settings.create(false);
        settings.personalName = "Mario Rossi";
        // Two vertical decimals give the terrain heights their "100.00" form.
        settings.decimalsVert = 2;
        File measures = prepareMeasureFolder(HEADER,
                "A1,E7,01/02/2024,,0.5,Via Roma 1,I,120,,nota,bianchi,s,1005,2005",
                "A2,E7,01/02/2024,,0.7,Via Roma 2,I,,,nota,bianchi,s,1002,2008");
        AdjustMeasuresPanel panel = showAdjustMeasures(settings);
        assertEquals(measures.getAbsolutePath(), ((JTextField) field(panel, "m_MeasureFileField")).getText());
        assertEquals(tmp.resolve("dtm.xyz").toString(), ((JTextField) field(panel, "m_DTMFileField")).getText());

        click(button(panel, settings.translate("OK")));

        assertEquals(List.of(), dialogs.messages);
        assertEquals(String.join("\n",
                "\"ID_ARPA\",\"ID_INTERVENTO\",\"DT_MISURA\",\"FASCIA_ORA\",\"VALORE\",\"INDIRIZZO\",\"INT_EST\",\"QUOTA_SLM\",\"QUOTA_MIS\",\"NOTEVARIE\",\"OPERATORE\",\"SIMULATO_MISURATO\",\"UTMX\",\"UTMY\",\"DESCRIZIONE\",\"TIPOLOGIA\"",
                "A1,E7,01/02/2024,10.00:13.00,0.5,Via Roma 1,E,120,121.50,,rossi,m,1005,2005,20 V/m,0",
                "A2,E7,01/02/2024,10.00:13.00,0.7,Via Roma 2,E,100.00,101.50,,rossi,m,1002,2008,20 V/m,0"),
                new String(Files.readAllBytes(measures.toPath())));
        // The window has closed after the rewrite.
        assertFalse(panel.isDisplayable());
    }

    @Test
    void j54InvalidLineOrMissingDtmLeavesMeasureFileUntouched() throws Exception {
        Settings settings = Settings.create(false);
        String[][] cases = {
                {HEADER, "A1,E7,01/02/2024,,0.5,Via Roma 1,I,120,,n,b,s,1005,2005", "A2,E7,01/02/2024,,x,Via Roma 2,I,120,,n,b,s,1005,2005"},
                {HEADER, "A1,E7,01/02/2024,,0.5,,I,120,,n,b,s,1005,2005"},
                {HEADER, "A1,E7,01/02/2024,,0.5,Via Roma 1,I,,,n,b,s,1005,2005"}};
        for (int c = 0; c < cases.length; c++) {
            File measures = prepareMeasureFolder(cases[c]);
            dialogs.messages.clear();
            AdjustMeasuresPanel panel = showAdjustMeasures(settings);
            if (c == 2)
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        ((JTextField) field(panel, "m_DTMFileField")).setText("");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            click(button(panel, settings.translate("OK")));
            // On each failure the file is left byte for byte and exactly one message is shown,
            // ending with the number of the failing data line.
            assertEquals(String.join("\n", cases[c]), new String(Files.readAllBytes(measures.toPath())));
            assertEquals(1, dialogs.messages.size(), "case " + c);
            assertTrue(dialogs.messages.get(0).endsWith(c == 0 ? "2" : "1"), dialogs.messages.get(0));
            // The panel stays open after a failure; disposing it keeps shownPanel from finding it
            // in the next case.
            SwingUtilities.getWindowAncestor(panel).dispose();
        }
    }

    // ---------------------------------------------------------------- folder browser (J63)

    @Test
    void j63FolderBrowserReadsFiltersAndExportsSiteRecords() throws Exception {
        Settings settings = Settings.create(false);
        Path folder = Files.createDirectory(tmp.resolve("a24"));
        // Thirteen semicolon-separated fields per record.
        String head = "id;sector;name;region;province;municipality;locality;cap;zone;area;pop;note;source\n";
        // The malformed line is skipped, so the label counts three records across the two files.
        Files.write(folder.resolve("one.csv"), (head
                + "S1;1;Alfa;Friuli;UD;Udine;Centro;33100;Z1;10.0;500.0;n1;vf\n"
                + "S2;2;Beta;Giulia;TS;Trieste;Borgo;34100;Z2;5.0;100.0;n2;vf\n"
                + "bad line\n").getBytes());
        Files.write(folder.resolve("two.csv"), (head
                + "S3;1;Gamma;Friuli;UD;Cervignano;Strassoldo;33052;Z3;4.0;40.0;n3;vf\n").getBytes());
        Cli.instance = new Cli(tmp.toString(), tmp.toString());
        FolderBrowserPanel panel = new FolderBrowserPanel(settings, folder.toString());
        // The label shows the count directly followed by the translated word.
        assertEquals("3" + settings.translate("Entries"), ((javax.swing.JLabel) field(panel, "m_EntriesLabel")).getText());

        // the province field filters the record's fourth field (region), as the panel pairs them
        ((JTextField) field(panel, "m_ProvinceField")).setText("FRIULI");
        // Matching ignores case: FRIULI keeps the two records whose region is Friuli.
        click(button(panel, settings.translate("Filter")));
        assertEquals("2" + settings.translate("Entries"), ((javax.swing.JLabel) field(panel, "m_FilteredLabel")).getText());

        // The save chooser is answered with tmp/out, and the export adds .csv to that name.
        dialogs.chooserAnswer = tmp.resolve("out").toFile();
        click(button(panel, settings.translate("Export")));
        List<String> written = Files.readAllLines(tmp.resolve("out.csv"));
        // Sorted so that the check does not depend on the order of the records.
        written.sort(null);
        // Exported records gain a column after the population: 500.0 / 10.0 = 50.0 for S1 and 40.0
        // / 4.0 = 10.0 for S3. No header line is written.
        assertEquals(List.of(
                "S1;1;Alfa;Friuli;UD;Udine;Centro;33100;Z1;10.0;500.0;50.0;n1;vf",
                "S3;1;Gamma;Friuli;UD;Cervignano;Strassoldo;33052;Z3;4.0;40.0;10.0;n3;vf"), written);
    }
}
