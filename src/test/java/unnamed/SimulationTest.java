/*
 * Runs the field-calculation program end to end, from the command line and from its Swing
 * calculation dialog, against a small two-site project. Each test reads the result files back and
 * compares every value with a closed-form sum computed here. fixture() builds an isotropic pattern
 * file, the project file and an output folder under a fresh temporary directory, and
 * closeWindows() disposes every window after each test. Command-line runs go through cli(), and
 * dialog runs go through openDialog(), set() and ok(). Both paths end in awaitCalcs(), which joins
 * the calculation threads so the files are complete before they are read. The dialog helpers reach
 * private fields by reflection and answer modal dialogs by polling the open windows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field simulations (J5, J34-J43): a project of two sites, A at (1000,2000) with 10 W and B at
 * (1100,2000) with 40 W, both 10 m above a ground quote of 0, isotropic .msi patterns, gain 0 dB;
 * B also has an inactive 1000 W cell. Expected field: E = sqrt(sum over active cells of 30 P / d^2).
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SimulationTest {
    /**
     * Each row is one active cell: x, y, antenna height and power. expected() sums over these rows
     * only, so the inactive 1000 W cell added in fixture() never enters an expected value. A
     * changed row changes both the project and every expectation at once.
     */
    static final double[][] CELLS = { { 1000, 2000, 10, 10 }, { 1100, 2000, 10, 40 } }; // x y height P

    /**
     * JUnit gives each test its own folder. Pattern, project and results all live under it, so
     * tests share no files except yEM.presets in the working folder, which j39 saves and restores.
     */
    @TempDir
    Path dir;
    /**
     * Rebuilt for every test in fixture(); j39 replaces it partway through to read the presets
     * back as a fresh start would.
     */
    Settings settings;
    Project project;
    String prj;
    Path out;

    @BeforeEach
    void fixture() throws Exception {
        settings = Settings.create(false);
        settings.saveLastCalcSettings = false; // no dialog recalls an earlier test's last run
        // The horizontal and vertical tables both give each of the 360 angles the value 0, so the
        // pattern is the same in every direction and the field depends only on distance and power.
        StringBuilder msi = new StringBuilder("NAME ISO\nFREQUENCY 900\nGAIN 0 dBi\nTILT 0\nHORIZONTAL 360\n");
        for (int i = 0; i < 360; i++) msi.append(i).append(" 0\n");
        msi.append("\nVERTICAL 360\n");
        for (int i = 0; i < 360; i++) msi.append(i).append(" 0\n");
        // The cells built by cell() refer to this pattern through variant "iso" and base name ".".
        Files.write(dir.resolve("iso.msi"), msi.toString().getBytes());
        project = new Project();
        project.add(site("A", CELLS[0]));
        // B's second sector sits at the same point as its active one with 1000 W. Any result that
        // included it would be far above expected(), so every field check also shows it is left
        // out.
        Site b = site("B", CELLS[1]);
        AntennaCell off = cell(CELLS[1]);
        off.power = 1000;
        off.active = false;
        b.addSector(off);
        project.add(b);
        // Command-line tests pass this path with --prj, while dialog tests hand the in-memory
        // project straight to the dialog.
        prj = dir.resolve("net.prj").toString();
        // export reports success as a boolean; asserting it stops a test from running against a
        // missing project file.
        assertTrue(Project.export(settings, project, prj, false));
        // Every result goes here. j5 checks that it stays empty after an import error, and j38
        // counts its files after a cancel.
        out = Files.createDirectories(dir.resolve("out"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposal runs on the event thread, and invokeAndWait blocks until it is done, so no
        // window from one test is still showing when the next test searches the frames.
        // openDialog() also calls this before opening.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * The site stands on ground z 0 at the row's x and y, with one sector built from the same row.
     */
    static Site site(String name, double[] c) {
        Site s = new Site(name);
        s.setPosition(new Point3d(c[0], c[1], 0));
        s.addSector(cell(c));
        return s;
    }

    /**
     * The cell repeats the site's x and y. Its height is measured from the site's ground, which is
     * 0 here, so it equals the z that expected() uses for the antenna.
     */
    static AntennaCell cell(double[] c) {
        AntennaCell a = new AntennaCell();
        a.position = new Point3d(c[0], c[1], 0);
        a.height = c[2]; // antenna height above the site quote
        a.power = c[3]; // transmitted power
        a.baseName = ".";
        a.variant = "iso";
        return a;
    }

    /** Expected field (V/m) at an absolute point, as the engine sums it. */
    static double expected(double x, double y, double z) {
        // Adds 30 P / d² for each CELLS row, with d the straight distance from (x, y, z) to the
        // antenna at (x, y, height). For example, directly below A at (1000,2000,0), A gives
        // 30·10/10² = 3 and B gives 30·40/(100²+10²) ≈ 0.119, so E ≈ sqrt(3.119) ≈ 1.766 V/m. An
        // antenna closer than CalcTask.MIN_DISTANCE_SQ adds nothing, so a node on the antenna
        // gives a finite value instead of dividing by zero.
        double sum = 0;
        for (double[] c : CELLS) {
            double d2 = (x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) + (z - c[2]) * (z - c[2]);
            if (d2 > CalcTask.MIN_DISTANCE_SQ) sum += 30 * c[3] / d2;
        }
        return Math.sqrt(sum);
    }

    /** Waits for every calculation thread the run started. */
    static void awaitCalcs() throws Exception {
        // CalcTask threads are found by type among all live threads. Each is joined for up to 120
        // s and must have ended by then.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CalcTask) {
                t.join(120_000);
                assertFalse(t.isAlive(), "calculation still running");
            }
        }
        // The empty task runs only after every event queued before it, so anything the finished
        // calculations posted to the event thread has been handled before the test reads files or
        // windows.
        SwingUtilities.invokeAndWait(() -> { });
    }

    void cli(String... args) throws Exception {
        // Unlike captureOut(), this also waits for the threads the run started, so result files
        // can be read as soon as it returns.
        Cli.runWithArgs(settings, args);
        awaitCalcs();
    }

    static String captureOut(Runnable r) {
        // System.out is swapped for a buffer while r runs and restored in finally, even if r
        // throws. The return value is all the text r printed, such as the usage or an error
        // message.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** Rows of a tab-separated result file after its header, as numbers. */
    static double[][] rows(Path file) throws Exception {
        // The first line is always taken as a header and skipped. A file with only a header gives
        // an empty array, and a non-numeric field throws NumberFormatException.
        List<String> lines = Files.readAllLines(file);
        double[][] r = new double[lines.size() - 1][];
        for (int i = 1; i < lines.size(); i++) {
            // Lines are trimmed before they are split on tabs, so a trailing tab or space does not
            // add an empty field that would fail to parse.
            String[] f = lines.get(i).trim().split("\t");
            r[i - 1] = new double[f.length];
            for (int j = 0; j < f.length; j++) r[i - 1][j] = Double.parseDouble(f[j]);
        }
        return r;
    }

    static Map<String, Double> byXY(double[][] rows) {
        Map<String, Double> m = new HashMap<>();
        // Keys look like "1000,2000", from rounded x and y, and the value is the last column, the
        // field. Rows that share x and y overwrite each other, so this suits only files with a
        // single height.
        for (double[] r : rows) m.put(Math.round(r[0]) + "," + Math.round(r[1]), r[r.length - 1]);
        return m;
    }

    /** Checks a horizontal result file: every node above 0.6 V/m is written with the expected field. */
    static void checkHorizontal(Path file, double centerX, double radius, double dr, double z) throws Exception {
        // Walks the grid the run used: x is centerX ± radius, y is 2000 ± radius, and both move in
        // steps of dr. Every node whose expected value is above 0.6 must be present, within a
        // relative error of 1e-9. The final count then shows the file holds no other node, so
        // nodes at or below 0.6 must be left out. The 1e-9 margin keeps a node sitting at 0.6
        // within rounding out of the count.
        Map<String, Double> got = byXY(rows(file));
        int above = 0;
        for (double x = centerX - radius; x <= centerX + radius; x += dr) {
            for (double y = 2000 - radius; y <= 2000 + radius; y += dr) {
                double e = expected(x, y, z);
                Double v = got.get(Math.round(x) + "," + Math.round(y));
                if (e > 0.6 + 1e-9) {
                    above++;
                    assertNotNull(v, "node " + x + "," + y);
                    assertEquals(e, v, 1e-9 * e, "node " + x + "," + y);
                }
            }
        }
        assertEquals(above, got.size());
    }

    // ---- command line ----

    @Test
    void j5UsageForHelpBadFlagsAndMissingMode() {
        // --help prints the usage text, which must list --sym_vert_cyl among the options.
        String help = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--help" }));
        assertTrue(help.startsWith("Usage:") && help.contains("--sym_vert_cyl"), help);
        // An unknown flag prints the usage, and so does --prj given as the last argument with no
        // path after it.
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj, "--bogus" })).startsWith("Usage:"));
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--sym_hor", "--prj" })).startsWith("Usage:"));
        // No mode: the project is loaded first, then the usage is printed.
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj })).contains("Usage:"));
        // Without --prj the run reports the import error and stops, printing no usage and writing
        // no file.
        String noPrj = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--sym_hor", "--out", out.toString() }));
        assertTrue(noPrj.contains("Error importing project") && !noPrj.contains("Usage:"), noPrj);
        assertEquals(0, out.toFile().list().length);
    }

    @Test
    void j40HorizontalFieldFallsWithDistanceAndSumsActiveCells() throws Exception {
        // The grid is centred midway between the sites with radius 60 and step 10, at heights 0
        // and 2, with a critical value of 3. Each height gets its own file, named by the base name
        // and the signed height, such as r+0.txt.
        cli("--prj", prj, "--sym_hor", "--xc", "1050", "--yc", "2000", "--zc", "0", "--radious", "60", "--dr", "10",
                "--Hmin", "0", "--Hmax", "2", "--Hstep", "2", "--crit", "3", "--out", out.toString(), "--basefn", "r");
        checkHorizontal(out.resolve("r+0.txt"), 1050, 60, 10, 0);
        checkHorizontal(out.resolve("r+2.txt"), 1050, 60, 10, 2);
        // Height 0 alone, so byXY sees one row per node.
        Map<String, Double> h0 = byXY(rows(out.resolve("r+0.txt")));
        // Straight below A: A's 30*10/10^2 plus B's 30*40/(100^2+10^2); the inactive cell adds nothing.
        assertEquals(Math.sqrt(3.0 + 1200.0 / 10100), h0.get("1000,2000"), 1e-9);
        // Moving east from A toward B, A's share falls faster than B's grows: at 1010, A gives
        // 30·10/(10²+10²) = 1.5 and B about 0.146, a total of about 1.646 < 3.119.
        assertTrue(h0.get("1000,2000") > h0.get("1010,2000") && h0.get("1010,2000") > h0.get("1020,2000"));
        // Only below B (40 W) does the field exceed 3 V/m, at both heights.
        double[][] hcrit = rows(out.resolve("r_hcrit3.00.txt"));
        assertEquals(1, hcrit.length);
        assertEquals(1100, hcrit[0][0]);
        assertEquals(0, hcrit[0][2]);
        assertEquals(2, hcrit[0][3]);
        // The summary must name the height-2 result file by its full path.
        String summary = new String(Files.readAllBytes(out.resolve("r_summary.txt")));
        assertTrue(summary.contains(out.resolve("r+2.txt").toString()), summary);
    }

    @Test
    void j40ModelOptionsScaleEachCell() throws Exception {
        // getItems() keeps the order of add(), so index 0 is A and index 1 is B.
        AntennaCell a = project.getItems()[0].getSectors().get(0), b = project.getItems()[1].getSectors().get(0);
        a.load = 0.5; // Ftdc: the "ftdc" factor
        b.frequency = 5; // frequency 5 < 10 takes "10:40": b = (20/40)^2
        // Written again so the command-line run reads the changed load and frequency.
        assertTrue(Project.export(settings, project, prj, false));
        // Radius 0 and a single height 0 leave one node, directly below A, which is row 0 of
        // k+0.txt.
        cli("--prj", prj, "--sym_hor", "--xc", "1000", "--yc", "2000", "--radious", "0", "--Hmin", "0", "--Hmax", "0",
                "--attenuation", "ftdc*b", "--attenFreq", "10:40 100", "--attenWalls", "3", "--kcoord", "2",
                "--crit", "", "--out", out.toString(), "--basefn", "k");
        double[][] r = rows(out.resolve("k+0.txt"));
        // A's term 3 scaled by 0.5 gives 1.5, and B's term 1200/10100 scaled by 0.25 gives about
        // 0.0297. The common factor 4·10^−0.3, a factor 4 and a 3 dB loss, is set beside --kcoord
        // 2 and --attenWalls 3. That gives e² ≈ 4·0.501·1.5297 ≈ 3.067 and E ≈ 1.751 V/m.
        double e2 = 4 * Math.pow(10, -0.3) * (30 * 10 * 0.5 / 100 + 30 * 40 * 0.25 / 10100);
        assertEquals(Math.sqrt(e2), r[0][2], 1e-9);
    }

    @Test
    void j40OneResultFileWith3dColumnsDecimalsAndMinField() throws Exception {
        cli("--prj", prj, "--sym_hor", "--xc", "1000", "--yc", "2000", "--radious", "20", "--dr", "10", "--Hmin", "0", "--Hmax",
                "2", "--Hstep", "2", "--oneresfile", "1", "--3d", "1", "--numdec", "3", "--minfield", "1.5", "--summary", "0",
                "--crit", "", "--out", out.toString(), "--basefn", "one");
        // The listing must be exactly one.txt, so neither per-height files nor a summary nor a
        // critical-height file may be written.
        assertEquals("[one.txt]", java.util.Arrays.toString(out.toFile().list()));
        List<String> lines = Files.readAllLines(out.resolve("one.txt"));
        // With --3d the header gains a Z column between Y and the field.
        assertEquals("X\tY\tZ\tCE(V/m)", lines.get(0));
        // The 5 × 5 grid around A at heights 0 and 2 is counted where the field exceeds --minfield
        // 1.5. That count plus the header must equal the number of lines.
        int above = 0;
        for (int h = 0; h <= 2; h += 2)
            for (int x = 980; x <= 1020; x += 10)
                for (int y = 1980; y <= 2020; y += 10) if (expected(x, y, h) > 1.5) above++;
        assertEquals(above + 1, lines.size());
        for (String l : lines.subList(1, lines.size())) {
            String[] f = l.split("\t");
            // --numdec 3 must give exactly three decimals, and the tolerance of 0.0005 is half of
            // the last printed digit.
            assertTrue(f[3].matches("\\d+\\.\\d{3}"), l);
            assertEquals(expected(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])), Double.parseDouble(f[3]), 0.0005);
        }
    }

    @Test
    void j41PointsFileGetsCalculatedAndTotalColumns() throws Exception {
        Path pts = dir.resolve("pts.csv");
        // A semicolon-separated file with a header. The flags name 1-based columns: x is 2, y is
        // 3, z is 4, h is 5 and the measured value is 6. Point 1 has a measured value of 1.0 and
        // point 2 has 0.
        Files.write(pts, "id;x;y;z;h;meas\n1;1000;2030;0;0;1.0\n2;1100;2000;0;2;0\n".getBytes());
        // Without --measfile the run prints the message for key CalcSpecMeasFile instead of
        // calculating.
        String err = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj, "--sym_pts", "--out", out.toString() }));
        assertTrue(err.contains(settings.translate("CalcSpecMeasFile")), err);
        cli("--prj", prj, "--sym_pts", "--measfile", pts.toString(), "--sep_semicolon", "--skipfirstline", "--fieldx", "2",
                "--fieldy", "3", "--fieldz", "4", "--fieldh", "5", "--fieldmeas", "6", "--out", out.toString(), "--basefn", "m");
        List<String> lines = Files.readAllLines(out.resolve("m.txt"));
        assertEquals("id\tx\ty\tz\th\tmeas\tCalculated[V/m]\tTotal[V/m]", lines.get(0));
        // Point 2 has z 0 and h 2, so it is evaluated 2 m up.
        double e1 = expected(1000, 2030, 0), e2 = expected(1100, 2000, 2); // z + h column
        String[] r1 = lines.get(1).split("\t"), r2 = lines.get(2).split("\t");
        assertEquals(e1, Double.parseDouble(r1[6]), 0.005);
        // The total combines the two values as sqrt(calculated² + measured²): with a measured
        // value of 1 it is sqrt(e1² + 1), and with 0 it equals the calculated value.
        assertEquals(Math.sqrt(e1 * e1 + 1.0), Double.parseDouble(r1[7]), 0.005);
        assertEquals(e2, Double.parseDouble(r2[6]), 0.005);
        assertEquals(e2, Double.parseDouble(r2[7]), 0.005);
        // without a header line (no --skipfirstline) the two columns follow the row's own fields
        Files.write(pts, "1000 2030 0\n".getBytes());
        cli("--prj", prj, "--sym_pts", "--measfile", pts.toString(), "--sep_space", "--fieldx", "1", "--fieldy", "2",
                "--fieldz", "3", "--out", out.toString(), "--basefn", "n");
        String[] r = Files.readAllLines(out.resolve("n.txt")).get(0).split("\t");
        assertEquals(5, r.length);
        assertEquals(e1, Double.parseDouble(r[3]), 0.005);
        assertEquals(e1, Double.parseDouble(r[4]), 0.005);
        // The FREE edition moves each point's value by at most 1 V/m, however many columns its row has.
        ColumnConfig cc = new ColumnConfig();
        cc.xColumn = 0;
        cc.yColumn = 1;
        cc.heightColumn = 2;
        // There are 200 rows of six columns, with x, y and height in columns 0, 1 and 2. Every
        // value is set to 100, then perturbed, and each must stay within 1 of 100.
        ParsedGrid g = ParsedGrid.fromRows(java.util.Collections.nCopies(200, new String[] { "0", "0", "0", "0", "0", "0" }), cc);
        for (int i = 0; i < 200; i++) g.setValue(i, 100.0);
        g.perturb();
        for (Object v : g.getValues()) assertTrue(Math.abs((Double) v - 100) <= 1, "" + v);
    }

    @Test
    void j42VerticalSectionBetweenTwoPoints() throws Exception {
        // The section runs from (950,2000,0) to (1150,2000,20), with 10 m steps along it and 5 m
        // steps upward. Only nodes reaching --minfield 0.6 are written, and that value is the last
        // argument.
        String[] args = { "--prj", prj, "--sym_vert_chart", "--fromX", "950", "--fromY", "2000", "--fromZ", "0", "--toX", "1150",
                "--toY", "2000", "--toZ", "20", "--stepH", "10", "--stepV", "5", "--out", out.toString(), "--basefn", "v", "--minfield", "0.6" };
        cli(args);
        double[][] rows = rows(out.resolve("v.txt"));
        assertTrue(rows.length > 10);
        for (double[] r : rows) {
            // X = distance along the section from (950,2000), Y = height above 0.
            assertEquals(expected(950 + r[0], 2000, r[1]), r[2], 1e-9, r[0] + "," + r[1]);
        }
        // A rerun where no value reaches the minimum field writes nothing: the earlier file stays.
        args[args.length - 1] = "1000";
        cli(args);
        assertEquals(rows.length, rows(out.resolve("v.txt")).length);
    }

    @Test
    void j43CylindricalSectionsOnePerDirection() throws Exception {
        // The centre is (1050,2000,10). A vertical extent of 10 gives heights 0 to 20 and a
        // horizontal extent of 100 gives 200 m sections. Directions 0 to 90 with step 90 give two
        // sections, each written to the base name plus its direction.
        cli("--prj", prj, "--sym_vert_cyl", "--vertxc", "1050", "--vertyc", "2000", "--vertzc", "10", "--vertExt", "10",
                "--horExt", "100", "--dirmin", "0", "--dirmax", "90", "--dirstep", "90", "--stepH", "10", "--stepV", "5",
                "--out", out.toString(), "--basefn", "c");
        // Direction 90 runs along +x through both sites, from (1150,2000) to (950,2000), 0..20 m high.
        double[][] east = rows(out.resolve("c90.txt"));
        // Column 0 is the distance from the start at (1150,2000), so the point lies at x = 1150 −
        // distance.
        for (double[] r : east) assertEquals(expected(1150 - r[0], 2000, r[1]), r[2], 1e-9);
        assertTrue(east.length > 10);
        // Direction 0 runs along y from (1050,2100) to (1050,1900), 50 m from both sites: a weaker field.
        double[][] north = rows(out.resolve("c0.txt"));
        for (double[] r : north) assertEquals(expected(1050, 2100 - r[0], r[1]), r[2], 1e-9);
        // At the centre height, direction 0 passes 50 m from both antennas: 30·10/2500 +
        // 30·40/2500 = 0.6, so E ≈ 0.775 < 1. Direction 90 passes under B, where the field exceeds
        // 3.
        assertTrue(max(north) < 1 && max(east) > 3);
        // The second line of c.csv.center must read exactly 1050,2000,10, the centre passed in.
        assertEquals("1050,2000,10", String.join(",", Files.readAllLines(out.resolve("c.csv.center")).get(1)));
    }

    static double max(double[][] rows) {
        // Starts at 0, so an empty file gives 0. Fields are never negative, so 0 is a safe floor.
        double m = 0;
        for (double[] r : rows) m = Math.max(m, r[r.length - 1]);
        return m;
    }

    // ---- calculation dialog ----

    static final String[] MODULES = { "yemCalculateHor", "yemCalculateHorDtm", "yemCalculateHorCritSections",
            "yemCalculateHorDtmResample", "yemCalculateMeas", "yemCalculateVert" };

    /** Marks the licence loaded with the calculation modules (test code only), so no tab or field is hidden. */
    static void license(Settings s) throws Exception {
        // The private flag is set by reflection. Each module in names gets a date one year after
        // now.
        Field licensed = LicenseChecker.class.getDeclaredField("licensed");
        licensed.setAccessible(true);
        licensed.set(s.license, true);
        s.license.names = MODULES;
        s.license.dates = new DateTime[MODULES.length];
        for (int i = 0; i < MODULES.length; i++) s.license.dates[i] = new DateTime().plusYears(1);
    }

    ContextMenuHost openDialog() throws Exception {
        return openDialog(() -> ContextMenuHost.showCalculator(settings, project, dir.toString(), out.toString()));
    }

    ContextMenuHost openDialog(Runnable opener) throws Exception {
        // Old windows are closed first, so the frame search below can only find the dialog opened
        // here. license() runs before the opener, which lets an opener such as j34's narrow the
        // module list afterwards.
        closeWindows();
        license(settings);
        // The opener runs on the event thread, and this call waits until it returns.
        SwingUtilities.invokeAndWait(opener);
        for (Frame f : Frame.getFrames()) {
            ContextMenuHost h = f.isShowing() ? find(f, ContextMenuHost.class) : null;
            if (h != null) return h;
        }
        throw new AssertionError("calculation dialog not shown");
    }

    static <T> T find(Container c, Class<T> type) {
        // Searches depth first in component order and returns the first match below c, not c
        // itself. It returns null when nothing matches.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type) : null;
            if (t != null) return t;
        }
        return null;
    }

    static AbstractButton button(Container c, String text) {
        // A JMenu keeps its items in a popup, not as children, so getMenuComponents() is needed to
        // reach preset items. Text must match exactly.
        for (Component k : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            AbstractButton b = k instanceof Container ? button((Container) k, text) : null;
            if (b != null) return b;
        }
        return null;
    }

    static Object member(Object host, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = host.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(host);
    }

    /** Sets dialog fields: "name", value pairs; text fields get the text, check boxes and radios a Boolean. */
    static void set(ContextMenuHost h, Object... nameValue) throws Exception {
        // Values are cast by the component's kind: a String for text, an Integer index for combo
        // boxes, and a Boolean for buttons. A wrong type throws ClassCastException on the event
        // thread, which invokeAndWait passes back. Each pair is applied before the next one
        // starts.
        for (int i = 0; i < nameValue.length; i += 2) {
            Object c = member(h, (String) nameValue[i]);
            Object v = nameValue[i + 1];
            SwingUtilities.invokeAndWait(() -> {
                if (c instanceof JTextComponent) ((JTextComponent) c).setText((String) v);
                else if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedIndex((Integer) v);
                else ((AbstractButton) c).setSelected((Boolean) v);
            });
        }
    }

    static String text(ContextMenuHost h, String name) throws Exception {
        Object c = member(h, name);
        // The reverse of set(): a combo box gives its index as text and a button gives "true" or
        // "false", so j39 can compare against "" + value.
        return c instanceof JTextComponent ? ((JTextComponent) c).getText()
                : c instanceof JComboBox ? "" + ((JComboBox<?>) c).getSelectedIndex() : "" + ((AbstractButton) c).isSelected();
    }

    void ok(ContextMenuHost h, int tab) throws Exception {
        // The tab is chosen and OK is clicked in one event task, so OK sees that tab as current.
        // The tests use tab 0 for the grid, 1 for points and 2 for sections.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTabbedPane) member(h, "tabs")).setSelectedIndex(tab);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            button(h, settings.translate("OK")).doClick();
        });
        // OK here must not open a modal dialog: doClick runs inside invokeAndWait and would block
        // until the dialog is closed.
        awaitCalcs();
    }

    /** Answers the next modal dialog: a file chooser gets the file, an option pane the text (null = Yes/OK). */
    static void answer(String value) throws Exception {
        // Polls every 50 ms for up to 20 s. Only showing JDialogs that hold a file chooser or an
        // option pane count, and only the first one found is answered.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) continue;
                JFileChooser fc = find((Container) w, JFileChooser.class);
                JOptionPane op = find((Container) w, JOptionPane.class);
                if (fc == null && op == null) continue;
                SwingUtilities.invokeAndWait(() -> {
                    if (fc != null) {
                        fc.setSelectedFile(new File(value));
                        fc.approveSelection();
                    } else {
                        if (value != null) op.setInputValue(value);
                        // An input pane gets OK after the text is set, and any other pane gets
                        // Yes. The method then waits for that window to hide so the next step sees
                        // its effect.
                        op.setValue(op.getWantsInput() ? JOptionPane.OK_OPTION : JOptionPane.YES_OPTION);
                    }
                });
                waitFor(() -> !w.isShowing());
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog to answer");
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // At most 400 tries 50 ms apart, about 20 s. The final assert fails with "timed out" if
        // the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** Writes an x y z grid over x 900..1200, y 1900..2100, step 10. */
    Path xyz(String name, java.util.function.DoubleBinaryOperator z) throws Exception {
        // The grid has 31 columns and 21 rows, 651 lines in total, written row by row with y outer
        // and x inner. Each line holds x, y and z separated by spaces.
        StringBuilder b = new StringBuilder();
        for (int y = 1900; y <= 2100; y += 10)
            for (int x = 900; x <= 1200; x += 10) b.append(x).append(' ').append(y).append(' ').append(z.applyAsDouble(x, y)).append('\n');
        Path p = dir.resolve(name);
        Files.write(p, b.toString().getBytes());
        return p;
    }

    @Test
    void j34GridFromDialogOnDtmWithCriticalHeights() throws Exception {
        // Flat ground at 5 m.
        Path dtm = xyz("dtm.xyz", (x, y) -> 5);
        // Without the vertical-section module, and with the last settings kept on OK.
        settings.saveLastCalcSettings = true;
        ContextMenuHost h = openDialog(() -> {
            // Keeps the first five names and drops yemCalculateVert. This runs inside the opener,
            // after license() has set the full list, so the dialog is built without the sections
            // tab.
            settings.license.names = java.util.Arrays.copyOf(MODULES, 5);
            ContextMenuHost.showCalculator(settings, project, dir.toString(), out.toString());
        });
        assertEquals(2, ((JTabbedPane) member(h, "tabs")).getTabCount());
        // The base name takes both placeholders: the least and the greatest site X.
        set(h, "xField", "1050", "yField", "2000", "zField", "0", "radiusField", "60", "drField", "10", "minHeightField", "0",
                "maxHeightField", "0", "heightStepField", "1", "dtmField", dtm.toString(), "hCritField", "3",
                "directoryField", out.toString(), "baseNameField", "g$minx-$maxx", "extensionField", "txt");
        // Tab 0, the horizontal grid.
        ok(h, 0);
        Field last = ContextMenuHost.class.getDeclaredField("lastPreset");
        last.setAccessible(true);
        // lastPreset is static, so it outlives this dialog and this test's Settings.
        last.set(null, null); // no later dialog recalls this run
        // The ground of the DTM (5 m) lifts every node: the field is that at z = 5.
        checkHorizontal(out.resolve("g1000.0-1100.0+0.txt"), 1050, 60, 10, 5);
        // The base name placeholders became 1000.0 and 1100.0, the least and greatest site x.
        double[][] hcrit = rows(out.resolve("g1000.0-1100.0_hcrit3.00.txt"));
        int above = 0;
        // Counts the same 13 × 13 grid at z = 5. Every critical row must sit at a node above 3,
        // with both height columns 0, the only height run.
        for (double x = 990; x <= 1110; x += 10)
            for (double y = 1940; y <= 2060; y += 10) if (expected(x, y, 5) > 3) above++;
        assertEquals(above, hcrit.length);
        for (double[] r : hcrit) assertTrue(expected(r[0], r[1], 5) > 3 && r[2] == 0 && r[3] == 0);
        assertTrue(Files.exists(out.resolve("g1000.0-1100.0_summary.txt")));
    }

    @Test
    void j35PointsFromMeasureDialogToWorkbook() throws Exception {
        // The file is placed in out because this dialog writes its output beside the points file.
        // It has a header, and its fields are separated by spaces.
        Path pts = out.resolve("pts.txt");
        Files.write(pts, "x y z h meas\n1000 2030 0 0 1.0\n1100 2000 0 2 0\n".getBytes());
        // As Project > Measures (F7) opens it: Points tab, the chosen file, the "Misure" preset, output beside the file.
        ContextMenuHost h = openDialog(() -> ContextMenuHost.showMeasureCalculator(settings, project, dir.toString(), project,
                pts.toString(), out.toString()));
        // The dialog arrives prefilled with the chosen file and the preset's base name.
        assertEquals(pts.toString(), text(h, "measureFileField"));
        assertEquals("yem_measures", text(h, "baseNameField"));
        set(h, "semicolonCheck", false, "heightIndexField", "4", "measuredIndexField", "5");
        ok(h, 1);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(out.resolve("yem_measures.xlsx").toFile())) {
            org.apache.poi.ss.usermodel.Sheet sh = wb.getSheet("measures");
            assertNotNull(sh);
            double e1 = expected(1000, 2030, 0), e2 = expected(1100, 2000, 2);
            org.apache.poi.ss.usermodel.DataFormatter fmt = new org.apache.poi.ss.usermodel.DataFormatter();
            // The columns are 0-based: cell 5 holds the calculated field and cell 6 the total.
            // DataFormatter reads a cell as text whatever its type.
            assertEquals(e1, Double.parseDouble(fmt.formatCellValue(sh.getRow(1).getCell(5))), 0.005);
            assertEquals(Math.sqrt(e1 * e1 + 1), Double.parseDouble(fmt.formatCellValue(sh.getRow(1).getCell(6))), 0.005);
            assertEquals(e2, Double.parseDouble(fmt.formatCellValue(sh.getRow(2).getCell(5))), 0.005);
        }
        // a points file without a header, with the dialog's skip-header box cleared
        Files.write(pts, "1000 2030 0 0 1.0\n".getBytes());
        h = openDialog(() -> ContextMenuHost.showMeasureCalculator(settings, project, dir.toString(), project,
                pts.toString(), out.toString()));
        set(h, "semicolonCheck", false, "skipHeaderCheck", false, "heightIndexField", "4", "measuredIndexField", "5",
                "baseNameField", "nohead");
        ok(h, 1);
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(out.resolve("nohead.xlsx").toFile())) {
            org.apache.poi.ss.usermodel.Row row = wb.getSheet("measures").getRow(0);
            double e1 = expected(1000, 2030, 0);
            // Without a header, the first data line becomes row 0 of the sheet.
            assertEquals(e1, Double.parseDouble(row.getCell(5).getStringCellValue()), 0.005);
            assertEquals(Math.sqrt(e1 * e1 + 1), Double.parseDouble(row.getCell(6).getStringCellValue()), 0.005);
        }
    }

    @Test
    void j36VerticalSectionsFromDialogBothModes() throws Exception {
        // The buildings stand 15 m high where x is between 1040 and 1060, and everything else is
        // at 0.
        Path dem = xyz("buildings.xyz", (x, y) -> x >= 1040 && x <= 1060 ? 15 : 0);
        ContextMenuHost h = openDialog();
        set(h, "coordChartRadio", true, "point1XField", "950", "point1YField", "2000", "point1ZField", "0", "point2XField",
                "1150", "point2YField", "2000", "point2ZField", "20", "horStepField", "10", "vertStepField", "5",
                "buildingsCheck", true, "demFileField", dem.toString(), "directoryField", out.toString(), "baseNameField", "s",
                "extensionField", "txt");
        // Tab 2, the vertical sections.
        ok(h, 2);
        double[][] field = rows(out.resolve("s.txt"));
        assertTrue(field.length > 10);
        for (double[] r : field) assertEquals(expected(950 + r[0], 2000, r[1]), r[2], 1e-9);
        // Profile: column k, row i is inside a building where 950 + 10 k lies in 1040..1060 and 5 i < 15.
        double[][] inside = rows(out.resolve("s.dem.txt"));
        // The buildings span three columns, k 9 to 11 for x 1040 to 1060, and three rows, i 0 to 2
        // for z 0 to 10. That gives 9 cells, each flagged 1 in column 2.
        assertEquals(9, inside.length);
        for (double[] r : inside) assertTrue(r[0] >= 9 && r[0] <= 11 && r[1] < 3 && r[2] == 1, r[0] + "," + r[1]);

        // Cylindrical mode: directions 80 and 90; 90 runs from (1150,2000) to (950,2000), 0..20 m high.
        ContextMenuHost c = openDialog();
        set(c, "coordCylRadio", true, "centerXField", "1050", "centerYField", "2000", "centerZField", "10", "extVertField", "10",
                "extHorField", "100", "dirMinField", "80", "dirMaxField", "90", "dirStepField", "-10", "horStepField", "10",
                "vertStepField", "5", "buildingsCheck", false, "directoryField", out.toString(), "baseNameField", "cyl");
        ok(c, 2);
        double[][] east = rows(out.resolve("cyl90.txt"));
        assertTrue(east.length > 10);
        // As in j43, column 0 is the distance west from (1150,2000).
        for (double[] r : east) assertEquals(expected(1150 - r[0], 2000, r[1]), r[2], 1e-9);
        assertTrue(Files.exists(out.resolve("cyl80.txt"))); // a negative step walks the same range

        // A centre that is no number: the parameter error, and the dialog stays open for a fix.
        ContextMenuHost bad = openDialog();
        set(bad, "coordCylRadio", true, "centerXField", "x", "directoryField", out.toString(), "baseNameField", "bad");
        // invokeLater rather than invokeAndWait, because OK opens a modal error dialog that would
        // block the event thread until answered. answer(null) dismisses it from this thread.
        SwingUtilities.invokeLater(() -> {
            ((JTabbedPane) find(bad, JTabbedPane.class)).setSelectedIndex(2);
            button(bad, settings.translate("OK")).doClick();
        });
        answer(null);
        assertTrue(bad.isShowing());
    }

    @Test
    void j37ResampleDtmAroundCentre() throws Exception {
        // Heights vary linearly in x and y, so interpolation reproduces them exactly. For example,
        // (1050,2000) gives 105 + 2 = 107.
        Path dtm = xyz("dtm.xyz", (x, y) -> x / 10 + y / 1000);
        Path res = dir.resolve("small.xyz");
        ContextMenuHost h = openDialog();
        set(h, "xField", "1050", "yField", "2000", "radiusField", "3", "drField", "10", "dtmField", dtm.toString());
        // The button opens a modal file chooser, so the click is queued and answered by answer().
        SwingUtilities.invokeLater(() -> button(h, settings.translate("CalcResample")).doClick());
        answer(res.toString());
        // The file can appear before it is complete, so the test waits up to 20 s for it and then
        // joins the render threads.
        for (int i = 0; i < 400 && !Files.exists(res); i++) Thread.sleep(50);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof PatternRenderThread) t.join(60_000);
        // 3 x 3 samples, 10 m apart, around (1050, 2000), as x y z with the DTM's heights.
        List<String> lines = Files.readAllLines(res);
        assertEquals(9, lines.size());
        for (String l : lines) {
            String[] f = l.trim().split("\\s+");
            double x = Double.parseDouble(f[0]), y = Double.parseDouble(f[1]);
            assertTrue(Math.abs(x - 1050) <= 10 && Math.abs(y - 2000) <= 10, l);
            assertEquals(x / 10 + y / 1000, Double.parseDouble(f[2]), 1e-9, l);
        }
        // Without interpolation a sample takes the DTM node below it: x 1047 reads the node at 1040.
        Path near = dir.resolve("near.xyz");
        PatternRenderThread.launch(settings, null, dtm.toString(), near.toString(), 1, new Point2d(1047, 2000), 10, false);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof PatternRenderThread) t.join(60_000);
        // At node x 1040 the height is 1040/10 + 2000/1000 = 104 + 2.
        assertEquals(104 + 2.0, Double.parseDouble(Files.readAllLines(near).get(0).split(" ")[2]), 1e-9);
        // A full disk fails the write instead of passing for success.
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> new XyzGridWriter()
                .write(new BilinearPattern(new double[][] { { 1 } }, new Point2d(0, 0), new Point2d(1, 1)), "/dev/full"));
    }

    static long liveWorkers() {
        // Counts only live CellWorker threads, the workers the progress panel runs.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CellWorker && t.isAlive()).count();
    }

    @Test
    void j38ProgressWindowCoresSpinnerAndCancel() throws Exception {
        // Radius 700 with step 1 over 61 heights makes a run long enough to still be going while
        // the panel is checked and cancelled.
        ContextMenuHost h = openDialog();
        set(h, "xField", "1050", "yField", "2000", "zField", "0", "radiusField", "700", "drField", "1", "minHeightField", "0",
                "maxHeightField", "60", "heightStepField", "1", "dtmField", "", "hCritField", "3", "coresField", "1",
                "directoryField", out.toString(), "baseNameField", "big", "extensionField", "txt");
        // OK here opens the progress window without blocking, so invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> button(h, settings.translate("OK")).doClick());
        ProgressPanel p = null;
        for (Frame f : Frame.getFrames()) if (f.isShowing() && find(f, ProgressPanel.class) != null) p = find(f, ProgressPanel.class);
        assertNotNull(p);
        assertEquals(1, p.coreCount());
        // For about 400 ms, checked every 20 ms, no more than one worker may run while the cores
        // field is 1.
        for (int i = 0; i < 20; i++) {
            assertTrue(liveWorkers() <= 1);
            Thread.sleep(20);
        }
        // The spinner changes the number of workers at once, while the run goes on.
        JSpinner cores = find(p, JSpinner.class);
        SwingUtilities.invokeAndWait(() -> cores.setValue(3));
        assertEquals(3, p.coreCount());
        long live = 0;
        // Polls every 25 ms for up to 5 s until three workers are alive.
        for (int i = 0; i < 200 && live < 3; i++, Thread.sleep(25)) live = liveWorkers();
        assertEquals(3, live);
        ProgressPanel panel = p;
        SwingUtilities.invokeAndWait(() -> button(panel, settings.translate("CANCEL")).doClick());
        awaitCalcs();
        for (int i = 0; i < 200 && liveWorkers() > 0; i++) Thread.sleep(25);
        assertFalse(panel.isShowing());
        // A cancelled run writes no summary and no critical-height file. A full run writes one
        // file per height from 0 to 60, which is 61, so fewer files means it stopped early.
        assertFalse(Files.exists(out.resolve("big_summary.txt")));
        assertFalse(Files.exists(out.resolve("big_hcrit3.00.txt")));
        assertTrue(out.toFile().list().length < 61);
    }

    /** Clicks an item of the dialog's current preset menu; the caller answers any dialog it opens. */
    void presetItem(ContextMenuHost h, String label) throws Exception {
        AbstractButton item = button(h.presetMenu, label);
        assertNotNull(item, label);
        // Queued with invokeLater because the item may open a modal dialog that would block
        // invokeAndWait.
        SwingUtilities.invokeLater(item::doClick);
    }

    static String presetsFile() throws Exception {
        // The file is in the working folder, the same path j39 saves and restores.
        return new String(Files.readAllBytes(Paths.get("yEM.presets")));
    }

    static int presetCount() {
        try {
            // Counts occurrences of "\ncalcpreset: "; with a limit of -1 the split keeps trailing
            // empty pieces, so there is one piece more than matches. For example, "x\ncalcpreset:
            // a\ncalcpreset: b" splits into 3, giving 2. A read failure gives -1, so a waitFor on
            // this keeps waiting instead of failing.
            return presetsFile().split("\ncalcpreset: ", -1).length - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void j39PresetSaveLoadDeleteAndRestore() throws Exception {
        Path file = Paths.get("yEM.presets"); // the working folder, as the program uses it
        // The file is restored in finally: deleted if it did not exist before, otherwise rewritten
        // with its old bytes.
        byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            Object[] values = { "radiusField", "321", "drField", "7", "minHeightField", "1.5", "maxHeightField", "12",
                    "heightStepField", "0.5", "dirMinField", "10", "dirMaxField", "170", "dirStepField", "20",
                    "minFieldValueField", "0.9", "decimalsField", "3", "coresField", "2", "kCoordField", "1.5",
                    "directoryField", out.toString(), "baseNameField", "pre", "extensionField", "dat", "hCritField", "6.50, 20.00",
                    "alpha24Field", "a24*b", "attenuation5GField", "3:60 40", "wallAttenuationField", "2.5", "minContribField", "0.5",
                    "buildingsCheck", true, "demFileField", "bld.xyz", "summaryCheck", false, "gainCheck", true, "simForCellCheck", true,
                    "calc3DCheck", true, "oneFileCheck", true, "skipHeaderCheck", true, "spacesCheck", false, "commasCheck", true,
                    "semicolonCheck", false, "idIndexField", "", "xIndexField", "2", "yIndexField", "3", "zIndexField", "4",
                    "heightIndexField", "5", "measuredIndexField", "6", "outputIndexField", "7", "outputMeasIndexField", "8",
                    "interpolationCombo", 2 };
            ContextMenuHost h = openDialog();
            AbstractButton presets = button(h, "Presets");
            // A mouse press on the Presets button must open the preset menu. It is hidden again
            // before the fields are filled.
            SwingUtilities.invokeAndWait(() -> presets.dispatchEvent(new java.awt.event.MouseEvent(presets,
                    java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
            assertTrue(h.presetMenu.isVisible());
            SwingUtilities.invokeAndWait(() -> h.presetMenu.setVisible(false));
            set(h, values);
            set(h, "dtmField", out.resolve("d.xyz").toString());
            // The selected tab is saved with the preset, and loading it must bring back tab 2.
            SwingUtilities.invokeAndWait(() -> ((JTabbedPane) find(h, JTabbedPane.class)).setSelectedIndex(2));
            presetItem(h, settings.translate("CalcSaveCurrent"));
            answer("H3 preset");
            waitFor(() -> settings.calcPresets.stream().anyMatch(p -> p.name.equals("H3 preset")));
            // Lets queued event tasks finish, such as writing the file, before it is read.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(presetsFile().contains("calcpreset: H3 preset"), presetsFile());

            // A new start reads it back from the presets file; loading it fills every field as saved.
            settings = Settings.create(false);
            ContextMenuHost h2 = openDialog();
            set(h2, "drField", "5", "minFieldValueField", "0.6", "decimalsField", "", "interpolationCombo", 0);
            presetItem(h2, "H3 preset");
            SwingUtilities.invokeAndWait(() -> { });
            // Every field must show "" + its saved value; the combo shows its index, "2".
            for (int i = 0; i < values.length; i += 2) assertEquals("" + values[i + 1], text(h2, (String) values[i]), (String) values[i]);
            assertEquals(out.resolve("d.xyz"), Paths.get(text(h2, "dtmField")));
            assertEquals(2, ((JTabbedPane) member(h2, "tabs")).getSelectedIndex());

            // Delete "name" removes the loaded preset, from the list and from the file.
            presetItem(h2, settings.translate("Delete") + " \"H3 preset\"");
            // The deletion asks for confirmation, and null answers Yes.
            answer(null);
            waitFor(() -> settings.calcPresets.stream().noneMatch(p -> p.name.equals("H3 preset")));
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(presetsFile().contains("H3 preset"));

            // Restore defaults: the 14 built-in presets, written to the file.
            settings.calcPresets.remove(0);
            presetItem(h2, settings.translate("CalcRestoreDefault"));
            answer(null);
            waitFor(() -> settings.calcPresets.size() == 14);
            waitFor(() -> presetCount() == 14);
        } finally {
            if (before == null) Files.deleteIfExists(file);
            else Files.write(file, before);
        }
    }
}
