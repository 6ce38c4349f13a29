/*
 * Turns command-line arguments into one field calculation or a field viewer session, and also
 * holds static helpers for choosing file readers and writers, computing attenuation factors and
 * building XML nodes. runWithArgs reads every argument first, overwriting defaults held in local
 * variables. It then opens the viewer, or loads the project, builds the shared calculation options
 * and a FieldExporter through buildExporter and newFieldExporter, and hands both to the CalcTask
 * entry point for the chosen simulation type. The cylindrical vertical mode gets its geometry from
 * verticalSegments. A Cli instance keeps only a preferred project path and a fallback path, and
 * picks between them by checking whether a file exists at the preferred one.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Command-line handling is all static; an instance only holds the two project paths used by
 * getProjectPath.
 */
public class Cli {

    /**
     * Prints the help text to standard output. runWithArgs calls it when there are no arguments,
     * on a help flag, when an option that needs a value is last, on an unknown token, and when no
     * simulation type was chosen.
     */
    private static void printUsage()
    {
        System.out.println("Usage: "); //$NON-NLS-1$
        System.out.println("-h    --help                          This help"); //$NON-NLS-1$
        System.out.println("-i    --prj           [filename]      Set input project.yem filename"); //$NON-NLS-1$
        System.out.println("      --sym_hor                       Simulation: horizontal"); //$NON-NLS-1$
        System.out.println("      --sym_pts                       Simulation: points"); //$NON-NLS-1$
        System.out.println("      --sym_vert_chart                Simulation: vertical chartesian"); //$NON-NLS-1$
        System.out.println("      --sym_vert_cyl                  Simulation: vertical cylindrical"); //$NON-NLS-1$
        System.out.println();
        System.out.println("Display parameters"); //$NON-NLS-1$
        System.out.println("-v    --view          [folder]        View fields"); //$NON-NLS-1$
        System.out.println();
        System.out.println("General parameters"); //$NON-NLS-1$
        System.out.println("      --kcoord        [decimal]       Meters per map unit (default 1)"); //$NON-NLS-1$
        System.out.println("      --interp        [interpolation] Interpolation type (default: fieldBilinear)"); //$NON-NLS-1$
        System.out.println("      --gainant       [0/1]           Use gain from .msi files"); //$NON-NLS-1$
        System.out.println("      --attenuation   [string]        Attenuation string (default \"a24 * b\")"); //$NON-NLS-1$
        System.out.println("      --attenFreq     [string]        Attenuation for freq (default \"1\", use \"3;60 3000;20 40\" for 5G)"); //$NON-NLS-1$
        System.out.println("      --attenWalls    [string]        Attenuation for Walls (P_max * 10^(-dB/10))"); //$NON-NLS-1$
        System.out.println("      --summary       [0/1]           Enable calc summary creation"); //$NON-NLS-1$
        System.out.println("      --empty         [0/1]           Export empty fields"); //$NON-NLS-1$
        System.out.println("      --3d            [0/1]           3D results file format. To be used with --oneresfile"); //$NON-NLS-1$
        System.out.println("      --oneresfile    [0/1]           Export all output to a single file"); //$NON-NLS-1$
        System.out.println("      --minfield      [decimal]       Min field value to be exported (default: 0.6 V/m)"); //$NON-NLS-1$
        System.out.println("      --numdec        [int]           Number of decimals in result files"); //$NON-NLS-1$
        System.out.println("      --out           [folder]        Output folder"); //$NON-NLS-1$
        System.out.println("      --basefn        [string]        Result files base filename"); //$NON-NLS-1$
        System.out.println("      --ext           [string]        Result files extension");        //$NON-NLS-1$     
        System.out.println("      --crit          [string]        Critical Heights (default \"6, 20\")"); //$NON-NLS-1$
        System.out.println();
        System.out.println("Horizontal simulation"); //$NON-NLS-1$
        System.out.println("      --xc            [decimal]       Simulation center: x"); //$NON-NLS-1$
        System.out.println("      --yc            [decimal]       Simulation center: y"); //$NON-NLS-1$
        System.out.println("      --zc            [decimal]       Simulation center: z"); //$NON-NLS-1$
        System.out.println("      --radious       [decimal]       Extension: Half latus (default 1000)"); //$NON-NLS-1$
        System.out.println("      --dr            [decimal]       Horizontal step (default 5)"); //$NON-NLS-1$
        System.out.println("      --Hmin          [decimal]       Min height (default 0)"); //$NON-NLS-1$
        System.out.println("      --Hmax          [decimal]       Max height (default 30)"); //$NON-NLS-1$
        System.out.println("      --Hstep         [decimal]       Height step (default 1)"); //$NON-NLS-1$
        System.out.println("      --dtm           [file.xyz]      DTM filename"); //$NON-NLS-1$
        System.out.println();
        System.out.println("Points simulation parameters"); //$NON-NLS-1$
        System.out.println("      --measfile      [filename]      Point filename"); //$NON-NLS-1$
        System.out.println("      --sep_comma     [0/1]           Use comma as separator in point file"); //$NON-NLS-1$
        System.out.println("      --sep_semicolon [0/1]           Use semicolon as separator in point file"); //$NON-NLS-1$
        System.out.println("      --sep_space     [0/1]           Use spaces as separator in point file"); //$NON-NLS-1$
        System.out.println("      --skipfirstline [0/1]           Skip first line of point file (header)"); //$NON-NLS-1$
        System.out.println("      --fieldid       [int]           Index of ID column in point file"); //$NON-NLS-1$
        System.out.println("      --fieldh        [int]           Index of Height column in point file"); //$NON-NLS-1$
        System.out.println("      --fieldmeas     [int]           Index of MeasuredField column in point file"); //$NON-NLS-1$
        System.out.println("      --fieldx        [int]           Index of X column in point file"); //$NON-NLS-1$
        System.out.println("      --fieldy        [int]           Index of Y column in point file"); //$NON-NLS-1$
        System.out.println("      --fieldz        [int]           Index of Z column in point file"); //$NON-NLS-1$

        System.out.println();
        System.out.println("Vertical simulation (chartesian) parameters"); //$NON-NLS-1$
        System.out.println("      --fromX         [decimal]       First point x"); //$NON-NLS-1$
        System.out.println("      --fromY         [decimal]       First point y"); //$NON-NLS-1$
        System.out.println("      --fromZ         [decimal]       First point z"); //$NON-NLS-1$
        System.out.println("      --toX           [decimal]       Second point x"); //$NON-NLS-1$
        System.out.println("      --toY           [decimal]       Second point y"); //$NON-NLS-1$
        System.out.println("      --toZ           [decimal]       Second point z"); //$NON-NLS-1$        
        System.out.println("      --stepH         [decimal]       Horizontal step"); //$NON-NLS-1$
        System.out.println("      --stepV         [decimal]       Vertical step"); //$NON-NLS-1$

        System.out.println();
        System.out.println("Vertical simulation (cylindrical) parameters"); //$NON-NLS-1$
        System.out.println("      --vertxc        [decimal]       Simulation center x"); //$NON-NLS-1$
        System.out.println("      --vertyc        [decimal]       Simulation center y"); //$NON-NLS-1$
        System.out.println("      --vertzc        [decimal]       Simulation center z"); //$NON-NLS-1$
        System.out.println("      --vertExt       [decimal]       Total vertical extension"); //$NON-NLS-1$
        System.out.println("      --horExt        [decimal]       Total horizontal extension"); //$NON-NLS-1$
        System.out.println("      --dirmin        [decimal]       Min direction (default 0)"); //$NON-NLS-1$
        System.out.println("      --dirmax        [decimal]       Max direction (default 180)"); //$NON-NLS-1$
        System.out.println("      --dirstep       [decimal]       Direction step (default 10)"); //$NON-NLS-1$        
    }
    
