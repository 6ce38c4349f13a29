/*
 * JUnit 5 tests that start the application's data-source, database administration, cartography and
 * review jobs through the same menus, panels and threads a user would. They then check the
 * resulting project, the database rows and the files written. setUp builds fresh Settings, points
 * the BTS read source at a database under the per-test temporary folder, and starts a Ui that
 * answers modal dialogs from a queue. tearDown stops the Ui and disposes every window. Tests queue
 * answers with ui.then before the action that opens the dialogs, run Swing work on the event
 * thread through edt, and locate components by translated text with find, findAll, button, frame
 * and click.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.*;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data-source, database and cartography jobs (J24-J28, J31, J56-J61, J64, J66, J67) against the
 * stand-ins of stubs/ (H2 database built by stubs/bts-h2.sql, stubs/carto-standin.sh), started from
 * the same entry points the menus use. Each test gets its own copy of the database in @TempDir.
 */
class DataTest {
    /**
     * JUnit injects a fresh temporary directory for each test. The database and every exported
     * file go here, so one test never sees another's writes.
     */
    @TempDir
    Path tmp;
    Settings s;
    Ui ui;

    @BeforeEach
    void setUp() {
        s = Settings.create(false);
        // This must run before any query, so that the first connection opens the per-test database
        // and not the shared ./db/bts path.
        useOwnDb(s.dsBtsRead);
        // The dialog-answering thread starts here and keeps polling until tearDown closes it.
        ui = new Ui();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Signals the answering thread to stop. Disposal then runs through invokeAndWait, so every
        // window is gone before the next test's setUp.
        ui.close();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    // ------------------------------------------------------------------ J24-J26 imports

    @Test
    void j24AddSitesByIdFromMssqlThroughMenu() throws Exception {
        MainWindow w = newProjectWindow();
        // Answers are queued in the order the dialogs appear: the id list answers the input
        // dialog, and NO_OPTION answers the confirm dialog that follows.
        ui.then("1001, 1002", JOptionPane.NO_OPTION);
        // click waits on the event thread while the Ui thread answers the modal dialogs the action
        // opens, so the project is already filled when click returns.
        click(w, "MenuProjectAddID");
        Project p = projectPanel(w).project;
        assertEquals(2, p.getItems().length);
        Site udine = p.findByName("1001");
        assertEquals(2, udine.getSectors().size());
        assertEquals(1, p.findByName("1002").getSectors().size());
        assertEquals(2383500.0, udine.getPosition().getX());
        assertEquals("TIM", udine.getOptions().getString("operator"));
        assertEquals("Via Roma 1", udine.getOptions().getString("address"));
        AntennaCell cell = udine.getSectors().get(1);
        assertEquals(120.0, cell.azimuth);
        assertEquals(25.0, cell.height); // Altezza (cell.z) is kept in height
        assertEquals("742266_02T", cell.variant);
        // the cell's pattern is read from the antenna library, as the simulations read it
        assertEquals(36, PatternCache.getInstance().getPattern(s, cell.resolveFile(s, null)).getHorizontal().gains.length);
        assertEquals(1, s.dsBtsRead.queryBySiteIds(s, "1001,1003", true, "").size()); // only the realised 1001
    }

    @Test
    void j24AddByIdFromCsvAndArpafvgSources() throws Exception {
        s.setDsBtsRead("bts_csv");
        List sites = s.dsBtsRead.queryBySiteIds(s, "2002", false, tmp.toString());
        assertEquals(1, sites.size());
        assertEquals("Riva Grumula 1", ((Site) sites.get(0)).getOptions().getString("address"));
        assertEquals("", ((Site) sites.get(0)).getOptions().getString("note2")); // empty cell keeps its column
        // Rewrites the siteid query of the csv source in memory. The next assertion checks that a
        // list of eleven ids still yields only site 2002.
        s.dsBtsRead.findQuery("siteid").sql = "IDS;$id10";
        assertEquals(1, s.dsBtsRead.queryBySiteIds(s, "0,1,2,3,4,5,6,7,8,9,2002", false, "").size());

        s.setDsBtsRead("arpa_h2");
        // Switching the read source replaces dsBtsRead, so the new source must be pointed at the
        // per-test database again.
        useOwnDb(s.dsBtsRead);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALY); // the diagrams keep a decimal point under a decimal-comma locale
        try {
            sites = s.dsBtsRead.queryBySiteIds(s, "1001,1002", false, tmp.toString());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(2, sites.size());
        AntennaCell cell = ((Site) sites.get(1)).getSectors().get(0);
        assertEquals("11", cell.variant);
        assertEquals(10 * Math.log10(18.0), cell.gain, 1e-9); // linear gain to dB
        for (String id : new String[] {"10", "11"}) {
            // The query above was given tmp as its folder, and the test expects the pattern files
            // it read to be written under diagrams/ there.
            AntennaModel m = Cli.loadModel(s, tmp.resolve("diagrams/" + id + ".msi").toString(), false);
            assertEquals(4, m.getHorizontal().gains.length);
            // The expected second horizontal gain is -10 dB for 10, and -10·log10(2) ≈ -3.010 dB
            // for 11, checked to within 1e-3.
            assertEquals(id.equals("10") ? -10 : -10 * Math.log10(2), m.getHorizontal().gains[1], 1e-3);
        }
    }

    @Test
    void j25ReloadSelectedSitesReadsTheDatabaseAgain() throws Exception {
        MainWindow w = newProjectWindow();
        ui.then("1002", JOptionPane.NO_OPTION);
        click(w, "MenuProjectAddID");
        // The row is changed directly in the database after the import, so only a fresh read can
        // bring the new address into the project.
        SqlClient.executeUpdate(s.dsBtsRead.description, "UPDATE dbo.TBL_SITI SET Indirizzo = 'Molo Audace' WHERE ID_Sito = 1002");
        ProjectPanel pp = projectPanel(w);
        edt(() -> pp.siteList.setSelectedIndex(0));
        // The popup menu is reached through the list's PopupMenuMouseAdapter, because no right
        // click is simulated.
        edt(() -> popupItem(pp, "ReloadDB").doClick());
        assertEquals("Molo Audace", pp.project.getItem(0).getOptions().getString("address"));
        // The reload must also mark the project as unsaved.
        assertTrue(pp.modified);
    }

    @Test
    void j26NearbySitesAreOfferedAddedAndWritten() throws Exception {
        // a saved project holding site 2001 of the csv source; the files go beside it
        s.setDsBtsRead("bts_csv");
        Project prj = new Project();
        prj.add((Site) s.dsBtsRead.queryBySiteIds(s, "2001", false, "").get(0));
        Path dir = Files.createDirectories(tmp.resolve("prj"));
        // The .yem suffix ends in none of prj, cem or xml, so Project.importerFor picks
        // GenericImporter both for this export and for the later open.
        assertTrue(Project.export(s, prj, dir.resolve("p.yem").toString(), false));
        s.setDsBtsRead("bts_h2");
        useOwnDb(s.dsBtsRead);
        MainWindow[] opened = new MainWindow[1];
        // The one-element array carries the window created inside the event-thread lambda out to
        // the test thread.
        edt(() -> (opened[0] = new MainWindow(s)).openProject(dir.resolve("p.yem").toString()));
        MainWindow w = opened[0];
        ProjectPanel pp = projectPanel(w);
        edt(() -> pp.siteList.setSelectedIndex(0));
        click(w, "MenuProjectAddNear");
        JFrame f = frame(s.translate("SelectPreesistenti"));
        JTable table = find(f, JTable.class, t -> true);
        assertEquals(1, table.getRowCount()); // only favourable sites within 1500 m: 1001
        JCheckBox only = find(f, JCheckBox.class, c -> c.getText().equals(s.translate("OnlyFavorevoli")));
        edt(() -> { only.setSelected(false); button(f, "Requery").doClick(); });
        assertEquals(2, table.getRowCount()); // 1001 and 1003
        assertEquals(1, table.getSelectedRowCount()); // 1001 (state 4) preselected
        // OK adds the selected rows to the project and writes the csv and xlsx files beside the
        // project file, which the assertions below check.
        edt(() -> button(f, "OK").doClick());
        assertNotNull(pp.project.findByName("1001"));
        assertNull(pp.project.findByName("1003"));
        String csv = Files.readString(dir.resolve("posizioni_altre_antenne.csv"));
        assertTrue(csv.contains("1001") && !csv.contains("1003"), csv);
        assertTrue(Files.exists(dir.resolve("tabella_preesistenti.xlsx")));
    }

    // ------------------------------------------------------------------ J27, J28, J31 cartography

    @Test
    void j27GisWorkFolderFromProject() throws Exception {
        MainWindow w = newProjectWindow();
        ProjectPanel pp = projectPanel(w);
        // The queried sites come first, so selection index 0 below is one of them, not the
        // hand-made site 2000.
        edt(() -> pp.addSites(s.dsBtsRead.queryBySiteIds(s, "1001,1002", false, "")));
        edt(() -> pp.addSites(List.of(new Site("2000")))); // added by hand: no code, province or address
        edt(() -> pp.siteList.setSelectedIndex(0));
        edt(() -> CoordinatesProjectPanel.openFromProject(s, pp));
        JFrame f = frame(s.translate("TitleCreatePrjFromPRJ"));
        // The first text field of the frame must show the selected site's X coordinate.
        assertEquals("2383500.0", find(f, JTextField.class, t -> true).getText());
        assertFalse(find(f, JCheckBox.class, c -> c.getText().equals("Importa Catasto")).isSelected()); // the options are shown
        // Queued for the folder chooser that Crea Progetto opens; every file checked below is
        // expected in tmp.
        ui.then(tmp.toString());
        edt(() -> find(f, JButton.class, b -> b.getText().equals("Crea Progetto")).doClick());
        assertTrue(Files.readString(tmp.resolve("posizione_antenna.csv")).contains("2383500.0"));
        for (String name : new String[] {"tabella_radioelettrica.csv", "tabella_radioelettrica.xlsx",
                "posizioni_altre_antenne.csv", "tabella_preesistenti.xlsx", "dtm.xyz"})
            assertTrue(Files.exists(tmp.resolve(name)), name);
        // The hand-added site has no code, province or address, so its csv row is its name
        // followed by empty columns.
        assertTrue(Files.readString(tmp.resolve("posizioni_altre_antenne.csv")).contains("\n2000,,,,,,"));
        // layers cut around the site: 2 of the 3 buildings are in Udine within 1500 m
        for (String layer : new String[] {"lines", "points", "gronde", "text", "dtm", "buildings", "catasto"})
            assertTrue(Files.exists(tmp.resolve(layer + ".shp")), layer);
        // features runs ogrinfo, so this test needs that tool on the PATH.
        assertEquals(2, features(tmp.resolve("buildings.shp")));
        String log = find(frame(s.translate("TitleExportLog")), JTextArea.class, t -> true).getText();
        assertTrue(log.contains("buildings.shp: 2 elementi"), log);
    }

    @Test
    void j28MunicipalityCartography() throws Exception {
        // The Consumer selects Trieste in the list dialog before Ui confirms it with OK. The path
        // that follows answers the folder chooser.
        ui.then((Consumer<JOptionPane>) p -> find(p, JList.class, l -> true).setSelectedValue("Trieste", false), tmp.toString());
        // The export runs off the test thread and is joined with a limit, so a hang ends after 60
        // s and the feature counts below fail instead.
        Thread t = new Thread(() -> MunicipalityExport.exportMunicipalities(s.dsCartography, s));
        t.start();
        t.join(60000);
        assertEquals(1, features(tmp.resolve("buildings.shp")));
        assertEquals(9, features(tmp.resolve("dtm.shp")));
        assertTrue(Files.readAllLines(tmp.resolve("dtm.xyz")).size() > 9);
        // The preemptive 30 s timeout turns a query that stalls on this error output into a test
        // failure instead of a hang.
        s.dsCartography.description = "yes | head -c 200000 >&2; echo"; // much error output before the lines
        assertEquals("listmunicipalities", assertTimeoutPreemptively(java.time.Duration.ofSeconds(30),
                () -> s.dsCartography.query("listmunicipalities", null))[0][0]);
    }

    @Test
    void j31MeasurementsAroundFirstSelectedSite() throws Exception {
        MainWindow w = newProjectWindow();
        ProjectPanel pp = projectPanel(w);
        edt(() -> pp.addSites(s.dsBtsRead.queryBySiteIds(s, "1001", false, "")));
        edt(() -> pp.siteList.setSelectedIndex(0));
        // The path is given without an extension, and the export is expected as misure.csv, so the
        // job adds the suffix.
        ui.then(tmp.resolve("misure").toString());
        click(w, "MenuQGISEsportaMisure");
        List<String> lines = Files.readAllLines(tmp.resolve("misure.csv"));
        // inside 1500 m and taken since dataMisure 2013-01-01
        assertEquals(List.of("x;y;z;E(V/m);data", "2383600;5103380;111.5;1.12;2014-03-21",
                "2384000;5103700;112.0;0.64;2024-04-02"), lines);
        ui.then(tmp.resolve("none/misure.csv").toString()); // a folder that does not exist
        click(w, "MenuQGISEsportaMisure");
        // The write failure must surface as a message dialog, which Ui records in messages.
        assertTrue(ui.messages.toString().contains(s.translate("ErrorWritingResultFile")), ui.messages.toString());
    }

    // ------------------------------------------------------------------ J56-J61 database administration

    @Test
    void j56BackupWritesTheFourTables() throws Exception {
        MainWindow w = new MainWindow(s);
        // A comma and quotes in NoteSito exercise CSV quoting: the field is enclosed in quotes and
        // each inner quote is doubled, as the next line expects.
        SqlClient.executeUpdate(s.dsBtsRead.description, "UPDATE dbo.TBL_SITI SET NoteSito = 'tetto, \"nord\"' WHERE ID_Sito = 1001");
        ui.then(tmp.toString());
        click(w, "MenuDatabaseBackup");
        assertTrue(Files.readString(tmp.resolve("Siti.csv")).contains(",\"tetto, \"\"nord\"\"\","));
        assertEquals(3, Files.readAllLines(tmp.resolve("Punti.csv")).size());
        assertEquals(5, Files.readAllLines(tmp.resolve("Celle.csv")).size());
        assertTrue(Files.readAllLines(tmp.resolve("Siti.csv")).get(0).startsWith("ID_Sito,codice_sito,"));
        assertTrue(Files.readString(tmp.resolve("Interventi.csv")).contains("Misure Via Roma"));
        // Ui records each message dialog as "title: message", so this is a dialog titled OK with
        // the text Backup completato.
        assertTrue(ui.messages.contains("OK: Backup completato"), ui.messages.toString());
    }

    @Test
    void j57SetOpinionStateIsSeenByALaterSelect() throws Exception {
        // Opened for site 1002 with no parent window; frame() then polls until the frame is
        // showing.
        edt(() -> SetStatoParerePanel.open(s, "1002", null));
        JFrame f = frame(s.translate("TitleSetParereState"));
        edt(() -> {
            // Archiviato is the label of ParereState A, so the assertions below read back code A
            // and the realised flag that this state sets.
            find(f, JComboBox.class, c -> true).setSelectedItem("Archiviato");
            button(f, "OK").doClick();
        });
        Site site = readSite("1002");
        assertEquals("A", site.getOptions().getString("stateText"));
        assertEquals("3", site.getOptions().getString("state")); // archived sets Flag_realizzato 3
        assertEquals("1", SqlClient.query(s.dsBtsRead.description, "SELECT ID_Utente FROM dbo.TBL_CELLE WHERE Sito = 1002")[1][0]);
        // A successful save closes the frame, so it is no longer displayable; the wrong-password
        // test below checks the opposite.
        assertFalse(f.isDisplayable());
    }

    @Test
    void j57WrongPasswordChangesNothing() throws Exception {
        // With a wrong personal password the save must fail and leave the site's state at L.
        s.personalPassword = "wrong";
        edt(() -> SetStatoParerePanel.open(s, "1002", null));
        JFrame f = frame(s.translate("TitleSetParereState"));
        edt(() -> button(f, "OK").doClick());
        assertTrue(ui.messages.get(0).contains("Username/Password errati"), ui.messages.toString());
        assertEquals("L", readSite("1002").getOptions().getString("stateText"));
        assertTrue(f.isDisplayable());
    }

    @Test
    void j58OutgoingProtocolIsSeenByALaterSelect() throws Exception {
        edt(() -> SetProtoOutPanel.openEmpty(s));
        JFrame f = frame(s.translate("TitleSetProtoOut"));
        List<JTextField> fields = findAll(f, JTextField.class);
        edt(() -> {
            fields.get(0).setText("1002");
            fields.get(1).setText("4711P/12-abc");
            // Entered as dd/MM/yyyy and read back as a date starting 2024-06-05, so the date has
            // to be converted on the way to the database.
            fields.get(2).setText("05/06/2024");
            button(f, "OK").doClick();
        });
        Site site = readSite("1002");
        assertEquals("4711P/12-abc", site.getOptions().getString("proto_out"));
        assertTrue(site.getOptions().getString("date_proto_out").startsWith("2024-06-05"));
    }

    @Test
    void j59To61BillingQueryCopyAndExports() throws Exception {
        // The one-element array makes the panel created inside the event-thread lambda visible to
        // the test thread afterwards.
        QueryPanel[] qp = new QueryPanel[1];
        edt(() -> {
            qp[0] = new QueryPanel(s);
            find(qp[0], JTextField.class, t -> true).setText("Udine");
            List<JSpinner> dates = findAll(qp[0], JSpinner.class);
            // GregorianCalendar months count from 0, so (2024, 0, 1) is 1 January and (2024, 11,
            // 31) is 31 December.
            dates.get(0).setValue(new GregorianCalendar(2024, 0, 1).getTime());
            dates.get(1).setValue(new GregorianCalendar(2024, 11, 31).getTime());
            button(qp[0], "Query").doClick();
        });
        JTable table = find(qp[0], JTable.class, t -> true);
        assertEquals(2, table.getRowCount()); // the Udine sites with an outgoing protocol in 2024
        edt(() -> button(qp[0], "Copy").doClick());
        String copied = AppUtils.getClipboardText();
        // The three copied lines are the header and the two result rows, with tab-separated
        // columns.
        assertEquals(3, copied.split("\n").length);
        assertTrue(copied.startsWith("ID\tCodice\t") && copied.contains("\n1001\t"), copied);

        // Two answers, used in order: the csv path for ExportTable, then the base name for
        // ExportFatturazione, which is expected to write fatt.xlsx.
        ui.then(tmp.resolve("tabella.csv").toString(), tmp.resolve("fatt").toString());
        edt(() -> button(qp[0], "ExportTable").doClick());
        List<String> rows = Files.readAllLines(tmp.resolve("tabella.csv"));
        assertEquals(3, rows.size());
        assertTrue(rows.get(2).startsWith("1003\t"), rows.get(2));
        edt(() -> button(qp[0], "ExportFatturazione").doClick());
        String sheet = sheetText(tmp.resolve("fatt.xlsx"));
        // sheetText puts a tab after every cell, so "\t114" matches a cell whose text starts with
        // 114 and follows another cell.
        assertTrue(sheet.contains("\t114") && sheet.contains("\t2050") && sheet.contains("12-6789"), sheet);
    }

    @Test
    void j59StateFilterAndIncomingProtocolDates() throws Exception {
        QueryPanel[] qp = new QueryPanel[1];
        edt(() -> {
            qp[0] = new QueryPanel(s);
            List<JSpinner> dates = findAll(qp[0], JSpinner.class);
            dates.get(0).setValue(new GregorianCalendar(2024, 0, 1).getTime());
            dates.get(1).setValue(new GregorianCalendar(2024, 0, 31).getTime());
            List<JComboBox> combos = findAll(qp[0], JComboBox.class);
            // Combos are picked by index, so their order in the panel decides which filter each
            // line sets.
            combos.get(0).setSelectedItem(s.translate("PanelFatturazioneOk"));
            combos.get(1).setSelectedItem(s.translate("Enter"));
            button(qp[0], "Query").doClick();
        });
        JTable table = find(qp[0], JTable.class, t -> true);
        // received in January: 1001 (F) and 1003 (C); only the favourable one passes
        assertEquals(1, table.getRowCount());
        assertEquals("1001", table.getValueAt(0, 0));
    }

    // ------------------------------------------------------------------ J64, J66, J67 reviews

    @Test
    void j64GainReviewListsCellsDifferingFromTheirPattern() throws Exception {
        // Base name for the report; the review is expected to write gain.txt from it.
        ui.then(tmp.resolve("gain").toString());
        GainDeltaReview review = new GainDeltaReview(null, s);
        // The review runs as its own thread. join waits up to 60 s, and reading the file fails if
        // the report was not written by then.
        review.start();
        review.join(60000);
        String report = Files.readString(tmp.resolve("gain.txt"));
        assertFalse(report.contains("1001\t"), report); // Kathrein 742266_02T: same gain
        assertTrue(report.contains("1002\t" + "../antenne/Huawei/A19451_04T\t18.0\t17.0\t1.0"), report);
        assertTrue(report.contains("1003\t"), report); // pattern file missing
    }

    @Test
    void j66TiltReviewListsCellsWithTiltNotInTheModelName() throws Exception {
        ui.then(tmp.resolve("tilt.txt").toString());
        PatternCheckReview review = new PatternCheckReview(null, s);
        review.start();
        review.join(60000);
        List<String> rows = Files.readAllLines(tmp.resolve("tilt.txt"));
        assertEquals(2, rows.size()); // header and 1001 cell 2: tilt 6 with a _02T model
        assertTrue(rows.get(1).startsWith("1001\t2\tUD001\t"), rows.get(1));
    }

    @Test
    void j67DiagramLibraryComparisonAndMoveScript() throws Exception {
        ui.then(tmp.resolve("diagrammi").toString());
        AntennaDiagramExporter export = new AntennaDiagramExporter(null, s);
        export.start();
        export.join(60000);
        String report = Files.readString(tmp.resolve("diagrammi.txt"));
        assertTrue(report.startsWith("Diagrammi usati dal db, ma non trovati: 1\n"), report);
        assertTrue(report.contains("huawei/a79999_00t.msi"), report);
        // 33 is 1 of 3 library diagrams as a whole percent, with the fraction dropped.
        assertTrue(report.contains("non usati nel db: 1 / 3 = 33"), report);
        String bat = Files.readString(tmp.resolve("MoveDiagrams.bat"));
        // The move script is written beside the report and must quote each path after move.
        assertTrue(bat.contains("move \"") && bat.contains("80010691_06t.msi"), bat);
    }

    // ------------------------------------------------------------------ error path

    @Test
    void unknownQueryIdIsReportedAndAddsNothing() throws Exception {
        MainWindow w = newProjectWindow();
        s.setDsBtsRead("carto_exe"); // has no "siteid" query
        ui.then("1001", JOptionPane.NO_OPTION);
        click(w, "MenuProjectAddID");
        // The unknown query adds nothing, and it is reported through a message dialog rather than
        // thrown.
        assertEquals(0, projectPanel(w).project.getItems().length);
        assertTrue(ui.messages.toString().contains("Query siteid not defined in DataSource carto_exe"), ui.messages.toString());
    }

    // ------------------------------------------------------------------ helpers

    /** Points a data source of the stand-in at a database of this test's own (built on first use). */
    private void useOwnDb(DataSource ds) {
        // A plain text replace: a description without ./db/bts is left unchanged, so that source
        // keeps its own path.
        ds.description = ds.description.replace("./db/bts", tmp.resolve("db/bts").toString());
    }

    private Site readSite(String id) {
        // Reads one site back through the same query the import uses, so the checks see what a
        // later select returns.
        return (Site) s.dsBtsRead.queryBySiteIds(s, id, false, tmp.toString()).get(0);
    }

    private MainWindow newProjectWindow() throws Exception {
        MainWindow[] w = new MainWindow[1];
        edt(() -> w[0] = new MainWindow(s));
        click(w[0], "MenuFileNew");
        return w[0];
    }

    private static ProjectPanel projectPanel(MainWindow w) {
        // Searches the whole content pane depth-first and returns the first ProjectPanel found, or
        // null.
        return find(w.getContentPane(), ProjectPanel.class, p -> true);
    }

    private void click(MainWindow w, String key) throws Exception {
        JMenuBar bar = w.getJMenuBar();
        // Menu items are matched by translated label in each top-level menu only; items inside
        // submenus are not searched.
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (Component c : bar.getMenu(i).getMenuComponents())
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(s.translate(key))) {
                    // invokeAndWait returns when the action does, which for a modal dialog is
                    // after Ui has answered it.
                    edt(((JMenuItem) c)::doClick);
                    return;
                }
        fail("no menu item " + key);
    }

