/*
 * Drives the program's MainWindow and ProjectPanel on the Swing event thread to open, merge, save,
 * copy, paste and export projects, and checks what each file type carries. The helpers edt, start,
 * reply and finish cooperate: edt runs a step and waits for it, start launches a menu action that
 * may block in a modal dialog, reply polls from the test thread for that dialog and answers it on
 * the event thread, and finish waits for the action to end. sample builds a three-site project,
 * and dump turns every field into text so two projects compare as strings. The static settings are
 * shared by every test, and windows are disposed after each one.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project files and tables (J7-J11, J16, J29, J30, J32, J33), run through MainWindow and
 * ProjectPanel as the program joins them, with the modal dialogs answered by the test.
 */
class ModelTest {

    /**
     * Shared by all tests and created once; a test that changes one of its fields, as the xml save
     * test does with antennasFolder, must restore it in a finally block.
     */
    static Settings settings;

    /**
     * JUnit supplies a fresh directory per test, so written files and the ModelliDiagrammi.xml
     * placed beside them never leak into another test.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void loadSettings() {
        // Loaded once for the class; item() and the assertions compare menu texts and messages
        // with its translations.
        settings = Settings.create(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing every window, dialogs left open by a failed test included, keeps showingDialog
        // and currentProject in the next test from finding leftovers.
        edt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    // ------------------------------------------------------------------ the UI driver

    interface Action {
        /**
         * Like Runnable but allowed to throw checked exceptions, so the lambdas can call file and
         * reflection APIs directly.
         */
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread and blocks until it returns. Only Exception is captured
     * and rethrown; an Error such as a failed assertion inside the action reaches the caller
     * through invokeAndWait instead.
     */
    static void edt(Action a) throws Exception {
        // A one-element array lets the lambda hand its exception out, since a captured local must
        // be effectively final.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Rethrown on the test thread so the test fails with the action's own exception.
        if (failure[0] != null)
            throw failure[0];
    }