    public static Cli instance;
    /**
     * Preferred project path; getProjectPath returns it only while a file or folder exists there.
     */
    private String projectPath;
    /**
     * Returned by getProjectPath whenever nothing exists at projectPath.
     */
    private String fallbackPath;
    
    /**
     * Normalises the output folder and critical heights, then builds the exporter.
     * noOverwrite is always false on this path.
     */
    private static FieldExporter buildExporter(Settings settings, String fieldFolder, double minField, int numDecFields, String baseFilename,
            String fileExtension, boolean calcSummary, boolean exportEmptyFields, boolean exportResults3D, boolean oneResultFile,
            String criticalHeightList)
    {
        double[] heightList;

        // The exporter receives the folder with a trailing separator. With a '/' separator, the
        // default "." becomes "./", while a folder that already ends in a separator is left as it
        // is.
        if (!fieldFolder.endsWith(AppUtils.fileSeparator))
            fieldFolder = fieldFolder + AppUtils.fileSeparator;

        try {
            // An empty list means no critical heights. The default "6, 20" splits into "6" and "
            // 20", which become {6.0, 20.0} after trimming.
            if (criticalHeightList.isEmpty())
                heightList = new double[0];
            else {
                String[] values = criticalHeightList.split(","); //$NON-NLS-1$
                heightList = new double[values.length];

                for (int i = 0; i < values.length; i++) {
                    heightList[i] = Double.parseDouble(values[i].trim());
                }
            }
        } catch (Exception e) {
            // A single bad entry, such as the empty token in "6,,20", throws and discards the
            // whole list, not just that entry. The run goes on with no critical heights after
            // printing the warning.
            heightList = new double[0];
            System.out.println(settings.translate("Warning") + ": " + settings.translate("CalcNoHCrit") + "\n" + e.toString() + "\n\n"); //$NON-NLS-1$
        }

        // An empty base filename only prints a warning and the exporter is still built. The
        // message differs depending on whether a summary or critical heights are still requested.
        if (baseFilename.isEmpty()) {
            if (calcSummary || heightList.length != 0)
                System.out.println(settings.translate("Warning") + ": " + settings.translate("CalcNoSaveField")); //$NON-NLS-1$
            else
                System.out.println(settings.translate("Warning") + ": " + settings.translate("CalcEmpty")); //$NON-NLS-1$
        }

        // Horizontal and vertical decimals come from settings, while the field decimals come from
        // --numdec and stay -1 when it is not given.
        FieldExporter exporter = newFieldExporter(fieldFolder, baseFilename, fileExtension,
                                    minField, exportEmptyFields, exportResults3D, oneResultFile, /* noOverwrite */ false,
                                    calcSummary, heightList, settings.decimalsHorr, settings.decimalsVert, numDecFields);

        return exporter;
    }