    private JMenuItem popupItem(ProjectPanel pp, String key) {
        try {
            for (Object l : pp.siteList.getMouseListeners())
                if (l instanceof PopupMenuMouseAdapter) {
                    // The popup menu is a private field of the adapter, so it is read by
                    // reflection.
                    Field f = PopupMenuMouseAdapter.class.getDeclaredField("menu");
                    f.setAccessible(true);
                    return find((Container) f.get(l), JMenuItem.class, m -> m.getText().equals(s.translate(key)));
                }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no popup");
    }

    private JButton button(Container c, String key) {
        return find(c, JButton.class, b -> b.getText().equals(s.translate(key)));
    }

    private static JFrame frame(String titleStart) throws Exception {
        JFrame[] found = new JFrame[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().startsWith(titleStart))
                    found[0] = (JFrame) w;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        // A JMenu keeps its items in its popup, not as child components, so getMenuComponents is
        // used for it.
        for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            // A child is tested before its own children, so an outer match wins over a nested one.
            if (type.isInstance(child) && p.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static <T extends Component> List<T> findAll(Container c, Class<T> type) {
        List<T> all = new ArrayList<>();
        for (Component child : c.getComponents()) {
            // A matching component's own children are not searched, so a match nested inside
            // another match is skipped.
            if (type.isInstance(child))
                all.add(type.cast(child));
            else if (child instanceof Container)
                all.addAll(findAll((Container) child, type));
        }
        return all;
    }

    private static int features(Path shp) throws Exception {
        // The layer name is the file name without .shp; for example, buildings.shp gives layer
        // buildings. Merging stderr into stdout lets one stream carry all the output.
        Process p = new ProcessBuilder("ogrinfo", "-so", shp.toString(), shp.getFileName().toString().replace(".shp", ""))
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so ogrinfo cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        for (String line : out.split("\n"))
            if (line.startsWith("Feature Count: "))
                return Integer.parseInt(line.substring(15).trim());
        throw new AssertionError(out);
    }

    private static String sheetText(Path xlsx) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Only the first sheet is read. Each cell is followed by a tab and each row ends with a
        // newline, and POI's iterators skip undefined rows and cells.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx.toFile()))) {
            for (Row r : wb.getSheetAt(0)) {
                for (Cell c : r)
                    sb.append(c.toString()).append('\t');
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 300 polls 50 ms apart, about 15 s, then a final check fails the test with "timed
        // out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * Answers the modal dialogs the jobs open: message dialogs are confirmed and their text kept in
     * messages; file choosers, input and confirm dialogs take the next queued answer (a path, a text,
     * a JOptionPane option, or a Consumer acting on the JOptionPane before it is confirmed).
     */
    static final class Ui implements AutoCloseable {
        /**
         * Concurrent collections, because the test thread queues answers and reads messages while
         * scans on the event thread take and add them.
         */
        final Deque<Object> answers = new ConcurrentLinkedDeque<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        /**
         * Weak keys let disposed dialogs be collected. The set ensures each dialog is answered
         * once, so a dialog that is still closing cannot take a second answer.
         */
        private final Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<>());
        private volatile boolean stop;
        private final Thread thread = new Thread(() -> {
            while (!stop) {
                try {
                    // scan runs on the event thread because Swing components may only be touched
                    // there. Modal dialogs keep dispatching events, so it still runs while a job
                    // waits on one.
                    SwingUtilities.invokeAndWait(this::scan);
                    Thread.sleep(40);
                } catch (Exception e) {
                    // keep answering
                }
            }
        });

        Ui() {
            // Daemon, so a thread left running cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Answers are taken first in, first out: one per file chooser, input dialog or confirm
         * dialog. Message dialogs and dialogs with their own options take none.
         */
        Ui then(Object... a) {
            answers.addAll(Arrays.asList(a));
            return this;
        }

        @SuppressWarnings("unchecked")
        private void scan() {
            for (Window w : Window.getWindows()) {
                // handled.add returns false for a window seen before, so each dialog is answered
                // only once.
                if (!(w instanceof JDialog) || !w.isShowing() || !handled.add(w))
                    continue;
                JFileChooser fc = find((JDialog) w, JFileChooser.class, x -> true);
                JOptionPane p = find((JDialog) w, JOptionPane.class, x -> true);
                if (fc != null) {
                    Object a = answers.poll();
                    if (a == null) {
                        // An empty queue cancels the chooser, for example when a job opens more
                        // choosers than the test queued answers for.
                        fc.cancelSelection();
                    } else {
                        fc.setSelectedFile(new File(a.toString()));
                        fc.approveSelection();
                    }
                } else if (p != null) {
                    // Every option pane is logged as "title: message" before it is answered,
                    // whatever its type.
                    messages.add(((JDialog) w).getTitle() + ": " + p.getMessage());
                    if (p.getWantsInput()) {
                        Object a = answers.poll();
                        p.setInputValue(a);
                        // A null answer cancels the input dialog; otherwise the queued value
                        // becomes the typed input.
                        p.setValue(a == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
                    } else if (p.getOptions() != null) {
                        // Dialogs with their own options get the first option, without using the
                        // queue.
                        p.setValue(p.getOptions()[0]);
                    } else if (p.getOptionType() == JOptionPane.DEFAULT_OPTION) {
                        // Plain message dialogs are confirmed with OK.
                        p.setValue(JOptionPane.OK_OPTION);
                    } else {
                        Object a = answers.poll();
                        // A Consumer acts on the pane first, for example by selecting a list
                        // entry, and the dialog is then confirmed with OK.
                        if (a instanceof Consumer) {
                            ((Consumer<JOptionPane>) a).accept(p);
                            a = JOptionPane.OK_OPTION;
                        }
                        // When the queue is empty, confirm dialogs are answered YES.
                        p.setValue(a == null ? JOptionPane.YES_OPTION : a);
                    }
                }
            }
        }

        @Override
        public void close() {
            // Only sets the flag; the loop ends after the scan in progress and its sleep.
            stop = true;
        }
    }
}
