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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Field simulations (J5, J34-J43): a project of two sites, A at (1000,2000) with 10 W and B at
 * (1100,2000) with 40 W, both 10 m above a ground quote of 0, isotropic .msi patterns, gain 0 dB;
 * B also has an inactive 1000 W cell. Expected field: E = sqrt(sum over active cells of 30 P / d^2).
 */
class SimulationTest {
    static final double[][] CELLS = { { 1000, 2000, 10, 10 }, { 1100, 2000, 10, 40 } }; // x y height P

    @TempDir
    Path dir;
    Settings settings;
    Project project;
    String prj;
    Path out;

    @BeforeEach
    void fixture() throws Exception {
        settings = Settings.create(false);
        StringBuilder msi = new StringBuilder("NAME ISO\nFREQUENCY 900\nGAIN 0 dBi\nTILT 0\nHORIZONTAL 360\n");
        for (int i = 0; i < 360; i++) msi.append(i).append(" 0\n");
        msi.append("\nVERTICAL 360\n");
        for (int i = 0; i < 360; i++) msi.append(i).append(" 0\n");
        Files.write(dir.resolve("iso.msi"), msi.toString().getBytes());
        project = new Project();
        project.add(site("A", CELLS[0]));
        Site b = site("B", CELLS[1]);
        AntennaCell off = cell(CELLS[1]);
        off.mechanicalTilt = 1000;
        off.active = false;
        b.addSector(off);
        project.add(b);
        prj = dir.resolve("net.prj").toString();
        assertTrue(Project.export(settings, project, prj, false));
        out = Files.createDirectories(dir.resolve("out"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    static Site site(String name, double[] c) {
        Site s = new Site(name);
        s.setPattern(new Point3d(c[0], c[1], 0));
        s.addSector(cell(c));
        return s;
    }

    static AntennaCell cell(double[] c) {
        AntennaCell a = new AntennaCell();
        a.position = new Point3d(c[0], c[1], 0);
        a.frequency = c[2]; // antenna height above the site quote
        a.mechanicalTilt = c[3]; // transmitted power
        a.baseName = ".";
        a.variant = "iso";
        return a;
    }

    /** Expected field (V/m) at an absolute point, as the engine sums it. */
    static double expected(double x, double y, double z) {
        double sum = 0;
        for (double[] c : CELLS) {
            double d2 = (x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) + (z - c[2]) * (z - c[2]);
            if (d2 > CalcTask.MIN_DISTANCE_SQ) sum += 30 * c[3] / d2;
        }
        return Math.sqrt(sum);
    }

    /** Waits for every calculation thread the run started. */
    static void awaitCalcs() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CalcTask) {
                t.join(120_000);
                assertFalse(t.isAlive(), "calculation still running");
            }
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    void cli(String... args) throws Exception {
        Cli.runWithArgs(settings, args);
        awaitCalcs();
    }

    static String captureOut(Runnable r) {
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
        List<String> lines = Files.readAllLines(file);
        double[][] r = new double[lines.size() - 1][];
        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i).trim().split("\t");
            r[i - 1] = new double[f.length];
            for (int j = 0; j < f.length; j++) r[i - 1][j] = Double.parseDouble(f[j]);
        }
        return r;
    }

    static Map<String, Double> byXY(double[][] rows) {
        Map<String, Double> m = new HashMap<>();
        for (double[] r : rows) m.put(Math.round(r[0]) + "," + Math.round(r[1]), r[r.length - 1]);
        return m;
    }