    /**
     * Reads all arguments in one left-to-right pass, then acts once. A repeated option keeps its
     * last value, and the last of --sym_* or --view decides the mode. Number parsing in the loop
     * is not caught, so a bad value such as "--dr abc" ends the method with a
     * NumberFormatException instead of printing usage.
     */
    public static void runWithArgs(Settings settings, String[] args)
    {
        // With no arguments, only the help is printed; no logger is created and nothing is loaded.
        if (args.length == 0) {
            printUsage();
            return;
        }

        ConsoleLogger logger = new ConsoleLogger(settings);

        String prjPath = null;
        int simType = -1; // 0 horizontal, 1 points, 2 vertical cartesian, 3 vertical cylindrical, 10 view
        
        // Simulation options
        double xc = 0;
        double yc = 0;
        double zc = 0;
        // Horizontal grid defaults: 1000 map units around the center, stepped every 5, at heights
        // 0 to 30 in steps of 1.
        double radius = 1000.0;
        double kcoord = 1.0;
        double dr = 5.0;
        double Hmin = 0.0;
        double Hmax = 30.0;
        double Hstep = 1.0;
        String dtmFilename = null;

        // Simple output
        String fieldFolder = "."; //$NON-NLS-1$
        double minField = 0.6;
        // -1 is passed through unchanged to the exporter when --numdec is not given.
        int numDecFields = -1;
        String baseFilename = "result"; //$NON-NLS-1$
        String fileExtension = "txt"; //$NON-NLS-1$
        boolean calcSummary = true;
        boolean exportEmptyFields = false;
        boolean exportResults3D = false;
        boolean oneResultFile = false;
        
        // Same comma-separated format that buildExporter parses, giving heights 6 and 20 by
        // default.
        String criticalHeightList = "6, 20"; //$NON-NLS-1$

        // General simulation options
        String attenuation = "a24*b"; //$NON-NLS-1$
        String attenFreq = "1"; //$NON-NLS-1$
        double attenWalls = 0.0;
        String interpStr = "FieldBilinear"; //$NON-NLS-1$
        boolean gainAnt = false;
        boolean simForCell = false;
        double onlySitesWithMin = 0;

        // Point simulation options
        String sepPattern = ""; //$NON-NLS-1$
        // Filled by the --field* options, each of which stores the 1-based column the user gives
        // minus one.
        ColumnConfig pointColumns = new ColumnConfig();
        String measFile = ""; //$NON-NLS-1$        

        // Vertical simulation steps
        double stepH = 1.0;
        double stepV = 1.0;

        // Vertical - Simulation options
        String vertxc = "0";
        String vertyc = "0";
        String vertzc = "0";
        String vertExt = "200";
        String horExt = "1000";
        String dirMin = "0";
        String dirMax = "180";
        String dirStep = "10";

        // The cartesian vertical endpoints default to the origin, so both must be set for a
        // non-degenerate section.
        double fromX = 0, fromY = 0, fromZ = 0, toX = 0, toY = 0, toZ = 0;

        // View options
        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;
        // Both viewer factors default to 1.0 and are passed unchanged to FieldViewPanel.show.
        double mapbtran = 1.0;
        double mapftran = 1.0;
        String back = null;
        String viewPath = null;

        // Every option that takes a value checks that another argument follows before reading it
        // with args[++i], which also skips that value on the next pass. A missing value or an
        // unrecognized token prints usage and stops before anything runs.
        for (int i = 0; i < args.length; i++) {
            // A help flag stops processing wherever it appears, even after valid options.
            if (args[i].equals("--usage") || args[i].equals("--help") || args[i].equals("-h")) { //$NON-NLS-1$
                printUsage();
                return;
            }
            // --view sets mode 10, but a later --sym_* flag replaces it, and a later --view
            // replaces a simulation mode.
            if (args[i].equals("--view") || args[i].equals("-v")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                viewPath = args[++i];
                simType = 10;
            } else if (args[i].equals("--prj") || args[i].equals("-i")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                prjPath = args[++i];
            } else if (args[i].equals("--kcoord")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                kcoord = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--xc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                xc = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--yc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                yc = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--zc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                zc = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--sym_hor")) { //$NON-NLS-1$
                simType = 0;
            } else if (args[i].equals("--sym_pts")) { //$NON-NLS-1$
                simType = 1;
            } else if (args[i].equals("--sym_vert_chart")) { //$NON-NLS-1$
                simType = 2;
            } else if (args[i].equals("--sym_vert_cyl")) { //$NON-NLS-1$
                simType = 3;
            } else if (args[i].equals("--radious")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                radius = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--dr")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                dr = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--Hmin")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                Hmin = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--Hmax")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                Hmax = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--Hstep")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                Hstep = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--dtm")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                dtmFilename = args[++i];
            } else if (args[i].equalsIgnoreCase("--minfield")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                minField = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--onlySitesWithMin")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                // onlySitesWithMin is not used here; it is only passed into MunicipalityExport.
                onlySitesWithMin = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--numdec")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                numDecFields = Integer.parseInt(args[++i]);
            } else if (args[i].equalsIgnoreCase("--out")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                fieldFolder = args[++i];
            } else if (args[i].equalsIgnoreCase("--basefn")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                baseFilename = args[++i];
            } else if (args[i].equalsIgnoreCase("--ext")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                fileExtension = args[++i];
            } else if (args[i].equalsIgnoreCase("--attenFreq")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                attenFreq = args[++i];
            } else if (args[i].equalsIgnoreCase("--attenWalls")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                attenWalls = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--crit")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                criticalHeightList = args[++i];
            } else if (args[i].equalsIgnoreCase("--measfile")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                measFile = args[++i];
            } else if (args[i].equalsIgnoreCase("--interp")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                interpStr = args[++i];
            } else if (args[i].equalsIgnoreCase("--gainant")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                // The 0/1 options treat any non-zero integer as true, so "--gainant 2" enables it.
                // A word such as "true" throws NumberFormatException.
                gainAnt = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equalsIgnoreCase("--simForCell")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                simForCell = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equalsIgnoreCase("--attenuation")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                attenuation = args[++i];
            } else if (args[i].equalsIgnoreCase("--summary")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                calcSummary = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equalsIgnoreCase("--empty")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                exportEmptyFields = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equalsIgnoreCase("--3d")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                exportResults3D = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equalsIgnoreCase("--oneresfile")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                oneResultFile = Integer.parseInt(args[++i]) != 0;
            } else if (args[i].equals("--sep_comma")) { //$NON-NLS-1$
                sepPattern += ","; //$NON-NLS-1$
            } else if (args[i].equals("--sep_semicolon")) { //$NON-NLS-1$
                sepPattern += ";"; //$NON-NLS-1$
            } else if (args[i].equals("--sep_space")) { //$NON-NLS-1$
                sepPattern += "\\s"; //$NON-NLS-1$
            } else if (args[i].equals("--skipfirstline")) { //$NON-NLS-1$
                // Takes no value; it only marks the point file as having a header line.
                pointColumns.hasHeader = true;
            } else if (args[i].equals("--fieldid")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                // The ID column is parsed but not stored
                Integer.parseInt(args[++i]);
            } else if (args[i].equals("--fieldh")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                // The user gives 1-based columns, and ColumnConfig stores 0-based ones: "--fieldh
                // 3" stores 2. Note that --fieldh fills offsetColumn while --fieldz fills
                // heightColumn.
                pointColumns.offsetColumn = Integer.parseInt(args[++i]) - 1;
            } else if (args[i].equals("--fieldmeas")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                pointColumns.measuredColumn = Integer.parseInt(args[++i]) - 1;
            } else if (args[i].equals("--fieldx")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                pointColumns.xColumn = Integer.parseInt(args[++i]) - 1;
            } else if (args[i].equals("--fieldy")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                pointColumns.yColumn = Integer.parseInt(args[++i]) - 1;
            } else if (args[i].equals("--fieldz")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                pointColumns.heightColumn = Integer.parseInt(args[++i]) - 1;
            } else if (args[i].equalsIgnoreCase("--stepH")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                stepH = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--stepV")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                stepV = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--vertxc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                vertxc = args[++i];
            } else if (args[i].equalsIgnoreCase("--vertyc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                vertyc = args[++i];
            } else if (args[i].equalsIgnoreCase("--vertzc")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                vertzc = args[++i];
            } else if (args[i].equalsIgnoreCase("--vertExt")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                vertExt = args[++i];
            } else if (args[i].equalsIgnoreCase("--horExt")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                horExt = args[++i];
            } else if (args[i].equalsIgnoreCase("--dirmin")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                dirMin = args[++i];
            } else if (args[i].equalsIgnoreCase("--dirmax")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                dirMax = args[++i];
            } else if (args[i].equalsIgnoreCase("--dirstep")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                dirStep = args[++i];
            } else if (args[i].equalsIgnoreCase("--fromX")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                fromX = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--fromY")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                fromY = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--fromZ")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                fromZ = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--toX")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                toX = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--toY")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                toY = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--toZ")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                toZ = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapminx")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                minX = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapminy")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                minY = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapmaxx")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                maxX = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapmaxy")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                maxY = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapbtran")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                mapbtran = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--mapftran")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                mapftran = Double.parseDouble(args[++i]);
            } else if (args[i].equalsIgnoreCase("--back")) { //$NON-NLS-1$
                if (i + 1 >= args.length) {
                    printUsage();
                    return;
                }
                back = args[++i];
            } else {
                printUsage();
                return;
            }
        }

        // Viewer mode returns before any project is loaded, so --prj is not needed with --view.
        if (simType == 10) {
            FieldViewPanel.show(settings, viewPath, back, minX, minY, maxX, maxY, mapbtran, mapftran);
            return;
        }

        final Project prj;

        try {
            // prjPath is still null when --prj was never given. Any exception from loading is
            // printed and ends the run before the exporter is built.
            prj = Project.load(settings, prjPath);
        } catch (Exception ex) {
            System.out.println("Error importing project: "+ex.toString());
            return;
        }
        // The folder holding the project file is passed to every calculation.
        String projectFolder = AppUtils.parentDirectory(prjPath);

        // Bundles the general calculation options shared by all simulation types. The
        // interpolation name from --interp is resolved by PropagationModels.fromName.
        MunicipalityExport calcParams = new MunicipalityExport(
                settings,
                PropagationModels.fromName(interpStr),
                gainAnt,
                simForCell,
                attenuation,
                onlySitesWithMin,
                attenFreq,
                attenWalls
        );

        // The exporter is built before the mode is checked. Its warnings therefore print even when
        // no --sym_* flag was given and only the usage text follows.
        FieldExporter exporter = buildExporter(settings, fieldFolder, minField, numDecFields, baseFilename, fileExtension,
                                        calcSummary, exportEmptyFields, exportResults3D, oneResultFile,
                                        criticalHeightList);

        GridLoader terrain;

        // Horizontal mode uses the DTM file when --dtm is given; otherwise it uses a constant
        // terrain offset by zc.
        if (simType == 0) {

            if (dtmFilename != null) {
                terrain = terrainFromFile(dtmFilename);
            } else {
                terrain = constantTerrain(zc);
            }

            // The grid is centered at (xc, yc), extends radius, is stepped by dr and is evaluated
            // from Hmin to Hmax every Hstep. kcoord scales map units to meters.
            CalcTask.startGridCalc(settings, prj, projectFolder, logger,
                    terrain, exporter, calcParams,
                    new Point2d(xc, yc), radius, dr,
                    Hmin, Hmax, Hstep, kcoord);
        } else if (simType == 1) {
            // Points mode cannot run without a point file; it reports the error and stops.
            if (measFile.isEmpty()) {
                System.out.println(settings.translate("ERROR") + ": " + settings.translate("CalcSpecMeasFile")); //$NON-NLS-1$
                return;
            }

            // Turns the collected separators into a regex character class so that any one of them
            // splits a line; for example, ";" becomes "[;]".
            sepPattern = "[" + sepPattern + "]"; //$NON-NLS-1$

            // Points mode reports through the grid built by CellGridFactory.show with translated
            // titles, not through the console logger.
            CalcTask.startReadingsCalc(settings, prj, projectFolder,
                    CellGridFactory.show(settings, settings.translate("CalcCalcField"), settings.translate("CalcHeight"), settings.translate("CalcCells")), //$NON-NLS-1$
                    exporter, calcParams,
                    measFile, kcoord, pointColumns, sepPattern);
        } else if (simType == 2) {
            // Cartesian vertical mode always uses a constant terrain at 0 and samples the section
            // from (fromX, fromY, fromZ) to (toX, toY, toZ) with stepH and stepV.
            terrain = constantTerrain(0);
            CalcTask.startDtmCalcWithPatterns(settings, prj, projectFolder, logger,
                    terrain, exporter, calcParams,
                    /* distanceWeighting */ false,
                    fromX, fromY, fromZ, toX, toY, toZ,
                    stepH, stepV, kcoord);
        } else if (simType == 3) {
            // If the cylindrical parameters fail to parse, verticalSegments returns an empty
            // array, and that empty array is still passed to startDtmCalc.
            terrain = constantTerrain(0);
            VerticalSegment[] verticalSegments = verticalSegments(vertxc, vertyc, vertzc, vertExt, horExt, dirMin, dirMax, dirStep);
            CalcTask.startDtmCalc(settings, prj, projectFolder, logger,
                    terrain, exporter, calcParams,
                    false,        // distanceWeighting
                    verticalSegments,
                    stepH, stepV, kcoord);
        } else {
            // Reached when no --sym_* flag was given, after the project was loaded and the
            // exporter built.
            printUsage();
        }
    }

    /** Parse vertical simulation geometry for the CLI: converts the scalar center <xc,yc,zc>, the extents <verExt,horExt>,
    * the angular range <dir*> and the angular step into the list of cylindrical sub-segments.
    * For each angle the segment goes from <xc+horExt*cos,yc+horExt*sin> to <xc-horExt*cos,yc-horExt*sin>,
    * between the heights zc-verExt and zc+verExt. */
    private static VerticalSegment[] verticalSegments(String vertxc, String vertyc, String vertzc, String vertExt, String horExt, String dirMin, String dirMax, String dirStep)
    {
        try {
            double xc = Double.parseDouble(vertxc);
            double yc = Double.parseDouble(vertyc);
            double zc = Double.parseDouble(vertzc);
            double vertDist = Double.parseDouble(vertExt);
            double horDist = Double.parseDouble(horExt);
            // Each direction is turned into the angle 90 minus the direction before cos and sin
            // are taken. The defaults 0 and 180 become 90 and -90.
            double dmin = 90 - Double.parseDouble(dirMin);
            double dmax = 90 - Double.parseDouble(dirMax);
            // The absolute value keeps the step positive, so the loop still moves upward after the
            // swap below.
            double dstep = Math.abs(Double.parseDouble(dirStep));
            if (dstep == 0) {
                dstep = 1;            // a zero step would never end the loop
            }
            List<VerticalSegment> segments = new ArrayList<VerticalSegment>();
            // Puts the smaller angle first so the loop always counts upward. The default -90..90
            // with step 10 produces 19 segments: -90, -80, ..., 90.
            if (dmin > dmax) {
                double d = dmin;
                dmin = dmax;
                dmax = d;
            }
            // Because the bound is inclusive, an end angle reached exactly by the step is
            // included.
            for (double d=dmin; d<=dmax; d+=dstep) {
                double cosd = Math.cos(d*Math.PI/180);
                double sind = Math.sin(d*Math.PI/180);
                // Each segment runs through the center and spans twice horDist. With center (0,0),
                // horExt 1000 and angle 90, it goes from (0,1000) to (0,-1000).
                double x1 = xc + horDist*cosd;
                double x2 = xc - horDist*cosd;
                double y1 = yc + horDist*sind;
                double y2 = yc - horDist*sind;
                // A negative vertical extension makes zUp lower than zDown; taking the min and max
                // below puts them back in order.
                double zUp = zc + vertDist;
                double zDown = zc - vertDist;
                // Lower and upper height of the segment
                double zLow = Math.min(zUp, zDown);
                double zHigh = Math.max(zUp, zDown);
                // The segment stores the converted angle d, not the direction the user gave.
                segments.add(new VerticalSegment(x1, y1, zLow, x2, y2, zHigh, d));
            }
            return segments.toArray(new VerticalSegment[0]);
        } catch (Exception e) {
            System.out.println("ERROR parsing vertical sim parameters: " + e.toString());
            return new VerticalSegment[0];
        }
    }

    public Cli(String projectPath, String fallbackPath)
    {
        this.projectPath = projectPath;
        this.fallbackPath = fallbackPath;
    }

    /**
     * Checks the file system on every call, so the result can switch to the fallback if the
     * project file is removed. projectPath must not be null, because File's constructor rejects
     * null.
     */
    public synchronized String getProjectPath()
    {
        if (new File(projectPath).exists()) {
            return projectPath;
        } else {
            return fallbackPath;
        }
    }

    /**
     * Synchronized together with getProjectPath; the fallback path accessors are not synchronized.
     */
    public synchronized void setProjectPath(String projectPath)
    {
        this.projectPath = projectPath;
    }

    public String getFallbackPath()
    {
        return fallbackPath;
    }

    public void setFallbackPath(String fallbackPath)
    {
        this.fallbackPath = fallbackPath;
    }

    /**
     * Picks the antenna pattern reader by file suffix, ignoring case: "X.ANT" gets the text
     * reader, and any other name gets the MSI reader.
     */
    public static PatternSource readerFor(String filePath)
    {
        PatternSource reader;

        if (filePath.toLowerCase().endsWith(".ant"))
            reader = new TextAntennaExporter();
        else
            reader = new MsiAntennaExporter();

        return reader;
    }

    /**
     * The reader is chosen from the file extension by readerFor, and warn is passed
     * through unchanged.
     */
    public static AntennaModel loadModel(Settings settings, String filePath, boolean warn)
    {
        PatternSource reader = readerFor(filePath);
        return reader.load(settings, filePath, warn);
    }

    /**
     * Only creates the XYZ loader for the given path.
     */
    public static GridLoader terrainFromFile(String filePath)
    {
        return new XyzGridLoader(filePath);
    }

    /**
     * Builds a flat terrain at the given height. runWithArgs uses zc for horizontal runs without a
     * DTM and 0 for both vertical modes.
     */
    public static GridLoader constantTerrain(double heightOffset)
    {
        return new VrtWriter(heightOffset);
    }

    /**
     * oneResultFile selects the appending exporter when true and the text exporter otherwise. Both
     * receive the same arguments, including the oneResultFile flag itself.
     */
    public static FieldExporter newFieldExporter(String fieldFolder, String baseFilename, String fileExtension, double minFieldToSave,
            boolean exportEmptyFields, boolean exportResults3D, boolean oneResultFile, boolean noOverwrite,
            boolean calcSummary, double[] criticalHeightList, int decimalsHor, int decimalsVert, int decimalsFields)
    {
        FieldExporter fieldExporter;
        if (oneResultFile)
            fieldExporter = new AppendingFieldExporter(fieldFolder, baseFilename, fileExtension, minFieldToSave,
                    exportEmptyFields, exportResults3D, oneResultFile, noOverwrite,
                    calcSummary, criticalHeightList, decimalsHor, decimalsVert, decimalsFields);
        else
            fieldExporter = new TextFieldExporter(fieldFolder, baseFilename, fileExtension, minFieldToSave,
                    exportEmptyFields, exportResults3D, oneResultFile, noOverwrite,
                    calcSummary, criticalHeightList, decimalsHor, decimalsVert, decimalsFields);

        return fieldExporter;
    }
    
    /**
     * The "csv" test has no dot and ignores case, so "data.CSV" and a name such as "mycsv" both
     * get the CSV exporter; anything else gets the workbook exporter.
     */
    public static ListExporter writerFor(String filePath)
    {
        ListExporter exporter;

        if (filePath.toLowerCase().endsWith("csv"))
            exporter = new BtsCsvExporter();
        else
            exporter = new BtsWorkbookExporter();

        return exporter;
    }

    /**
     * Always writes CSV whatever the extension. When overwriteFiles is true, a true answer from
     * AppUtils.confirmOverwrite skips the export; when it is false, no check is made.
     */
    public static void writeCsv(Settings settings, String filePath, Site[] sites, boolean overwriteFiles)
    {
        if (overwriteFiles && AppUtils.confirmOverwrite(filePath))
            return;
        
        BtsCsvExporter.exportList(settings, filePath, sites);
    }

    /**
     * Uses the same overwrite guard as writeCsv, but picks the format through writerFor.
     */
    public static void writeResults(Settings settings, String filePath, Site[] sites, boolean overwriteFiles)
    {
        if (overwriteFiles && AppUtils.confirmOverwrite(filePath))
            return;
        
        ListExporter exporter = writerFor(filePath);
        exporter.exportTable(settings, filePath, sites);
    }
    
    /**
     * Unlike the two methods above, this always consults AppUtils.confirmOverwrite, and a true
     * result skips the export.
     */
    public static void exportProject(Settings settings, final Project prj, String filePath)
    {
        if (AppUtils.confirmOverwrite(filePath))
            return;

        TableExporter exporter;

        // Same suffix rule as writerFor: a name ending in "csv" in any case gets the CSV table
        // exporter, and any other name gets the workbook exporter.
        if (filePath.toLowerCase().endsWith("csv"))
            exporter = new BtsTableExporter();
        else
            exporter = new XlsxExporter2();

        exporter.exportTable(settings, prj, filePath);
    }

    /**
     * Maps a usage of exactly 0 to 1 and returns any other value unchanged: 0 gives 1, 0.5 gives
     * 0.5.
     */
    public static double zeroToOne(double usage)
    {
        return usage == 0 ? 1 : usage;
    }

    /**
     * True as soon as one sector has a usage other than exactly 0 or 1. A site with no sectors
     * gives false.
     */
    public static boolean hasFractionalUsage(Site site)
    {
        for (AntennaCell sector : site.getSectors()) {
            if (sector.usage != 0 && sector.usage != 1)
                return true;
        }

        return false;
    }

    /**
     * The string is a product of groups joined by '*', and each group lists alternatives joined by
     * '|'. A null string gives 1. An unknown term throws NumberFormatException. With "a24*b",
     * density 0.5 and lowFreqAttenuation 0.25, the result is 0.5 * 0.25 = 0.125.
     */
    public static double attenuationFactor(String attenuationStr, double density, double ftdc, double fpr, double lowFreqAttenuation)
    {
        if (attenuationStr == null)
            return 1;

        // '*' and '|' are regex metacharacters, so they are escaped for split.
        String[] factorGroups = attenuationStr.split("\\*"); //$NON-NLS-1$
        double value = 1;

        // In each group, only the first alternative whose factor lies strictly between 0 and 1 is
        // applied. A group where no alternative qualifies leaves the value unchanged.
        for (String group : factorGroups) {
            String[] alternatives = group.split("\\|"); //$NON-NLS-1$
            for (String alternative : alternatives) {
                double factor;
                String term = alternative.trim();
                if (term.equalsIgnoreCase("a24")) //$NON-NLS-1$
                    factor = density;
                else if (term.equalsIgnoreCase("ftdc")) //$NON-NLS-1$
                    factor = ftdc;
                else if (term.equalsIgnoreCase("fpr")) //$NON-NLS-1$
                    factor = fpr;
                else if (term.equalsIgnoreCase("b") || term.equalsIgnoreCase("5g")) //$NON-NLS-1$ //$NON-NLS-2$
                    factor = lowFreqAttenuation;
                else if (term.equals("1")) //$NON-NLS-1$
                    factor = 1;
                else
                    throw new NumberFormatException();
                // A factor of 0 or of 1 and above is skipped, so the next alternative is tried.
                // With "ftdc|fpr", ftdc 1 and fpr 0.8, the group applies 0.8. The literal "1" is
                // accepted but never changes the value.
                if (factor > 0 && factor < 1) {
                    value *= factor;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Reads a whitespace-separated list of tokens in order and returns on the first one that
     * applies, so thresholds must be listed in ascending order. A plain number always applies, and
     * "max:value" applies only when frequency < max. The result is (20 / value)^2, or 1 when
     * value is 0. With "10:20 40:10 5": frequency 25 skips "10:20", matches "40:10" and gives
     * (20/10)^2 = 4, while frequency 50 falls to "5" and gives (20/5)^2 = 16.
     */
    public static double frequencyAttenuation(String attenuationStr, double frequency)
    {
        if (attenuationStr == null || attenuationStr.isEmpty())
            return 1;

        // A frequency of exactly 0 always means no attenuation, whatever the string holds.
        if (frequency == 0)
            return 1;

        // The default StringTokenizer delimiters split on spaces, tabs and line breaks.
        StringTokenizer tokens = new StringTokenizer(attenuationStr);

        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            // A token without ':' always ends the scan, so any tokens after it are never read.
            if (!token.contains(":")) { //$NON-NLS-1$
                double attn = Double.parseDouble(token);
                if (attn != 0)
                    attn = 20 / attn;
                else
                    attn = 1;
                
                // Squaring is applied to the ratio: a value of 40 gives (20/40)^2 = 0.25.
                return attn * attn;
            } else {
                // Only the first two parts of a pair are read, so "10:20:30" uses 10 and 20. A
                // pair with nothing after ':' throws NoSuchElementException.
                StringTokenizer pairTokens = new StringTokenizer(token, ":"); //$NON-NLS-1$
                double max = Double.parseDouble(pairTokens.nextToken());
                double attn = Double.parseDouble(pairTokens.nextToken());
                // The comparison is strict, so frequency 40 does not match "40:10" and moves on to
                // the next token.
                if (frequency < max) {
                    if (attn != 0)
                        attn = 20 / attn;
                    else
                        attn = 1;
                    
                    return attn * attn;
                }
            }
        }

        // Reached when every token was a pair whose max was not above the frequency.
        return 1;
    }

    /**
     * Reads only the text of the last child node, trimmed; a node with no children gives "". If an
     * element's text is split across several children, only the trailing part is returned.
     */
    public static String textOf(Node node)
    {
        Node child = node.getLastChild();
        String value = child != null ? child.getTextContent() : ""; //$NON-NLS-1$
        return value.trim();
    }

    /**
     * An empty tag name adds nothing and returns null, so callers must check the result before
     * appending children to it.
     */
    public static Node appendElement(Document doc, Node parent, String tagName)
    {
        if (!tagName.isEmpty()) {
            Element element = doc.createElement(tagName);
            parent.appendChild(element);
            return element;
        }

        return null;
    }

    /**
     * Adds nothing when either the tag name or the text is empty, and otherwise appends an element
     * holding a single text node.
     */
    public static void appendTextElement(Document doc, Node parent, String tagName, String textNode)
    {
        if (!textNode.isEmpty() && !tagName.isEmpty()) {
            Element element = doc.createElement(tagName);
            element.appendChild(doc.createTextNode(textNode));
            parent.appendChild(element);
        }
    }
}