    /** Starts an action on the event thread without waiting for it (it may open modal dialogs). */
    static CompletableFuture<Void> start(Action a) {
        // Completed by the event thread only when the action returns. If the action opens a modal
        // dialog, it stays incomplete until reply answers that dialog.
        CompletableFuture<Void> done = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                a.run();
                done.complete(null);
            } catch (Throwable t) {
                // Throwable rather than Exception, so a failed assertion inside the action also
                // reaches finish, where get reports it as an ExecutionException.
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Waits for the action to end; a dialog still open then is reported with its text. */
    static void finish(CompletableFuture<Void> done) throws Exception {
        try {
            // A failure of the action surfaces here as an ExecutionException and fails the test. A
            // timeout is turned into a message naming the dialog that is still open, usually the
            // reason the action never returned.
            done.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            JDialog d = showingDialog();
            fail("action blocked" + (d == null ? "" : " by dialog: " + describe(d)));
        }
    }

    /**
     * Returns the first showing JDialog in Window.getWindows order. Disposed or hidden dialogs are
     * skipped, so a dialog already answered is not found again.
     */
    static JDialog showingDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing())
                return (JDialog) w;
        return null;
    }

    /**
     * Title plus the message of the first option pane. A file chooser has no option pane, so only
     * its title is given.
     */
    static String describe(JDialog d) {
        List<JOptionPane> panes = find(d, JOptionPane.class);
        return d.getTitle() + (panes.isEmpty() ? "" : ": " + panes.get(0).getMessage());
    }

    /** Waits for the next modal dialog, hands it to the answer on the event thread and waits until it is gone. */
    static String reply(Consumer<JDialog> answer) throws Exception {
        // One 20-second deadline covers both waiting loops below.
        long end = System.currentTimeMillis() + 20000;
        JDialog d;
        // Polls from the test thread. The event thread is busy inside the modal dialog's own event
        // loop, which keeps dispatching events, so the later edt call still runs.
        while ((d = showingDialog()) == null) {
            assertTrue(System.currentTimeMillis() < end, "no dialog appeared");
            Thread.sleep(50);
        }
        JDialog dialog = d;
        // The text is read before answering, because the answer closes the dialog.
        String text = describe(dialog);
        edt(() -> answer.accept(dialog));
        // Waits until the dialog is hidden so the next reply cannot pick up the same dialog. Once
        // the deadline passes the loop just stops, without failing.
        while (dialog.isShowing() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return text;
    }

    /** Answers an option pane: typed text for an input dialog, else the given option value. */
    static Consumer<JDialog> pane(Object value) {
        // Uses the first option pane found inside the dialog.
        return d -> {
            JOptionPane p = find(d, JOptionPane.class).get(0);
            // For an input dialog the typed value is set first and the pane is then given
            // OK_OPTION. Setting the pane's value is what makes a dialog built by JOptionPane
            // close.
            if (p.getWantsInput())
                p.setInputValue(value);
            p.setValue(p.getWantsInput() ? JOptionPane.OK_OPTION : value);
        };
    }

    /**
     * OK for message dialogs, such as the paste error; YES for yes/no confirmations, such as the
     * overwrite question in the selected-sites test.
     */
    static final Consumer<JDialog> OK = pane(JOptionPane.OK_OPTION);
    static final Consumer<JDialog> YES = pane(JOptionPane.YES_OPTION);

    /** Picks a file in a file chooser, under the filter whose description is given (null: keep it). */
    static Consumer<JDialog> file(File f, String filter) {
        return d -> {
            // Uses the first JFileChooser inside the dialog.
            JFileChooser c = find(d, JFileChooser.class).get(0);
            // With null the chooser keeps whatever filter it shows. Otherwise the filter whose
            // description matches exactly is chosen; if none matches, the filter stays as it was
            // and no error is raised.
            if (filter != null)
                for (FileFilter ff : c.getChoosableFileFilters())
                    if (ff.getDescription().equals(filter))
                        c.setFileFilter(ff);
            // approveSelection closes the chooser as if its approve button were pressed, with the
            // file given above.
            c.setSelectedFile(f);
            c.approveSelection();
        };
    }

    /**
     * Depth-first search with the root first, in component order. The callers take get(0), so the
     * first match in that order is the one used.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents())
                found.addAll(find(c, type));
        return found;
    }

    /** The menu item of the window (or a popup menu) whose text is the translation of key. */
    static JMenuItem item(MenuElement root, String key) {
        // Compares with the translated text, so the lookup follows whatever language settings
        // holds.
        String text = settings.translate(key);
        for (MenuElement e : root.getSubElements()) {
            // A JMenu is skipped as a match because it opens a submenu rather than running an
            // action. The recursion below still walks into it, since its sub-elements lead to its
            // items.
            if (e instanceof JMenuItem && !(e instanceof JMenu) && ((JMenuItem) e).getText().equals(text))
                return (JMenuItem) e;
            JMenuItem inner = item(e, key);
            if (inner != null)
                return inner;
        }
        // Null when no item has that text; click asserts on it, and the other callers would fail
        // with a NullPointerException.
        return null;
    }

    /** The popup menu of a component (the site list, the cell table). */
    static JPopupMenu popupOf(Component c) throws Exception {
        // Reaches the popup through the private field "menu" of PopupMenuMouseAdapter instead of
        // simulating a right click. If that field is renamed, every popup test fails with
        // NoSuchFieldException.
        for (MouseListener l : c.getMouseListeners())
            if (l instanceof PopupMenuMouseAdapter) {
                Field f = PopupMenuMouseAdapter.class.getDeclaredField("menu");
                f.setAccessible(true);
                return (JPopupMenu) f.get(l);
            }
        throw new AssertionError("no popup menu");
    }

    static MainWindow window() throws Exception {
        MainWindow[] w = new MainWindow[1];
        // Swing components are built on the event thread; the array carries the new window out of
        // the lambda.
        edt(() -> w[0] = new MainWindow(settings));
        return w[0];
    }

    static ProjectPanel currentProject(MainWindow w) {
        // The first JTabbedPane in the content pane holds one tab per open project.
        JTabbedPane tabs = find(w.getContentPane(), JTabbedPane.class).get(0);
        Component c = tabs.getSelectedComponent();
        // Null when no tab is selected, because getSelectedComponent then returns null, or when
        // the selected tab is not a project.
        return c instanceof ProjectPanel ? (ProjectPanel) c : null;
    }

    /**
     * Only for items that end without a dialog: finish times out after 20 seconds and names any
     * dialog left open.
     */
    static void click(MenuElement root, String key) throws Exception {
        JMenuItem i = item(root, key);
        assertNotNull(i, key);
        finish(start(i::doClick));
    }

    // ------------------------------------------------------------------ sample data

    /** Three sites with every field set, so each file type must carry what it holds. */
    static Project sample() {
        Project p = new Project();
        for (int i = 0; i < 3; i++) {
            // Names are built by string concatenation, so i = 2 gives "1002", not 102, at position
            // (2380002.5, 5099998.25, 112).
            Site s = new Site("100" + i);
            s.setPosition(new Point3d(2380000.5 + i, 5100000.25 - i, 110 + i));
            s.getOptions().put("operator", "Operatore" + i);
            s.getOptions().put("address", "Via Roma " + i);
            s.getOptions().put("codice_sito", "UD" + i);
            s.getOptions().put("municipality", "Udine");
            s.getOptions().put("note", "nota " + i);
            s.getOptions().put("note2", "arpa " + i);
            s.getOptions().put("province", "UD");
            s.getOptions().put("realizzato", "1");
            // Two cells per site. Cell 0 is active, GSM, 900 MHz and aims at azimuth i; cell 1 is
            // inactive, LTE, 1800 MHz and aims at 120 + i. For site 1001, cell 1 therefore aims at
            // 121, the value the cell-directions test checks.
            for (int c = 0; c < 2; c++) {
                AntennaCell a = new AntennaCell();
                a.position = new Point3d(2380001.5 + i, 5100001.25, 3.5 + c);
                a.height = 25.5 + c;
                a.azimuth = 120 * c + i;
                a.power = 20.25;
                a.gain = 17.5;
                a.mechanicalTilt = 4 + c;
                a.electricalTilt = 2;
                a.active = c == 0;
                a.frequency = 900 + 900 * c;
                a.gainOffset = 1.5 * c;
                a.weight = 0.5;
                a.load = 0.25;
                a.usage = 0.75;
                a.baseName = "Kathrein";
                a.variant = "K742215";
                a.technology = c == 0 ? "GSM" : "LTE";
                a.extras.put("pattern_brand", "Kathrein");
                a.extras.put("note", "cella " + c);
                s.addSector(a);
            }
            p.add(s);
        }
        return p;
    }

    /** Every field of every site and cell, one line each. */
    static String dump(Project p) {
        // Used as the equality check for round trips. Options and extras are appended through
        // their own toString, so their contents and the order that text gives must both match.
        StringBuilder b = new StringBuilder();
        for (Site s : p.getItems()) {
            b.append(s.getName()).append(' ').append(s.getPosition().getX()).append(' ').append(s.getPosition().getY())
                    .append(' ').append(s.getPosition().getZ()).append(' ').append(s.getOptions()).append('\n');
            for (AntennaCell a : s.getSectors())
                b.append("  ").append(a.position.getX()).append(' ').append(a.position.getY()).append(' ')
                        .append(a.position.getZ()).append(' ').append(a.height).append(' ').append(a.azimuth)
                        .append(' ').append(a.power).append(' ').append(a.gain).append(' ').append(a.mechanicalTilt)
                        .append(' ').append(a.electricalTilt).append(' ').append(a.active).append(' ')
                        .append(a.frequency).append(' ').append(a.gainOffset).append(' ').append(a.weight).append(' ')
                        .append(a.load).append(' ').append(a.usage).append(' ').append(a.baseName).append(' ')
                        .append(a.variant).append(' ').append(a.technology).append(' ').append(a.extras)
                        .append('\n');
        }
        return b.toString();
    }

    /**
     * Only the fields the ArpaVeneto xml layout stores, so a project saved as xml can be compared
     * with the sample it came from. The position is appended through Point3d's toString.
     */
    static String xmlFields(Project p) {
        StringBuilder b = new StringBuilder();
        for (Site s : p.getItems()) {
            b.append(s.getName()).append(s.getPosition()).append(s.getOptions().get("address"))
                    .append(s.getOptions().get("codice_sito")).append(s.getOptions().get("note")).append('\n');
            for (AntennaCell a : s.getSectors())
                b.append(a.position.getX()).append(' ').append(a.position.getY()).append(' ').append(a.height)
                        .append(' ').append(a.azimuth).append(' ').append(a.power).append(' ').append(a.mechanicalTilt)
                        .append(' ').append(a.frequency).append(' ').append(a.weight).append(' ')
                        .append(a.extras.get("note")).append('\n');
        }
        return b.toString();
    }

    static String read(Path p) throws Exception {
        // Files are read as UTF-8, the encoding the tests also write with.
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void j7NewProjectOpensAnEmptyTab() throws Exception {
        MainWindow w = window();
        // The new-project item opens without a dialog, so click is enough.
        click(w.getJMenuBar(), "MenuFileNew");
        ProjectPanel p = currentProject(w);
        assertNotNull(p);
        assertEquals(0, p.project.getItems().length);
        // A new project has no file name until it is saved.
        assertNull(p.fileName);
        JTabbedPane tabs = find(w.getContentPane(), JTabbedPane.class).get(0);
        assertEquals(settings.translate("Project"), tabs.getTitleAt(tabs.getSelectedIndex()));
    }

    @Test
    void j8OpensEachFileType() throws Exception {
        // native project file, written by hand in its layout
        Path yem = tmp.resolve("a.yem");
        // Native layout written by hand. The expected dump below follows dump's field order, not
        // the tag order in the file; the two trailing spaces are the empty technology and empty
        // extras.
        Files.write(yem, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><project><settings/><site><name>7</name>"
                + "<x>1.5</x><y>2.5</y><z>3.0</z><options><entry><key>operator</key><value>Op</value></entry></options>"
                + "<cell><x>0.0</x><y>0.0</y><z>0.0</z><frequency>30.0</frequency><azimuth>90.0</azimuth>"
                + "<mechanicalTilt>10.0</mechanicalTilt><gain>15.0</gain><power>2.0</power><electricalTilt>4.0</electricalTilt>"
                + "<active>false</active><rotation>1800.0</rotation><gainOffset>0.0</gainOffset><weight>1.0</weight>"
                + "<load>0.5</load><usage>0.0</usage><baseName>B</baseName><variant>V</variant><extras/></cell></site></project>")
                .getBytes(StandardCharsets.UTF_8));
        // CEM/View text, one site a line: a copied line (3 fields) and a full line (6 fields)
        String cell = "^900.0^GSM^Kathrein^K742215^25.0^0.0^110.0^20.0^17.5^4.0^2.0^0.0^1.0^0.0^0.0^2380000.5^5100000.25";
        Path prj = tmp.resolve("b.prj");
        // The first line ends in CRLF and the second in LF, so both line endings must be read.
        Files.write(prj, ("8;operator:Op:X;8" + cell + "\r\n9;;9" + cell + "#9" + cell + ";1.0^2.0^3.0;true#false;note:n#\n")
                .getBytes(StandardCharsets.UTF_8));
        Path cem = tmp.resolve("c.CEM");
        // The same content under the upper-case .CEM extension must load exactly like the .prj.
        Files.copy(prj, cem);
        // ArpaVeneto xml with its ModelliDiagrammi.xml beside it
        Path xml = tmp.resolve("d.xml");
        Files.write(xml, ("<siti><sito id=\"10\"><property><X_SITO value=\"5.0\"/><Y_SITO value=\"6.0\"/><Z_SITO value=\"7.0\"/>"
                + "<INDIRIZZO value=\"Via X\"/><IDGEST value=\"Op\"/></property><antenna id=\"0\"><IDMOD value=\"3\"/>"
                + "<H value=\"20.0\"/><DIREZIONE value=\"45.0\"/><TILT value=\"6\"/><PPERC value=\"0.5\"/></antenna></sito></siti>")
                .getBytes(StandardCharsets.UTF_8));
        // The models file holds 360 entries, each with att_o 0.5, so the horizontal gain asserted
        // below is 10·log10(0.5) ≈ -3.0103 dB.
        StringBuilder models = new StringBuilder("<modelli><modello id=\"3\"><property><GUADAGNO value=\"16.5\"/>"
                + "<TILT_EL value=\"7.8\"/><MODELLO value=\"M1\"/></property><diagram>");
        for (int g = 0; g < 360; g++)
            models.append("<ATT grad=\"").append(g).append("\" att_o=\"0.5\" att_v=\"1.0\"/>");
        Files.write(tmp.resolve("ModelliDiagrammi.xml"), models.append("</diagram></modello></modelli>").toString()
                .getBytes(StandardCharsets.UTF_8));

        MainWindow w = window();
        edt(() -> w.openProject(yem.toString()));
        assertEquals("7 1.5 2.5 3.0 operator:Op\n  0.0 0.0 0.0 30.0 90.0 10.0 15.0 2.0 4.0 false 1800.0 0.0 1.0 0.5 0.0 B V  \n",
                dump(currentProject(w).project));
        // Opening a file records its path as the panel's file name.
        assertEquals(yem.toString(), currentProject(w).fileName);

        // Both names are read with the same expectations. The short line has no position field, so
        // site 8 stays at x = 0.0.
        for (Path p : new Path[] { prj, cem }) {
            edt(() -> w.openProject(p.toString()));
            Project got = currentProject(w).project;
            assertEquals(2, got.getItems().length);
            Site s8 = got.getItem(0), s9 = got.getItem(1);
            assertEquals("Op:X", s8.getOptions().get("operator"));
            assertEquals(0.0, s8.getPosition().getX());
            assertEquals(110.0, s8.getSectors().get(0).azimuth);
            assertTrue(s8.getSectors().get(0).active);
            assertEquals(3.0, s9.getPosition().getZ());
            assertFalse(s9.getSectors().get(1).active);
            assertEquals("n", s9.getSectors().get(0).extras.get("note"));
            assertEquals(0, s9.getOptions().values.size());
        }

        edt(() -> w.openProject(xml.toString()));
        Site s = currentProject(w).project.getItem(0);
        assertEquals("10", s.getName());
        assertEquals(new Point3d(5, 6, 7), s.getPosition());
        AntennaCell a = s.getSectors().get(0);
        assertEquals(20.0, a.height);
        assertEquals(6.0, a.mechanicalTilt);
        assertEquals(16.5, a.gain);
        assertEquals(7.0, a.electricalTilt);
        // The pattern is resolved against tmp, where ModelliDiagrammi.xml lies.
        AntennaModel m = PatternCache.getInstance().getPattern(settings, a.resolveFile(settings, tmp.toString()));
        assertEquals(16.5, m.getGain());
        assertEquals(-3.0103, m.getHorizontal().gainAt(10), 1e-3);
        // without its models file the cells keep what the site file gives
        Path alone = Files.createDirectories(tmp.resolve("alone")).resolve("d.xml");
        Files.copy(xml, alone);
        assertEquals(6.0, Project.load(settings, alone.toString()).getItem(0).getSectors().get(0).mechanicalTilt);
    }

    @Test
    void loadRefusesAFileInNoProjectFormat() throws Exception {
        Path bad = tmp.resolve("bad.prj");
        // One line that fits neither the three-field nor the six-field layout.
        Files.write(bad, "not;a project\n".getBytes(StandardCharsets.UTF_8));
        Exception e = assertThrows(Exception.class, () -> Project.load(settings, bad.toString()));
        // The refusal message must carry the translated text, so the user sees it in their
        // language.
        assertTrue(e.getMessage().contains(settings.translate("ExporterErrorDoesntSeemPrjFile")));
        // a native file named .prj is still read by the last fallback
        Path nat = tmp.resolve("nat.prj");
        // A native project saved under a .prj name must still load, field for field.
        assertTrue(new GenericImporter().exportSites(settings, sample(), nat.toString()));
        assertEquals(dump(sample()), dump(Project.load(settings, nat.toString())));
        // A missing file gives an IOException rather than the format message.
        assertThrows(java.io.IOException.class, () -> Project.load(settings, tmp.resolve("none.yem").toString()));
    }

    @Test
    void j9MergesAnotherProjectFile() throws Exception {
        Path other = tmp.resolve("other.yem");
        // two holds sites 1001 and 1002 and one holds only 1000, so the merge must give back the
        // sample in its order.
        Project two = sample();
        two.removeAt(0);
        assertTrue(Project.export(settings, two, other.toString(), false));
        MainWindow w = window();
        Project one = sample();
        one.removeAt(2);
        one.removeAt(1);
        edt(() -> w.openProject(writeNative(one).toString()));
        ProjectPanel p = currentProject(w);
        // The add item opens a file chooser, answered by reply before finish can return.
        CompletableFuture<Void> done = start(() -> item(popupOf(p.siteList), "AddPrjFile").doClick());
        reply(file(other.toFile(), null));
        finish(done);
        assertEquals(dump(sample()), dump(p.project));
        // A merge marks the project modified, and the list shows the added sites.
        assertTrue(p.modified);
        assertEquals(3, p.siteList.getModel().getSize());
    }

    private Path writeNative(Project p) {
        // nanoTime keeps the names distinct when one test writes several projects.
        Path f = tmp.resolve("start" + System.nanoTime() + ".yem");
        assertTrue(Project.export(settings, p, f.toString(), false));
        return f;
    }

    @Test
    void j10SavesAndSavesAsEachFileType() throws Exception {
        MainWindow w = window();
        edt(() -> w.openProject(writeNative(sample()).toString()));
        ProjectPanel p = currentProject(w);
        // Each row is a target name and a filter description, with null keeping the filter. "x"
        // saved under the CEM/View filter gets ".prj" added; names that already have an extension
        // are kept as typed, "y.cem" under All Files included.
        String[][] types = { { "x.yem", null }, { "x", "CEM/View Project files" }, { "y.cem", "All Files" }, { "x.cem", null } };
        for (String[] t : types) {
            // Set before each save so the test can see that saving clears it.
            p.modified = true;
            CompletableFuture<Void> done = start(() -> item(w.getJMenuBar(), "MenuFileSaveAs").doClick());
            reply(file(tmp.resolve(t[0]).toFile(), t[1]));
            finish(done);
            String saved = t[0].contains(".") ? t[0] : t[0] + ".prj";
            assertEquals(tmp.resolve(saved).toString(), p.fileName);
            assertFalse(p.modified);
            // Reloading what was just saved must give back every field; the saved name labels a
            // failure.
            assertEquals(dump(sample()), dump(Project.load(settings, p.fileName)), saved);
        }
        // Save writes the current file again, with no dialog
        p.project.getItem(0).setName("2000");
        p.modified = true;
        click(w.getJMenuBar(), "MenuFileSave");
        assertFalse(p.modified);
        assertEquals("2000", Project.load(settings, tmp.resolve("x.cem").toString()).getItem(0).getName());
        // The window title ends with the path of the current file.
        assertTrue(w.getTitle().endsWith(tmp.resolve("x.cem").toString()), w.getTitle());
    }

    @Test
    void j10SavesAsArpaVenetoXmlWithItsModels() throws Exception {
        Path ant = tmp.resolve("ant");
        Files.createDirectories(ant);
        // The horizontal values rise from 0 to 18.0 and fall back, g/10 below 180 and (360 - g)/10
        // above. At 90 degrees that is 9.0, which is read back as a gain of -9.0 below.
        StringBuilder msi = new StringBuilder("NAME K742215\nGAIN 17.5 dBi\nTILT 2\nHORIZONTAL 360\n");
        for (int g = 0; g < 360; g++)
            msi.append(g).append(' ').append(g < 180 ? g / 10.0 : (360 - g) / 10.0).append('\n');
        msi.append("\nVERTICAL 360\n");
        for (int g = 0; g < 360; g++)
            msi.append(g).append(" 0.0\n");
        Files.write(ant.resolve("K742215.msi"), msi.toString().getBytes(StandardCharsets.UTF_8));
        // settings is shared, so the antenna folder is swapped here and restored in the finally
        // block.
        String folder = settings.antennasFolder;
        settings.antennasFolder = ant.toString();
        try {
            Project prj = sample();
            // With baseName cleared, each cell is left with only its variant, K742215, the NAME in
            // the .msi written above.
            for (Site s : prj.getItems())
                for (AntennaCell a : s.getSectors())
                    a.baseName = "";
            MainWindow w = window();
            edt(() -> w.openProject(writeNative(prj).toString()));
            ProjectPanel p = currentProject(w);
            CompletableFuture<Void> done = start(() -> item(w.getJMenuBar(), "MenuFileSaveAs").doClick());
            // "out" saved under the ArpaVeneto filter becomes out.xml, and ModelliDiagrammi.xml is
            // written beside it.
            reply(file(tmp.resolve("out").toFile(), "ArpaVeneto xml"));
            finish(done);
            assertEquals(tmp.resolve("out.xml").toString(), p.fileName);
            assertTrue(Files.exists(tmp.resolve("ModelliDiagrammi.xml")));
            Project back = Project.load(settings, p.fileName);
            // the fields the xml layout holds; the pattern comes back through ModelliDiagrammi.xml
            assertEquals(xmlFields(prj), xmlFields(back));
            for (Site s : back.getItems())
                for (AntennaCell y : s.getSectors()) {
                    AntennaModel m = PatternCache.getInstance().getPattern(settings, y.resolveFile(settings, tmp.toString()));
                    assertEquals(17.5, m.getGain());
                    // The electrical tilt comes back as 2.0, the TILT of the .msi.
                    assertEquals(2.0, y.electricalTilt);
                    assertEquals(-9.0, m.getHorizontal().gainAt(90), 0.01);
                }
            // an imported xml project saves as xml again
            assertTrue(Project.export(settings, back, tmp.resolve("again.xml").toString(), false));
        } finally {
            settings.antennasFolder = folder;
        }
    }

    @Test
    void j11SavesTheSelectedSitesAsANewFile() throws Exception {
        MainWindow w = window();
        Path start = writeNative(sample());
        edt(() -> w.openProject(start.toString()));
        ProjectPanel p = currentProject(w);
        // Rows 0 and 2 are selected, so the new file should hold sites 1000 and 1002.
        edt(() -> p.siteList.setSelectedIndices(new int[] { 0, 2 }));
        Path sel = tmp.resolve("sel.prj");
        // The target already exists, so saving must first ask to overwrite it.
        Files.write(sel, "old".getBytes(StandardCharsets.UTF_8));
        CompletableFuture<Void> done = start(() -> item(popupOf(p.siteList), "SaveSelected").doClick());
        reply(file(sel.toFile(), null));
        // The confirmation names the target path and is answered yes.
        assertTrue(reply(YES).contains(sel.toString()));
        finish(done);
        Project expected = sample();
        expected.removeAt(1);
        assertEquals(dump(expected), dump(Project.load(settings, sel.toString())));
        // Saving a selection leaves the open project's file name and sites unchanged.
        assertEquals(start.toString(), p.fileName);
        assertEquals(3, p.project.getItems().length);
    }

    @Test
    void j16CopiesAndPastesSites() throws Exception {
        MainWindow w = window();
        edt(() -> w.openProject(writeNative(sample()).toString()));
        ProjectPanel from = currentProject(w);
        edt(() -> from.siteList.setSelectedIndices(new int[] { 1, 2 }));
        click(popupOf(from.siteList), "Copy");
        String copied = AppUtils.getClipboardText();
        // The clipboard holds each copied site's text form, joined by newlines.
        assertEquals(sample().getItem(1) + "\n" + sample().getItem(2), copied);

        click(w.getJMenuBar(), "MenuFileNew");
        ProjectPanel to = currentProject(w);
        // The same text is pasted twice. The expected names show the second pair arriving as 10000
        // and 10001, not as repeats, while item 3 keeps the options and cells copied from 1002.
        click(popupOf(to.siteList), "Paste");
        click(popupOf(to.siteList), "Paste");
        assertEquals("[1001, 1002, 10000, 10001]",
                java.util.Arrays.toString(java.util.Arrays.stream(to.project.getItems()).map(Site::getName).toArray()));
        Site pasted = to.project.getItem(3);
        assertEquals(sample().getItem(2).getOptions().toString(), pasted.getOptions().toString());
        assertEquals(sample().getItem(2).getSectors().get(1).serialize("x"), pasted.getSectors().get(1).serialize("x"));
        assertEquals(4, to.siteList.getModel().getSize());

        AppUtils.copyToClipboard("no sites here");
        // Text that holds no site opens an error dialog, and nothing is added.
        CompletableFuture<Void> done = start(() -> item(popupOf(to.siteList), "Paste").doClick());
        assertTrue(reply(OK).contains(settings.translate("ErrorCantPaste")));
        finish(done);
        assertEquals(4, to.project.getItems().length);

        // a trailing newline, a site with no options or cells, a value holding ':'
        AppUtils.copyToClipboard(copied + "\n2000;;\n2001;note:10:30;\n");
        click(popupOf(to.siteList), "Paste");
        assertEquals("10:30", to.project.getItem(7).getOptions().get("note"));
        // a bad line after good ones: the sites before it are kept, shown and marked for saving
        to.modified = false;
        AppUtils.copyToClipboard(copied + "\nno sites here");
        done = start(() -> item(popupOf(to.siteList), "Paste").doClick());
        assertTrue(reply(OK).contains(settings.translate("ErrorCantPaste")));
        finish(done);
        assertTrue(to.modified);
        assertEquals(10, to.siteList.getModel().getSize());
        // a copy of the project, as calibration works on, keeps every field
        assertEquals(dump(sample()), dump(sample().copy()));
    }

    /** Opens the sample with the given rows selected and runs a QGIS export item that asks for a file. */
    private void export(String key, int[] selected, File target) throws Exception {
        // Exports from the unchanged sample.
        export(sample(), key, selected, target);
    }

    private void export(Project prj, String key, int[] selected, File target) throws Exception {
        // Each call opens its own window; closeWindows disposes it after the test.
        MainWindow w = window();
        edt(() -> w.openProject(writeNative(prj).toString()));
        ProjectPanel p = currentProject(w);
        edt(() -> p.siteList.setSelectedIndices(selected));
        CompletableFuture<Void> done = start(() -> item(w.getJMenuBar(), key).doClick());
        // The chooser keeps its filter, so the target's extension, or its absence, picks the
        // output format.
        reply(file(target, null));
        finish(done);
    }

    static List<String> cells(Path xlsx, String sheet) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each row becomes the formatted cell texts, each followed by '|'. DataFormatter shows a
        // numeric 4.0 as "4", hence "4|5|" in the radio test.
        try (Workbook wb = WorkbookFactory.create(new FileInputStream(xlsx.toFile()))) {
            Sheet s = wb.getSheet(sheet);
            assertNotNull(s, sheet);
            DataFormatter f = new DataFormatter();
            for (Row r : s) {
                StringBuilder b = new StringBuilder();
                r.forEach(c -> b.append(f.formatCellValue(c)).append('|'));
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void j29WritesTheRadioelectricTable() throws Exception {
        // Only site 1001 is selected, so UD1 appears and UD0 does not. The csv rows are
        // tab-separated, with one column per cell.
        export("MenuQGISCreateRadioelt", new int[] { 1 }, tmp.resolve("radio.csv").toFile());
        String csv = read(tmp.resolve("radio.csv"));
        assertTrue(csv.contains("UD1"), csv);
        assertTrue(csv.contains("Tecnologia\tGSM\tLTE"), csv);
        assertTrue(csv.contains("Banda di Frequenza (MHz)\t900.0\t1800.0"), csv);
        assertFalse(csv.contains("UD0"));
        assertTrue(csv.contains("Tilt meccanico (gradi)\t4.0\t5.0") && csv.contains("Potenza al connettore (W)\t20.25\t20.25"), csv);

        // A target without an extension produces radio.xlsx, with the sheet radioelettrica.
        export("MenuQGISCreateRadioelt", new int[] { 0 }, tmp.resolve("radio").toFile());
        String all = String.join("\n", cells(tmp.resolve("radio.xlsx"), "radioelettrica"));
        assertTrue(all.contains("GSM|LTE"), all);
        assertTrue(all.contains("Name|1000|") && all.contains("Tilt meccanico (gradi)|4|5|"), all);
    }

    /** The sample plus a site added by hand (J13), which has none of the options. */
    static Project withBareSite() {
        Project p = sample();
        p.add(new Site("2000"));
        return p;
    }

    @Test
    void j30WritesThePreexistingSitesTable() throws Exception {
        // With site 1000 selected, the table lists the other sites. The bare site ends it with
        // empty fields after its name.
        export(withBareSite(), "MenuQGISCreatePreesistenti", new int[] { 0 }, tmp.resolve("pre.csv").toFile());
        String csv = read(tmp.resolve("pre.csv"));
        assertFalse(csv.contains("Operatore0"), csv);
        assertTrue(csv.endsWith("\n2000,,,,\n"), csv);
        assertTrue(csv.contains("Operatore1") && csv.contains("Operatore2") && csv.contains("Via Roma 2"), csv);

        // With nothing selected, every site is listed, Operatore0 included.
        export("MenuQGISCreatePreesistenti", new int[0], tmp.resolve("pre.xlsx").toFile());
        String all = String.join("\n", cells(tmp.resolve("pre.xlsx"), "preesistenti"));
        assertTrue(all.contains("Operatore0") && all.contains("Operatore2"), all);
    }

    @Test
    void j32WritesSrbPositions() throws Exception {
        // With site 1002 selected, the csv holds a header and sites 1000, 1001 and the bare 2000:
        // four lines.
        export(withBareSite(), "MenuQGISCreateSRBPositions", new int[] { 2 }, tmp.resolve("srb").toFile());
        List<String> lines = Files.readAllLines(tmp.resolve("srb.csv"));
        assertEquals(4, lines.size(), lines.toString());
        // The bare site has no options, so its fields are empty and its coordinates are zero.
        assertTrue(lines.get(3).matches("2000,,,,,,0\\.0+,0\\.0+,0,,,"), lines.get(3));
        assertTrue(lines.get(0).contains("Operatore") && lines.get(0).contains("Realizzato"), lines.get(0));
        assertTrue(lines.get(1).contains("1000") && lines.get(1).contains("Operatore0") && lines.get(1).contains("UD0"), lines.get(1));
        assertTrue(lines.get(2).contains("Operatore1"), lines.get(2));
    }

    @Test
    void j33WritesTheCellDirectionsOfOneSite() throws Exception {
        export("MenuQGISCreateSRBCellDirs", new int[] { 1 }, tmp.resolve("dirs").toFile());
        List<String> lines = Files.readAllLines(tmp.resolve("dirs.csv"));
        // A header and one line per cell of site 1001.
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("DIR") && lines.get(0).contains("TO_Y"), lines.get(0));
        // cell 1 of site 1001 points at 121 degrees from the cell position
        String[] f = lines.get(2).split("[;,\t]");
        assertEquals(121.0, Double.parseDouble(f[0]), 1e-9, lines.get(2));
        double fx = Double.parseDouble(f[1]), fy = Double.parseDouble(f[2]);
        double tx = Double.parseDouble(f[3]), ty = Double.parseDouble(f[4]);
        // atan2(dx, dy) gives the bearing clockwise from the y axis, so the segment must point
        // along azimuth 121 within half a degree.
        assertEquals(121.0, Math.toDegrees(Math.atan2(tx - fx, ty - fy)), 0.5);
    }
}