    /** Checks a horizontal result file: every node above 0.6 V/m is written with the expected field. */
    static void checkHorizontal(Path file, double centerX, double radius, double dr, double z) throws Exception {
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
        String help = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--help" }));
        assertTrue(help.startsWith("Usage:") && help.contains("--sym_vert_cyl"), help);
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj, "--bogus" })).startsWith("Usage:"));
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--sym_hor", "--prj" })).startsWith("Usage:"));
        // No mode: the project is loaded first, then the usage is printed.
        assertTrue(captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj })).contains("Usage:"));
        String noPrj = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--sym_hor", "--out", out.toString() }));
        assertTrue(noPrj.contains("Error importing project") && !noPrj.contains("Usage:"), noPrj);
        assertEquals(0, out.toFile().list().length);
    }

    @Test
    void j40HorizontalFieldFallsWithDistanceAndSumsActiveCells() throws Exception {
        cli("--prj", prj, "--sym_hor", "--xc", "1050", "--yc", "2000", "--zc", "0", "--radious", "60", "--dr", "10",
                "--Hmin", "0", "--Hmax", "2", "--Hstep", "2", "--crit", "3", "--out", out.toString(), "--basefn", "r");
        checkHorizontal(out.resolve("r+0.txt"), 1050, 60, 10, 0);
        checkHorizontal(out.resolve("r+2.txt"), 1050, 60, 10, 2);
        Map<String, Double> h0 = byXY(rows(out.resolve("r+0.txt")));
        // Straight below A: A's 30*10/10^2 plus B's 30*40/(100^2+10^2); the inactive cell adds nothing.
        assertEquals(Math.sqrt(3.0 + 1200.0 / 10100), h0.get("1000,2000"), 1e-9);
        assertTrue(h0.get("1000,2000") > h0.get("1010,2000") && h0.get("1010,2000") > h0.get("1020,2000"));
        // Only below B (40 W) does the field exceed 3 V/m, at both heights.
        double[][] hcrit = rows(out.resolve("r_hcrit3.00.txt"));
        assertEquals(1, hcrit.length);
        assertEquals(1100, hcrit[0][0]);
        assertEquals(0, hcrit[0][2]);
        assertEquals(2, hcrit[0][3]);
        String summary = new String(Files.readAllBytes(out.resolve("r_summary.txt")));
        assertTrue(summary.contains(out.resolve("r+2.txt").toString()), summary);
    }

    @Test
    void j41PointsFileGetsCalculatedAndTotalColumns() throws Exception {
        Path pts = dir.resolve("pts.csv");
        Files.write(pts, "id;x;y;z;h;meas\n1;1000;2030;0;0;1.0\n2;1100;2000;0;2;0\n".getBytes());
        String err = captureOut(() -> Cli.runWithArgs(settings, new String[] { "--prj", prj, "--sym_pts", "--out", out.toString() }));
        assertTrue(err.contains(settings.translate("CalcSpecMeasFile")), err);
        cli("--prj", prj, "--sym_pts", "--measfile", pts.toString(), "--sep_semicolon", "--skipfirstline", "--fieldx", "2",
                "--fieldy", "3", "--fieldz", "4", "--fieldh", "5", "--fieldmeas", "6", "--out", out.toString(), "--basefn", "m");
        List<String> lines = Files.readAllLines(out.resolve("m.txt"));
        assertEquals("id\tx\ty\tz\th\tmeas\tCalculated[V/m]\tTotal[V/m]", lines.get(0));
        double e1 = expected(1000, 2030, 0), e2 = expected(1100, 2000, 2); // z + h column
        String[] r1 = lines.get(1).split("\t"), r2 = lines.get(2).split("\t");
        assertEquals(e1, Double.parseDouble(r1[6]), 0.005);
        assertEquals(Math.sqrt(e1 * e1 + 1.0), Double.parseDouble(r1[7]), 0.005);
        assertEquals(e2, Double.parseDouble(r2[6]), 0.005);
        assertEquals(e2, Double.parseDouble(r2[7]), 0.005);
    }

    @Test
    void j42VerticalSectionBetweenTwoPoints() throws Exception {
        cli("--prj", prj, "--sym_vert_chart", "--fromX", "950", "--fromY", "2000", "--fromZ", "0", "--toX", "1150", "--toY",
                "2000", "--toZ", "20", "--stepH", "10", "--stepV", "5", "--out", out.toString(), "--basefn", "v");
        double[][] rows = rows(out.resolve("v.txt"));
        assertTrue(rows.length > 10);
        for (double[] r : rows) {
            // X = distance along the section from (950,2000), Y = height above 0.
            assertEquals(expected(950 + r[0], 2000, r[1]), r[2], 1e-9, r[0] + "," + r[1]);
        }
    }

    @Test
    void j43CylindricalSectionsOnePerDirection() throws Exception {
        cli("--prj", prj, "--sym_vert_cyl", "--vertxc", "1050", "--vertyc", "2000", "--vertzc", "10", "--vertExt", "10",
                "--horExt", "100", "--dirmin", "0", "--dirmax", "90", "--dirstep", "90", "--stepH", "10", "--stepV", "5",
                "--out", out.toString(), "--basefn", "c");
        // Direction 90 runs along +x through both sites, from (1150,2000) to (950,2000), 0..20 m high.
        double[][] east = rows(out.resolve("c90.txt"));
        for (double[] r : east) assertEquals(expected(1150 - r[0], 2000, r[1]), r[2], 1e-9);
        assertTrue(east.length > 10);
        // Direction 0 runs along y from (1050,2100) to (1050,1900), 50 m from both sites: a weaker field.
        double[][] north = rows(out.resolve("c0.txt"));
        for (double[] r : north) assertEquals(expected(1050, 2100 - r[0], r[1]), r[2], 1e-9);
        assertTrue(max(north) < 1 && max(east) > 3);
        assertEquals("1050,2000,10", String.join(",", Files.readAllLines(out.resolve("c.csv.center")).get(1)));
    }

    static double max(double[][] rows) {
        double m = 0;
        for (double[] r : rows) m = Math.max(m, r[r.length - 1]);
        return m;
    }
}
