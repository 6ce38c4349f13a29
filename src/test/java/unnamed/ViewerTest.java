/*
 * Drives the field viewer, the GDAL conversions, the field file tools, the antenna and respect
 * volume dialogs, calibration and the pattern cache through a real main window, then checks
 * results in files written to a temp folder, in rendered pixels and in messages captured by a
 * DialogWatcher. setUp marks six modules as licensed by writing the licence's fields, and tearDown
 * closes the watcher, clears any open popup and disposes every frame. Helpers find components by
 * type under a root, click menu and popup items by their translated text on the event thread, and
 * poll with waitFor for results that appear later. Input files are generated per test: a radial
 * field grid, a 720-line antenna pattern and a one-site project that refers to that pattern.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field viewer (J44-J46), the GDAL conversions (J47-J49), field file tools (J50, J51), antenna
 * pattern dialog (J52), calibration (J53), respect volumes (J55), pattern cache (J62) and the
 * unreadable pattern list (J65), on files made in a temporary folder. Runs under a display with the
 * working folder holding yEM.conf (pathGDAL: ../gdal, the stand-ins handing on to gdal-bin).
 */
class ViewerTest {

    @TempDir
    Path tmp;

    /**
     * Built fresh for each test in setUp; several tests change its flags or working folder.
     */
    private Settings settings;
    /**
     * Records the messages of dialogs shown during a test and supplies the answers the tests set
     * in chooserAnswer, inputAnswer and optionAnswer.
     */
    private DialogWatcher dialogs;

    @BeforeEach
    void setUp() throws Exception {
        settings = Settings.create(false);
        // With no name asked, conversions write beside their source file; j47 and j48 turn this on
        // to test the asked name.
        settings.askForSHPExportFilename = false;
        // The licence file is absent: mark the modules of these jobs as licensed (test only).
        Field licensed = LicenseChecker.class.getDeclaredField("licensed");
        // licensed is private and needs reflection; names, dates and loadTime are set directly.
        licensed.setAccessible(true);
        licensed.setBoolean(settings.license, true);
        String[] modules = {"yemShowFields", "yemShowFieldsConvertHorToSHP", "yemShowAntennaPattern",
                "yemCalculateMeas", "yemShowRespectVolume", "yemCustomARPAFVG"};
        settings.license.names = modules;
        settings.license.dates = new DateTime[modules.length];
        // Each module expires a year after now, so the check passes throughout the test.
        Arrays.fill(settings.license.dates, new DateTime().plusYears(1));
        settings.license.loadTime = new DateTime();

        dialogs = new DialogWatcher();
    }

    @AfterEach
    void tearDown() throws Exception {
        dialogs.close();
        SwingUtilities.invokeAndWait(() -> {
            // A popup left open would keep its selection path into the next test, where popup
            // searches that path.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (Frame f : Frame.getFrames())
                f.dispose();
        });
    }

    // ---- helpers ----

    private static <T> List<T> find(Component root, Class<T> type) {
        return DialogWatcher.find(root, type);
    }

    private static <T> T one(Component root, Class<T> type) {
        List<T> all = find(root, type);
        // Fails with the type name when the root holds no component of that type, and otherwise
        // returns the first match.
        assertFalse(all.isEmpty(), "no " + type.getSimpleName());
        return all.get(0);
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static <T> T waitFor(Callable<T> c) throws Exception {
        // Polls up to 200 times, 100 ms apart (about 20 seconds). Any non-null result other than
        // Boolean.FALSE ends the wait, so a callable can return either a value or TRUE.
        for (int i = 0; i < 200; i++) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The frame holding a component of the given type, once shown. */
    private static <T> T shown(Class<T> type) throws Exception {
        // Searches only showing frames, so a dialog that is built but not yet visible keeps the
        // poll going.
        return waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && !find(f, type).isEmpty())
                    return find(f, type).get(0);
            return null;
        });
    }

    private MainWindow mainWindow() throws Exception {
        MainWindow[] w = new MainWindow[1];
        // The window works in the temp folder, where the tests write their field, project and
        // pattern files.
        settings.workingFolder = tmp.toString();
        onEdt(() -> {
            w[0] = new MainWindow(settings);
            // pack and setVisible give the components real sizes for render and a showing invoker
            // for popups.
            w[0].pack();
            w[0].setVisible(true);
        });
        return w[0];
    }

    private void menu(MainWindow w, String key) throws Exception {
        String text = settings.translate(key);
        // JMenu extends JMenuItem, so top-level menus are searched as well. A matching item that
        // is disabled fails the test instead of being skipped.
        for (JMenuItem item : find(w.getJMenuBar(), JMenuItem.class))
            if (text.equals(item.getText())) {
                assertTrue(item.isEnabled(), key);
                onEdt(item::doClick);
                return;
            }
        fail("no menu item " + key);
    }

    /** Opens the popup that the component shows on a popup trigger and clicks its item. */
    private void popup(JComponent c, String key) throws Exception {
        onEdt(() -> {
            // Calls each mouse listener directly with a right-button press at (5, 5) flagged as a
            // popup trigger, bypassing the event queue.
            for (MouseListener l : c.getMouseListeners())
                l.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem found = null;
        // A shown popup appears on the default selection path, and its items are searched there by
        // translated text; the last match wins.
        for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath())
            if (e instanceof JPopupMenu)
                for (JMenuItem item : find((JPopupMenu) e, JMenuItem.class))
                    if (item.getText().equals(settings.translate(key)))
                        found = item;
        assertNotNull(found, "no popup item " + key);
        JMenuItem item = found;
        onEdt(() -> {
            // The popup is closed first, as a real click would close it, and then the item's
            // action runs.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick();
        });
    }

    private static BufferedImage render(JComponent c) throws Exception {
        // The image takes the component's current size, which must be non-zero because
        // BufferedImage rejects a zero width or height.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> c.paint(img.getGraphics()));
        return img;
    }

    private static int[] pixels(BufferedImage img) {
        // Row-major ARGB values, used to compare whole renderings for equality.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    private static boolean hasColour(BufferedImage img, int rgb) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb)
                    return true;
        return false;
    }

    /** 21 x 21 nodes, 5 m apart from (1000, 2000), falling from 25 V/m at the centre. */
    private Path fieldFile(String name) throws Exception {
        // Value is 25 / (1 + distance in grid steps from node (10, 10)): 25 at the centre, 12.5
        // one step away, 25 / 11 ≈ 2.27 at an edge midpoint and about 1.65 at a corner, so the
        // grid spans the four colour bands j44 looks for.
        StringBuilder b = new StringBuilder("X\tY\tCE(V/m)\n");
        for (int i = 0; i < 21; i++)
            for (int j = 0; j < 21; j++)
                b.append(1000 + i * 5).append('\t').append(2000 + j * 5).append('\t')
                        .append(25 / (1 + Math.hypot(i - 10, j - 10))).append('\n');
        return Files.writeString(tmp.resolve(name), b);
    }

    /** 360 horizontal values (0 dB at 0 degrees, -30 dB at the back) and 360 vertical ones. */
    private Path antFile(Path file, double front) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 720; i++) {
            double d = Math.min(i % 360, 360 - i % 360);
            b.append(i == 0 ? front : -Math.min(30, 12 * Math.pow(d / (i < 360 ? 65 : 10), 2))).append('\n');
        }
        return Files.writeString(file, b);
    }

    /** One site S1 with one cell (power 10, gain 10 dB, height 3 m, pattern ./pat.ant) at (1000, 2000, 100). */
    private Path project() throws Exception {
        antFile(tmp.resolve("pat.ant"), 0);
        return Files.writeString(tmp.resolve("p.prj"),
                "S1;;S1^0^A^^./pat.ant^3^100^0^10^10^0^0^0^1^1^1^1000^2000;1000^2000^100;true;\n");
    }

    private ProjectPanel openProject(MainWindow w) throws Exception {
        Path prj = project();
        onEdt(() -> w.openProject(prj.toString()));
        ProjectPanel p = one(w, ProjectPanel.class);
        // Selecting the site fills the site panel's table with its cells.
        onEdt(() -> p.siteList.setSelectedIndex(0));
        return p;
    }

    /** Adds a cell at 90° and sorts the cells by Direction, descending: the project's cell shows second, selected. */
    private static void selectCellShownSecond(ProjectPanel p) throws Exception {
        JTable cells = p.sitePanel.siteTable;
        onEdt(() -> {
            // The added cell becomes model row 1 and gets direction 90 in column 10. Sorting
            // descending puts it first, so the project's own cell, at 0, is shown in view row 1
            // and selected there.
            p.sitePanel.addRow();
            cells.setValueAt(90.0, 1, 10);
            EditingTest.sortDescending(cells, 10);
            cells.setRowSelectionInterval(1, 1);
        });
    }

    private Path editorScript() throws Exception {
        Path log = tmp.resolve("opened.txt");
        // The script writes its first argument to opened.txt, so a test can read which file the
        // editor was asked to open.
        Path script = Files.writeString(tmp.resolve("editor.sh"), "#!/bin/sh\necho \"$1\" > '" + log + "'\n");
        script.toFile().setExecutable(true);
        settings.textEditorPath = script.toString();
        return log;
    }

    private FieldViewPanel viewer(MainWindow w, String file) throws Exception {
        // Opens the viewer tab and selects the list entry whose text equals the file name.
        menu(w, "MenuProjectViewField");
        FieldViewPanel v = one(w, FieldViewPanel.class);
        JList<?> list = one(v, JList.class);
        onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (file.equals(list.getModel().getElementAt(i)))
                    list.setSelectedIndex(i);
        });
        return v;
    }

    private static double[] corners(FieldViewPanel v) throws Exception {
        // The corners are private; the result is {left x, top y, right x, bottom y}, with the top
        // y larger than the bottom y (see the asserts in j44).
        Field tl = FieldViewPanel.class.getDeclaredField("topLeft");
        Field br = FieldViewPanel.class.getDeclaredField("bottomRight");
        tl.setAccessible(true);
        br.setAccessible(true);
        Point2d a = (Point2d) tl.get(v), b = (Point2d) br.get(v);
        return new double[] {a.getX(), a.getY(), b.getX(), b.getY()};
    }

    // ---- jobs ----

    @Test
    void j44ViewerTabDrawsBandsZoomsAndResets() throws Exception {
        fieldFile("field.txt");
        MainWindow w = mainWindow();
        FieldViewPanel v = viewer(w, "field.txt");
        PresetPanel canvas = one(v, PresetPanel.class);
        BufferedImage img = render(canvas);
        // colour bands: >= 20 black, >= 6 red, >= 3 yellow, >= 1 green (opaque, nodataOpacity 1)
        for (int rgb : new int[] {0x000000, 0xff0000, 0xffff00, 0x93ff4b})
            assertTrue(hasColour(img, rgb), Integer.toHexString(rgb));
        // corner coordinates: the wide canvas shows the whole grid (1000..1105 x 2000..2105)
        double[] c = corners(v);
        // The canvas is wider than tall, so the view extends beyond the grid sideways, while its
        // height fits the grid to within one cell.
        assertTrue(c[0] < 1000 && c[2] > 1100, Arrays.toString(c));
        assertEquals(2105, c[1], 5.1);
        assertEquals(2000, c[3], 5.1);
        // The view's width-to-height ratio matches the canvas, so map units are equal in x and y.
        assertEquals((double) canvas.getWidth() / canvas.getHeight(), (c[2] - c[0]) / (c[1] - c[3]), 0.1);

        // One wheel unit at (50, 50) zooms out: the view's width grows.
        onEdt(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
        int[] zoomed = pixels(render(canvas));
        assertTrue(corners(v)[2] - corners(v)[0] > c[2] - c[0], "wheel zooms out");
        popup(canvas, "ResolutionMinus");
        assertFalse(Arrays.equals(zoomed, pixels(render(canvas))), "bigger cells");
        popup(canvas, "Reset");
        int[] reset = pixels(render(canvas));
        // Reset restores the corners exactly and redraws the same pixels as the first rendering.
        assertArrayEquals(c, corners(v), 1e-9);
        assertArrayEquals(pixels(img), reset);

        // x values 0.7, 0.8 and 1.0 lack 0.9: the axis is filled to four columns
        Path gap = Files.writeString(tmp.resolve("gap.txt"), "X\tY\tCE(V/m)\n0.7\t0\t1\n0.8\t0\t1\n1.0\t0\t1\n0.7\t1\t1\n");
        // The x values 0.7, 0.8 and 1.0 lie on a 0.1 step, so the missing 0.9 column is filled in,
        // giving four columns.
        assertEquals(4, new TsvGridReader().load(gap.toString()).getValues()[0].length);
    }

    @Test
    void j45ViewWindowFromCommandLine() throws Exception {
        fieldFile("a.txt");
        Files.writeString(tmp.resolve("b.csv"), "X\tY\tCE(V/m)\n");
        Files.writeString(tmp.resolve("notes.doc"), "x");
        // a blue scene over 1000..1050 x 2000..2050, under fully transparent bands
        BufferedImage scene = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((java.awt.image.DataBufferInt) scene.getRaster().getDataBuffer()).getData(), 0x0000ff);
        javax.imageio.ImageIO.write(scene, "png", tmp.resolve("scene.png").toFile());
        // create(true) builds the settings used by the command-line run below.
        settings = Settings.create(true);
        Cli.runWithArgs(settings, new String[] {"--view", tmp.toString(), "--back", tmp.resolve("scene.png").toString(),
                "--mapminx", "1000", "--mapminy", "2000", "--mapmaxx", "1050", "--mapmaxy", "2050", "--mapftran", "0"});
        FieldViewPanel v = shown(FieldViewPanel.class);
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(v);
        // A window opened from the command line ends the program when it closes.
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        JList<?> list = one(v, JList.class);
        // Only the .txt and .csv files are listed, in name order; the header-only b.csv is kept
        // and notes.doc is left out.
        assertEquals(List.of("a.txt", "b.csv"), List.of(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
        assertEquals(2, list.getModel().getSize());
        // command-line mode: no file popup on the list
        for (MouseListener l : list.getMouseListeners())
            assertFalse(l instanceof PopupMenuMouseAdapter);
        // the middle of the scene, (1025, 2025), is drawn blue
        onEdt(() -> list.setSelectedIndex(0));
        BufferedImage img = render(one(v, PresetPanel.class));
        double[] c = corners(v);
        // Maps world (1025, 2025) to pixels: x is measured from the left corner, and y from the
        // top corner downwards, since the top y is the larger one.
        assertEquals(0x0000ff, img.getRGB((int) ((1025 - c[0]) / (c[2] - c[0]) * img.getWidth()),
                (int) ((c[1] - 2025) / (c[1] - c[3]) * img.getHeight())) & 0xffffff);
    }

    @Test
    void j46OpenResultInTextEditor() throws Exception {
        fieldFile("field.txt");
        Path log = editorScript();
        FieldViewPanel v = viewer(mainWindow(), "field.txt");
        popup(one(v, JList.class), "OpenInTextEditor");
        String opened = waitFor(() -> Files.exists(log) ? Files.readString(log).trim() : null);
        // Paths are compared in canonical form, as the editor may receive a relative or otherwise
        // differently written path.
        assertEquals(tmp.resolve("field.txt").toFile().getCanonicalFile(), new File(opened).getCanonicalFile());
    }

    private Path convert(String file, String key, String out) throws Exception {
        // Opens a fresh main window and viewer, runs the conversion from the file list's popup and
        // requires the output file in the temp folder; the assertion message includes the recorded
        // dialogs.
        FieldViewPanel v = viewer(mainWindow(), file);
        popup(one(v, JList.class), key);
        Path result = tmp.resolve(out);
        assertTrue(Files.exists(result), out + " " + dialogs.messages);
        return result;
    }

    /** Runs the action with every file chooser that opens switched to its accept-all filter, as a user may. */
    private static void allFiles(Callable<?> action) throws Exception {
        AWTEventListener l = e -> {
            // Listens for containers gaining a child and switches any JFileChooser added to its
            // accept-all filter.
            if (e.getID() == ContainerEvent.COMPONENT_ADDED && ((ContainerEvent) e).getChild() instanceof JFileChooser c)
                c.setFileFilter(c.getAcceptAllFileFilter());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.CONTAINER_EVENT_MASK);
        try {
            action.call();
        } finally {
            // Removed in finally so the listener never outlives the action, even when the action
            // fails.
            Toolkit.getDefaultToolkit().removeAWTEventListener(l);
        }
    }

    @Test
    void j47GeoTiff() throws Exception {
        fieldFile("field.txt");
        byte[] tiff = Files.readAllBytes(convert("field.txt", "ConvertToTiff", "field.txt.tiff"));
        // "II*" opens a little-endian TIFF file. The intermediate VRT must be deleted after the
        // conversion.
        assertEquals("II*", new String(tiff, 0, 3));
        assertFalse(Files.exists(tmp.resolve("temp.vrt")));
        // a name asked under the all-files filter gets the TIFF extension
        settings.askForSHPExportFilename = true;
        dialogs.chooserAnswer = tmp.resolve("asked").toFile();
        // The chooser returns a name without extension, and the upper-case TIFF extension is
        // appended to it.
        allFiles(() -> convert("field.txt", "ConvertToTiff", "asked.TIFF"));
    }

    @Test
    void j48IsoLinesShapefile() throws Exception {
        fieldFile("field.txt");
        Path shp = convert("field.txt", "ConvertToShapeIsoLines", "field.txt.shp");
        // More than the 100-byte header means that contour records were written; the attribute
        // table sits beside the shapefile.
        assertTrue(Files.size(shp) > 100, "contour lines written");
        assertTrue(Files.exists(tmp.resolve("field.txt.dbf")));
        assertFalse(Files.exists(tmp.resolve("temp.tiff")), "temporary grid removed");
        settings.askForSHPExportFilename = true;
        dialogs.chooserAnswer = tmp.resolve("asked").toFile();
        // (GDAL writes the extension in lower case)
        allFiles(() -> convert("field.txt", "ConvertToShapeIsoLines", "asked.shp"));
    }

    @Test
    void j49HcritPointsShapefile() throws Exception {
        Files.writeString(tmp.resolve("r_hcrit6.txt"), "X\tY\tHmin\tHmax\n1000\t2000\t1\t4\n1005\t2000\t2\t5\n");
        Path shp = convert("r_hcrit6.txt", "ConvertHCritToShapePoly", "r_hcrit6.txt.shp");
        // 100-byte header, then one record per point
        assertTrue(Files.size(shp) > 100);
        // A shapefile index holds a 100-byte header and 8 bytes per record, so the two input
        // points give two records.
        assertEquals(2, (Files.size(tmp.resolve("r_hcrit6.txt.shx")) - 100) / 8);
    }

    @Test
    void j50MaximumOfFieldFile() throws Exception {
        // The chooser answer picks the generated grid, whose largest value is 25 at the centre,
        // reported with two decimals.
        dialogs.chooserAnswer = fieldFile("field.txt").toFile();
        menu(mainWindow(), "MenuSpecialMax");
        assertEquals(settings.translate("MaxValue") + "25.00", waitFor(() -> dialogs.messages.isEmpty() ? null : dialogs.messages.get(0)));
    }

    @Test
    void j51DifferenceOfTwoFieldFiles() throws Exception {
        // Expected output: at 1000, 3.5 - 2.0 = 1.5; at 1010, 1.0 - 4.0 = -3.0; at 1005, missing
        // from the second file, the first file's 1.0 is kept. Coordinates are written with one
        // decimal.
        Path f1 = Files.writeString(tmp.resolve("f1.txt"), "X\tY\tCE(V/m)\n1000\t2000\t2.0\n1005\t2000\t1.0\n1010\t2000\t4.0\n");
        Path f2 = Files.writeString(tmp.resolve("f2.txt"), "X\tY\tCE(V/m)\n1000\t2000\t3.5\n1010\t2000\t1.0\n");
        Path out = tmp.resolve("d.txt");
        menu(mainWindow(), "MenuSpecialDiff");
        DiffDialog d = shown(DiffDialog.class);
        List<JTextField> fields = find(d, JTextField.class);
        String ok = settings.translate(settings.translate("OK"));
        onEdt(() -> {
            fields.get(0).setText(f1.toString());
            fields.get(1).setText(f2.toString());
            fields.get(2).setText(out.toString());
            for (AbstractButton b : find(d, AbstractButton.class))
                if (ok.equals(b.getText()))
                    b.doClick();
        });
        // The result is known to be written once a message names the output file.
        waitFor(() -> dialogs.messages.stream().anyMatch(m -> m.contains(out.toString())));
        assertEquals("X\tY\tCE(V/m)\n1000.0\t2000.0\t1.5\n1005.0\t2000.0\t1.0\n1010.0\t2000.0\t-3.0\n", Files.readString(out));
    }

    @Test
    void j52AntennaPatternDialog() throws Exception {
        Path log = editorScript();
        MainWindow w = mainWindow();
        ProjectPanel p = openProject(w);
        // The dialog must show the project's cell, which sits in the second view row after
        // sorting.
        selectCellShownSecond(p);
        menu(w, "MenuProjectShowDiagram");
        AntennaDialog dialog = shown(AntennaDialog.class);
        BufferedImage img = render(one(dialog, PatternPanel.class));
        assertTrue(hasColour(img, 0xff0000), "horizontal pattern");
        assertTrue(hasColour(img, 0x0000ff), "vertical pattern");
        // a -25 dB circle in a 10..40 dB range lies half way to the rim
        BufferedImage ring = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        double[] flat = new double[36];
        Arrays.fill(flat, -25);
        // A flat -25 dB pattern drawn at 200 x 200 with the range 10 to 40: the pixel 50 above the
        // centre (100, 100) lies half way to the rim and must be red.
        AntennaDialog.drawPattern(ring.getGraphics(), new CircularPattern(flat), Color.RED, 200, 200, 200, 10, 40);
        assertEquals(0xff0000, ring.getRGB(100, 50) & 0xffffff);
        String text = settings.translate("Text");
        onEdt(() -> {
            for (AbstractButton b : find(dialog, AbstractButton.class))
                if (text.equals(b.getText()))
                    b.doClick();
        });
        // The Text button opens the cell's pattern file in the editor script.
        String opened = waitFor(() -> Files.exists(log) ? Files.readString(log).trim() : null);
        assertEquals(tmp.resolve("pat.ant").toFile().getCanonicalFile(), new File(opened).getCanonicalFile());
    }

    @Test
    void j53CalibrationCommittedToSelectedSite() throws Exception {
        MainWindow w = mainWindow();
        ProjectPanel p = openProject(w);
        menu(w, "MenuProjectCalibration");
        CalibrationPanel cal = shown(CalibrationPanel.class);
        JTable table = cal.table;
        // a point 100 m north of the cell, at its height, pasted with Ctrl+V
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("1000\t2100\t100\t3\n"), null);
        onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false))
                    .actionPerformed(new ActionEvent(table, 0, "Paste"));
        });
        assertEquals(2100.0, table.getValueAt(1, 1));
        JSpinner power = one(cal, JSpinner.class);
        onEdt(() -> power.setValue(5.0));
        // Column 4 holds the field computed for that point at the spinner's power.
        double f5 = (Double) table.getValueAt(1, 4);
        onEdt(() -> power.setValue(20.0));
        double f20 = (Double) table.getValueAt(1, 4);
        // E = sqrt(30 P G) / d: four times the power doubles the field
        assertEquals(2 * f5, f20, 1e-9);
        // With P = 20, G = 10 (10 dB) and d = 100 m: sqrt(6000) / 100 ≈ 0.775 V/m.
        assertEquals(Math.sqrt(30 * 20 * 10) / 100, f20, 1e-6);
        AntennaCell original = p.project.findByName("S1").getSectors().get(0);
        // The project's cell still has its file power until the commit.
        assertEquals(10.0, original.power);
        String commit = settings.translate("CommitToProject");
        onEdt(() -> {
            for (AbstractButton b : find(cal, AbstractButton.class))
                if (commit.equals(b.getText()))
                    b.doClick();
        });
        // Commit writes the spinner's power into the same cell object, and the site panel keeps S1
        // selected.
        assertEquals(20.0, original.power);
        assertEquals("S1", p.sitePanel.site.getName());
    }

    @Test
    void j55RespectVolumesOfProjectCells() throws Exception {
        MainWindow w = mainWindow();
        ProjectPanel p = openProject(w);
        // the vertical pattern peaks at -3 dB
        List<String> ant = Files.readAllLines(tmp.resolve("pat.ant"));
        for (int i = 360; i < 720; i++)
            ant.set(i, String.valueOf(Double.parseDouble(ant.get(i)) - 3));
        Files.write(tmp.resolve("pat.ant"), ant);
        // The cache would otherwise still hold the pattern read before the edit.
        PatternCache.getInstance().clear();
        menu(w, "MenuProjectShowRespect");
        VolumePanel vp = shown(VolumePanel.class);
        JList<?> list = one(SwingUtilities.getWindowAncestor(vp), JList.class);
        // Cells are listed as site name, slash, a number starting at 1.
        assertEquals("S1/1", list.getModel().getElementAt(0));
        onEdt(() -> list.setSelectedIndex(0));
        DiagramPanel diagram = one(vp, DiagramPanel.class);
        List<JTextField> values = find(vp, JTextField.class);
        JComboBox<?> shape = one(vp, JComboBox.class);
        // R = sqrt(30 P 10^(G/10)) / limit with P 10, G 10 + 0 - 3 dB (cell, horizontal and vertical peaks), limit 20
        double r = Math.sqrt(30 * 10 * Math.pow(10, 0.7)) / 20;
        onEdt(() -> shape.setSelectedItem("Sphere"));
        // Each shape change is followed by painting the diagram before the text fields are read.
        render(diagram);
        assertEquals(settings.formatHorr(r), values.get(0).getText());
        onEdt(() -> shape.setSelectedItem("Box"));
        render(diagram);
        // Lm2 = Lm1 10^(front-back / 20), front-back -30 dB
        assertEquals(settings.formatHorr(r), values.get(0).getText());
        // The second length is r · 10^-1.5 ≈ 0.0316 r ≈ 0.061 m.
        assertEquals(settings.formatHorr(r * Math.pow(10, -1.5)), values.get(1).getText());
        // Lv = sqrt2 R sin(half the vertical beam width, in degrees)
        onEdt(() -> shape.setSelectedItem("Cylinder"));
        render(diagram);
        double semiH = PatternCache.getInstance().getPattern(settings, tmp.resolve("pat.ant").toString()).getVerticalBeamWidth();
        assertEquals(settings.formatVert(Math.sqrt(2) * r * Math.sin(Math.toRadians(semiH / 2))), values.get(1).getText());
        // an unreadable limit turns its field red and leaves the values
        onEdt(() -> values.get(4).setText("x"));
        render(diagram);
        // Field 4 is the limit; invalid text only colours it red.
        assertEquals(java.awt.Color.RED, values.get(4).getBackground());

        // the sector-table popup opens the cell selected in the sorted table
        selectCellShownSecond(p);
        popup(p.sitePanel.siteTable, "DiplayRespectVolume");
        // The single-cell window is the frame with a VolumePanel but no cell list.
        VolumePanel single = waitFor(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && find(f, JList.class).isEmpty() && !find(f, VolumePanel.class).isEmpty())
                    return find(f, VolumePanel.class).get(0);
            return null;
        });
        // The popup must resolve the selected view row to the project's original cell, not to the
        // added one shown first.
        assertSame(p.project.findByName("S1").getSectors().get(0), single.cell);
    }

    @Test
    void j62ClearPatternCacheRereadsEditedFile() throws Exception {
        Path ant = antFile(tmp.resolve("c.ant"), 0);
        PatternCache cache = PatternCache.getInstance();
        // The first gain of the horizontal pattern is 0, as written by antFile.
        assertEquals(0.0, cache.getPattern(settings, ant.toString()).getHorizontal().gains[0]);
        antFile(ant, -7);
        // After the file is rewritten with -7 first, the cache still returns the pattern read
        // before.
        assertEquals(0.0, cache.getPattern(settings, ant.toString()).getHorizontal().gains[0]);
        menu(mainWindow(), "MenuSpecialClear");
        // The Clear menu item empties the cache, so the file is read again.
        assertEquals(-7.0, cache.getPattern(settings, ant.toString()).getHorizontal().gains[0]);
    }

    @Test
    void j65ListUnreadablePatternFiles() throws Exception {
        // The unreadable files sit in a subfolder, so the search must go below the chosen folder.
        Path lib = Files.createDirectories(tmp.resolve("lib/sub"));
        antFile(lib.resolve("good.ant"), 0);
        Files.writeString(lib.resolve("bad.ant"), "not a pattern\n");
        Files.writeString(lib.resolve("bad.msi"), "nothing here\n");
        dialogs.inputAnswer = tmp.resolve("lib").toString();
        dialogs.chooserAnswer = tmp.resolve("list.txt").toFile();
        MainWindow w = mainWindow();
        menu(w, "MenuSpecialIlleggibili");
        String list = Files.readString(waitFor(() -> Files.exists(tmp.resolve("list.txt")) ? tmp.resolve("list.txt") : null));
        // Only bad.ant and bad.msi are listed, good.ant is not; sorting removes any dependence on
        // the search order.
        assertEquals(List.of(lib + File.separator + "bad.ant", lib + File.separator + "bad.msi"),
                Arrays.stream(list.split("\n")).sorted().toList());
        // a folder that does not exist lists nothing
        dialogs.inputAnswer = tmp.resolve("none").toString();
        dialogs.chooserAnswer = tmp.resolve("none.txt").toFile();
        menu(w, "MenuSpecialIlleggibili");
        // A missing folder still writes the chosen list file, empty.
        assertEquals("", Files.readString(tmp.resolve("none.txt")));
    }

    // ---- rules the jobs rest on ----

    @Test
    void patternSamplesInterpolateAndWrapAround() throws Exception {
        double[] gains = new double[360];
        gains[10] = -3;
        gains[11] = -5;
        gains[359] = -8;
        CircularPattern p = new CircularPattern(gains);
        // 359.25 lies between the last sample and sample 0, so the pair wraps: -8 and 0, with a
        // fraction of 0.25.
        DataSourceXmlParser s = p.sampleAt(359.25);
        assertEquals(-8, s.firstValue);
        assertEquals(0, s.secondValue);
        assertEquals(0.25, s.first, 1e-9);
        AntennaModel m = new AntennaModel();
        m.setHorizontal(p);
        m.setVertical(new CircularPattern(new double[] {0}));
        PropagationModel model = PropagationModels.DEFAULT;
        double a10 = m.interpolate(10, 0, model), a11 = m.interpolate(11, 0, model), a105 = m.interpolate(10.5, 0, model);
        // Gains -3 at 10 and -5 at 11 make 10.5 fall between the two.
        assertTrue(a10 > a105 && a105 > a11, a10 + " " + a105 + " " + a11);
        // An angle of -350 wraps to 10 and gives the same gain.
        assertEquals(m.interpolate(-350, 0, model), a10, 1e-12);
    }

    @Test
    void bilinearGridClampsBeyondTheLastRow() {
        BilinearPattern p = new BilinearPattern(new double[][] {{1, 2}, {3, 4}}, new Point2d(0, 0), new Point2d(1, 1));
        // y = 5 lies past the grid, so the last row {3, 4} is used, and x = 0.5 gives the midpoint
        // 3.5.
        assertEquals(3.5, p.gainAt(new Point2d(0.5, 5)), 1e-9);
    }

    @Test
    void antFileLayouts() throws Exception {
        TextAntennaExporter reader = new TextAntennaExporter();
        Path full = antFile(tmp.resolve("full.ant"), 0);
        AntennaModel read = reader.load(settings, full.toString(), false);
        // 720 lines give 360 vertical samples.
        assertEquals(360, read.getVertical().gains.length);
        // saved and read back, the gains stay
        assertTrue(reader.save(settings, read, tmp.resolve("copy.ant").toString()));
        // Values are saved with limited precision, so the reread gains agree to within 0.005.
        assertArrayEquals(read.getVertical().gains, reader.load(settings, tmp.resolve("copy.ant").toString(), false).getVertical().gains, 0.005);
        List<String> lines = Files.readAllLines(full);
        Path half = Files.write(tmp.resolve("half.ant"), lines.subList(0, 540));
        // 540 lines leave 180 vertical samples.
        assertEquals(180, reader.load(settings, half.toString(), false).getVertical().gains.length);
        Path hor = Files.write(tmp.resolve("hor.ant"), lines.subList(0, 360));
        // With only the 360 horizontal lines, the vertical pattern is a single 0 dB sample.
        assertArrayEquals(new double[] {0}, reader.load(settings, hor.toString(), false).getVertical().gains);
        lines.set(5, "x");
        Path broken = Files.write(tmp.resolve("broken.ant"), lines);
        // A line that is not a number turns both patterns into CircularPattern.EMPTY.
        AntennaModel m = reader.load(settings, broken.toString(), false);
        assertSame(CircularPattern.EMPTY, m.getHorizontal());
        assertSame(CircularPattern.EMPTY, m.getVertical());
    }

    @Test
    void missingMsiFileIsReportedWhenWarningsAreAsked() throws Exception {
        // The final argument asks for warnings, so the missing file must be reported in a message
        // that names it.
        new MsiAntennaExporter().load(settings, tmp.resolve("none.msi").toString(), true);
        assertTrue(dialogs.messages.toString().contains("none.msi"), dialogs.messages.toString());
    }
}
