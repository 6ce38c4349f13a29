/*
 * Lists a directory's files whose names end in txt, csv or xyz, and draws the selected file as
 * coloured value bands over an optional georeferenced background image, with pan, zoom and
 * sampling-step controls. Selecting a file loads it through TsvGridReader into grid. paintGrid
 * then maps panel pixels to grid cells using the shared zoom, panX, panY and resolution state,
 * which PanZoomListener and the canvas popup menu change before asking for a repaint. The
 * directory field's document listener and the Refresh button both rebuild the list. Unless
 * startupFlag is set, a file-list popup opens a file in an external text editor or converts files
 * to GeoTIFF or shapefiles by writing a temporary VRT and running GDAL command-line tools.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public final class FieldViewPanel extends BasePanel {
    /**
     * Builds a top-level window around a new panel, sized 1400x900 and centred. Closing the window
     * exits the JVM because of EXIT_ON_CLOSE, and any failure while setting the icon is ignored.
     */
    public static void show(Settings settings,
                            String defaultFolder, String scenePath,
                            double minX, double minY, double maxX, double maxY,
                            double opacity, double nodataOpacity) {
        JFrame frame = new JFrame(settings.translate("TitleFieldViewer"));
        frame.setLayout(new BorderLayout());
        try {
            frame.setIconImage(Toolkit.getDefaultToolkit().getImage("icon.png"));
        } catch (Exception exc) {
            // ignored
        }

        frame.add(new FieldViewPanel(
                        settings, defaultFolder, scenePath, minX, minY, maxX, maxY, opacity, nodataOpacity),
                BorderLayout.CENTER);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setPreferredSize(new Dimension(1400, 900));
        frame.pack();
        AppUtils.centerFrame(frame);
        frame.setVisible(true);
    }

    /**
     * Disabled for typing; its text is the base folder for listing, loading and every export path.
     */
    private final JTextField directoryField;


    // region Field Variables
    private final JPanel canvas;
    private final DefaultListModel fileListModel;
    private final JList fileList;
    /**
     * Grid loaded from the selected file; it stays null until a selection loads one, and while
     * null paintGrid draws only the white fill.
     */
    private Grid grid;
    /**
     * Optional background image path; minX..maxY give the image's world extent, which is used to
     * place it under the grid.
     */
    private String imagePath = null;
    private double minX = 0.0;
    private double minY = 0.0;
    private double maxX = 0.0;
    private double maxY = 0.0;
    /**
     * Opacity from 0 to 1 of the colour painted behind the image's transparent pixels.
     */
    private double overlayAlpha = 0.0;
    /**
     * Opacity from 0 to 1 shared by all band colours.
     */
    private double colorAlpha = 0.0;
    private BufferedImage image = null;
    /**
     * Multiplies the pixel-to-cell mapping: below 1, fewer cells span the panel and the grid
     * appears magnified; above 1, more cells span it.
     */
    private double zoom = 1.0;
    /**
     * Multiplies both the drawn cell size and the sampling step; the menu keeps it at 1 or more
     * when lowering it.
     */
    private double resolution = 1.0;
    /**
     * Pan offsets in pixels; package-visible so PanZoomListener can add drag deltas directly.
     */
    int panX = 0;
    int panY = 0;
    /**
     * World coordinates of the visible corners, recomputed on each paint and reset to zero while
     * no grid is loaded; they drive the corner labels and the image placement.
     */
    private Point2d topLeft = Point2d.ZERO;
    private Point2d bottomRight = Point2d.ZERO;
    private Color colorAbove20, colorAbove15, colorAbove6, colorAbove4_5, colorAbove3, colorAbove1, colorAbove0_6,
            colorBackground, overlayColor;
    // endregion

    // region Constructor
    public FieldViewPanel(Settings settings,
                          String defaultFolder, String scenePath,
                          double minX, double minY, double maxX, double maxY,
                          double opacity, double nodataOpacity) {
        super(settings);

        this.imagePath = scenePath;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.overlayAlpha = opacity;
        this.colorAlpha = nodataOpacity;

        // Each alpha is the opacity scaled to 0..255 and truncated, e.g. nodataOpacity 0.5 gives
        // 127; an opacity outside 0..1 makes the Color constructor throw.
        colorAbove20 = new Color(0, 0, 0, (int) (colorAlpha * 255));
        colorAbove15 = new Color(152, 92, 255, (int) (colorAlpha * 255));
        colorAbove6 = new Color(Color.RED.getRed(), Color.RED.getGreen(), Color.RED.getBlue(), (int) (colorAlpha * 255));
        colorAbove4_5 = new Color(Color.ORANGE.getRed(), Color.ORANGE.getGreen(), Color.ORANGE.getBlue(), (int) (colorAlpha * 255));
        colorAbove3 = new Color(Color.YELLOW.getRed(), Color.YELLOW.getGreen(), Color.YELLOW.getBlue(), (int) (colorAlpha * 255));
        colorAbove1 = new Color(147, 255, 75, (int) (colorAlpha * 255));
        colorAbove0_6 = new Color(222, 255, 255, (int) (colorAlpha * 255));
        colorBackground = new Color(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue(), (int) (colorAlpha * 255));
        overlayColor = new Color(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue(), (int) (overlayAlpha * 255));

        grid = null;

        setLayout(new BorderLayout());

        // The canvas receives motion and wheel events through the listener, while mouse presses go
        // to the popup adapter added below.
        this.canvas = new PresetPanel(this);
        PanZoomListener listener = new PanZoomListener(this);
        this.canvas.addMouseMotionListener(listener);
        this.canvas.addMouseWheelListener(listener);

        JPopupMenu mnuCanvas = new JPopupMenu();
        {
            JMenuItem mnuItem = new JMenuItem(context.translate("Reset"));
            mnuItem.addActionListener(e -> {
                resetView();
                repaint();
            });
            mnuCanvas.add(mnuItem);

            mnuCanvas.addSeparator();

            mnuItem = new JMenuItem(context.translate("ZoomMinus"));
            mnuItem.addActionListener(e -> {
                Dimension size = canvas.getSize();
                zoomOut((int) (size.getWidth() / 2), (int) (size.getHeight() / 2));
            });
            mnuCanvas.add(mnuItem);

            mnuItem = new JMenuItem(context.translate("ZoomPlus"));
            mnuItem.addActionListener(e -> {
                Dimension size = canvas.getSize();
                zoomIn((int) (size.getWidth() / 2), (int) (size.getHeight() / 2));
            });
            mnuCanvas.add(mnuItem);

            mnuCanvas.addSeparator();

            mnuItem = new JMenuItem(context.translate("ResolutionMinus"));
            mnuItem.addActionListener(e -> {
                // Raising resolution enlarges each painted cell and the sampling step, so fewer
                // cells are drawn.
                resolution += 1;
                repaint();
            });
            mnuCanvas.add(mnuItem);

            mnuItem = new JMenuItem(context.translate("ResolutionPlus"));
            mnuItem.addActionListener(e -> {
                resolution -= 1;
                if (resolution <= 1)
                    resolution = 1;
                repaint();
            });
            mnuCanvas.add(mnuItem);
        }
        this.canvas.addMouseListener(new PopupMenuMouseAdapter(mnuCanvas));

        // The model must exist before the refreshFileList call below, which fills it from the
        // starting folder.
        fileListModel = new DefaultListModel();
        fileList = new JList(fileListModel);

        directoryField = new JTextField(defaultFolder);
        directoryField.setEnabled(false);
        // The listener is attached after the field already holds its starting text, so no event
        // fires for it; the explicit refresh that follows fills the list instead.
        directoryField.getDocument().addDocumentListener(new DocumentRefreshListener(this));
        refreshFileList();
        fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fileList.addListSelectionListener(e -> {
            // Skips intermediate events while a selection is still changing, so a drag-select
            // loads the file only once.
            if (e.getValueIsAdjusting()) return;

            ListSelectionModel lsm = fileList.getSelectionModel();
            if (!lsm.isSelectionEmpty()) {
                // Build the full path of the selected file.
                String fileName = directoryField.getText();
                if (!fileName.endsWith(File.separator)) {
                    fileName += File.separator;
                }
                // With several rows selected, getSelectedValue returns the lowest-index one, so
                // only that file is loaded and drawn.
                fileName += (String) fileList.getSelectedValue();
                TsvGridReader reader = new TsvGridReader();
                // The new grid replaces the old one, and the view resets to no pan, zoom 1 and
                // resolution 1 before repainting.
                grid = reader.load(fileName);
                resetView();
                repaint();
            }
        });

        // The file-list popup, with the editor and GDAL items, is built only when startupFlag is
        // false.
        if (!settings.startupFlag) {
            JPopupMenu mnuFileList = new JPopupMenu();
            {
                JMenuItem mnuItem = new JMenuItem(context.translate("OpenInTextEditor"));
                mnuItem.addActionListener(e -> {
                    String[] fileNames = getSelectedFiles();
                    if (fileNames.length == 0)
                        return;

                    // Only the first selected file is opened, and nothing happens when no editor
                    // path is configured.
                    String fileName = directoryField.getText() + File.separator + fileNames[0];

                    String textEditor = context.textEditorPath;
                    if (textEditor == null || textEditor.isEmpty())
                        return;

                    String[] cmdline = {textEditor, fileName};
                    try {
                        // Starts the editor as a separate process without waiting for it; a launch
                        // failure is shown as a message.
                        Runtime.getRuntime().exec(cmdline);
                    } catch (IOException ex) {
                        AppUtils.showMessage(this, ex.toString(), "ERROR");
                    }
                });
                mnuFileList.add(mnuItem);

                // The GDAL conversion items are added only when either of these two permissions is
                // valid.
                if (context.isValidFor("yemShowFieldsConvertVertToSHP")
                        || context.isValidFor("yemShowFieldsConvertHorToSHP")) {
                    mnuFileList.addSeparator();
                    mnuItem = new JMenuItem(context.translate("ConvertToTiff"));
                    mnuItem.addActionListener(e -> {
                        String[] filenames = getSelectedFiles();
                        if (filenames.length == 0)
                            return;

                        for (String filename : filenames) {
                            // Either asks for a destination for each file or writes next to the
                            // source as <name>.tiff; a cancelled or empty choice ends the whole
                            // loop and skips the remaining files.
                            String tiffFilename = context.askForSHPExportFilename
                                    ? FileDialogs.saveTiffFile(this, context, Cli.instance)
                                    : directoryField.getText() + AppUtils.fileSeparator + filename + ".tiff";
                            if (tiffFilename == null || tiffFilename.isEmpty()) {
                                return;
                            }

                            runGdalGrid(tiffFilename, filename, 0);
                        }
                    });
                    mnuFileList.add(mnuItem);
                    mnuItem = new JMenuItem(context.translate("ConvertToShapeIsoLines"));
                    mnuItem.addActionListener(e -> {
                        String[] filenames = getSelectedFiles();
                        if (filenames.length == 0)
                            return;

                        for (String filename : filenames) {
                            String shapeFilename = context.askForSHPExportFilename
                                    ? FileDialogs.saveShapeFile(this, context, Cli.instance)
                                    : directoryField.getText() + AppUtils.fileSeparator + filename + ".shp";
                            if (shapeFilename == null || shapeFilename.isEmpty())
                                return;

                            // The grid is written to a fixed temp.tiff in the working folder,
                            // which gdal_contour reads and which is deleted once that process
                            // exits.
                            String tiffFilename = directoryField.getText() + File.separator + "temp.tiff";

                            runGdalGrid(tiffFilename, filename, 0);

                            // The gdal_contour and gdal_grid executables are found by replacing
                            // ogr2ogr in the configured ogr2ogr path, so they must sit alongside
                            // it under their standard names.
                            String gdalContour = context.ogr2ogrPath().replace("ogr2ogr", "gdal_contour");
                            try {
                                // -fl lists the fixed contour levels, the same thresholds that
                                // split the colour bands in paintGrid; -a names the attribute that
                                // stores each line's level.
                                ProcessBuilder processBuilder = new ProcessBuilder(gdalContour,
                                        "-fl", "0.6", "1", "3", "4.5", "6", "15", "20", "-a",
                                        "CE(V/M)",
                                        tiffFilename,
                                        shapeFilename);
                                Process process = processBuilder.start();
                                try {
                                    process.waitFor();
                                } catch (InterruptedException ex) {
                                    // ignored
                                }

                                // Cleanup
                                AppUtils.deleteFile(tiffFilename);
                            } catch (IOException ex) {
                                // A process that cannot start shows the GDAL error, and the loop
                                // continues with the next file.
                                AppUtils.showMessage(
                                        context.translate("ErrorInvokingGDAL")
                                                + "\n" + ex.getMessage(),
                                        context.translate("ERROR"));
                            }
                        }
                    });
                    mnuFileList.add(mnuItem);
                    mnuFileList.addSeparator();
                    mnuItem = new JMenuItem(context.translate("ConvertHCritToShapePoly"));
                    mnuItem.addActionListener(e -> {
                        String[] filenames = getSelectedFiles();
                        if (filenames.length == 0)
                            return;

                        try {
                            for (String filename : filenames) {
                                // Unlike the other exports, an empty or cancelled destination here
                                // skips only that file and continues with the rest.
                                String shapeFilename = context.askForSHPExportFilename
                                        ? FileDialogs.saveShapeFile(this, context, Cli.instance)
                                        : directoryField.getText() + AppUtils.fileSeparator + filename + ".shp";
                                if (shapeFilename == null || shapeFilename.isEmpty())
                                    continue;

                                String vrtFilename = directoryField.getText() + File.separator + "temp.vrt";
                                String ogr2ogr = context.ogr2ogrPath();
                                VrtWriter.writeVrt(vrtFilename, filename, directoryField.getText());
                                // ogr2ogr converts the points described by the VRT straight into
                                // an ESRI Shapefile, with no gridding step.
                                ProcessBuilder processBuilder = new ProcessBuilder(ogr2ogr,
                                        "-f", "ESRI Shapefile",
                                        shapeFilename,
                                        vrtFilename);
                                Process process = processBuilder.start();
                                try {
                                    process.waitFor();
                                } catch (InterruptedException ex) {
                                    AppUtils.showMessage(
                                            context.translate("ErrorInvokingGDAL")
                                                    + "\n" + ex.getMessage(), context.translate("ERROR"));
                                }
                            }
                        } catch (Exception exc) {
                            // Any exception thrown inside the loop ends it for the remaining files
                            // and is shown as one message.
                            AppUtils.showMessage("Error: " + exc.getMessage(), context.translate("Error"));
                        }
                    });
                    mnuFileList.add(mnuItem);
                }
            }
            fileList.addMouseListener(new PopupMenuMouseAdapter(mnuFileList));
        }

        JButton cmdRefresh = new JButton(settings.translate("Refresh"));
        cmdRefresh.addActionListener(e -> refreshFileList());

        JPanel workingDirPanel = new JPanel();
        workingDirPanel.setLayout(new BorderLayout());
        workingDirPanel.add(new JLabel(" " + settings.translate("Directory") + ": "), BorderLayout.WEST);

        workingDirPanel.add(
                AppUtils.directoryPickerPanel(
                        this, directoryField, settings.translate("SelectDefaultWorkingFolder")),
                BorderLayout.CENTER);
        workingDirPanel.add(cmdRefresh, BorderLayout.EAST);

        JScrollPane listScroller = new JScrollPane(fileList);

        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                listScroller,
                this.canvas);
        // The list keeps at least 150 px and the divider starts there; the one-touch arrows let
        // the user collapse either side.
        listScroller.setMinimumSize(new Dimension(150, 0));
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setDividerLocation(150);

        // Load image if file found
        if (this.imagePath != null) {
            try {
                // An unreadable path leaves image null, and paintGrid then skips the background;
                // ImageIO.read also returns null for formats it has no reader for.
                this.image = ImageIO.read(new File(this.imagePath));
            } catch (Exception exc) {
                this.image = null;
            }
        }

        add(workingDirPanel, BorderLayout.NORTH);
        add(splitPanel, BorderLayout.CENTER);
    }
    // endregion

    void refreshFileList() {
        // Clearing first means a failed listing leaves the list empty.
        fileListModel.clear();
        try {
            File dir = new File(directoryField.getText());
            // list() returns null when the text names no readable directory; the sort then throws,
            // and the catch below leaves the list empty.
            String[] files = dir.list();
            // Case-insensitive order, e.g. b.txt and A.csv become A.csv, b.txt.
            Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
            String dirPath = dir.getAbsolutePath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            // Keeps only entries that are not directories and whose lower-cased names end in txt,
            // csv or xyz.
            for (String file : files) {
                File f = new File(dirPath + file);
                if (!f.isDirectory()) {
                    String lowerName = file.toLowerCase();
                    if (lowerName.endsWith("txt")
                            || lowerName.endsWith("csv")
                            || lowerName.endsWith("xyz")) {
                        fileListModel.addElement(file);
                    }
                }
            }
        } catch (Exception exc) {
            // Ignored
        }
        repaint();
    }

    /**
     * Does not repaint; each caller repaints after calling it.
     */
    private void resetView() {
        panY = 0;
        panX = 0;
        zoom = 1;
        resolution = 1;
    }

    // region Overrides
    @Override
    public final PanelType getPanelType() {
        return PanelType.Canvas;
    }
    // endregion

    // region PanZoomCanvas methods
    void paintGrid(Graphics graphics, int panelWidth, int panelHeight) {
        // Clears to white first, so nothing from the previous frame survives, even when no grid is
        // loaded.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, panelWidth, panelHeight);

        if (grid == null) {
            topLeft = Point2d.ZERO;
            bottomRight = Point2d.ZERO;
            return;
        }

        double[][] rawGrid = grid.getValues();
        // Drawn cell size is the panel span per column or row times resolution, at least 1 px;
        // e.g. an 800 px wide panel and 200 columns give 4 px, or 8 px at resolution 2. The
        // smaller of the two sizes becomes the loop step, so sampled cells stay square.
        int pixelWidthUnresized = Math.max(1, (int) ((panelWidth / (double) rawGrid[0].length) * resolution));
        int pixelHeightUnresized = Math.max(1, (int) ((panelHeight / (double) rawGrid.length) * resolution));
        int scalePx = Math.min(pixelWidthUnresized, pixelHeightUnresized);
        int minSize = Math.min(panelHeight, panelWidth);
        // On a wide panel the grid is centred in a square of side minSize. For 1200x800, xStart is
        // 200 and the loop starts at px -200, drawn at x 0 with a negative index that is skipped;
        // px 0 to 799 then map to columns across x 200 to 999.
        int xStart = panelWidth > panelHeight ? (panelWidth - panelHeight) / 2 : 0;
        int yStart = panelWidth > panelHeight ? 0 : (panelWidth - panelHeight) / 2;
        Point3d origin = grid.getOrigin();
        Point2d cellSize = grid.getCellSize();
        {
            // Visible edges become grid indices, then world coordinates as origin (the grid centre,
            // as for every GridField) plus the index offset from the centre times the cell size.
            int gridSXStart = (int) (zoom * (-xStart - panX) / (double) minSize * rawGrid[0].length);
            int gridSXEnd = (int) (zoom * (panelWidth - xStart - panX) / (double) minSize * rawGrid[0].length);
            int gridSYStart = (int) (zoom * (panelHeight + yStart + panY) / (double) minSize * rawGrid.length);
            int gridSYEnd = (int) (zoom * (yStart + panY) / (double) minSize * rawGrid.length);
            topLeft = new Point2d(
                    origin.getX() + ((gridSXStart - (rawGrid[0].length - 1) / 2.0) * cellSize.getX()),
                    origin.getY() + ((gridSYStart - (rawGrid.length - 1) / 2.0) * cellSize.getY()));
            bottomRight = new Point2d(
                    origin.getX() + ((gridSXEnd - (rawGrid[0].length - 1) / 2.0) * cellSize.getX()),
                    origin.getY() + ((gridSYEnd - (rawGrid.length - 1) / 2.0) * cellSize.getY()));
        }

        // Draw background image
        if (image != null) {
            // Places the image by scaling its world extent by the visible world span diffX or
            // diffY. E.g. with visible x 0..100, an 800 px panel and image x 25..75, sx is 200 and
            // sw is 400.
            double minXr = minX - topLeft.getX();
            double minYr = minY - bottomRight.getY();
            double maxXr = maxX - topLeft.getX();
            double maxYr = maxY - minY;

            double diffX = bottomRight.getX() - topLeft.getX();
            double diffY = topLeft.getY() - bottomRight.getY();

            int sx = (int) Math.round(minXr / diffX * panelWidth);
            int sy = (int) Math.round(panelHeight - (minYr + maxYr) / diffY * panelHeight);
            int sw = (int) Math.round(maxXr / diffX * panelWidth) - sx;
            int sh = (int) Math.round(maxYr / diffY * panelHeight);

            // Draw the image
            graphics.drawImage(
                    image,
                    sx, sy, sw, sh, overlayColor, null);
        }

        for (int py = -yStart; py < panelHeight; py += scalePx) {
            for (int px = -xStart; px < panelWidth; px += scalePx) {
                // Row index grows as py falls, so row 0 is drawn at the bottom. With zoom 1, no
                // pan, an 800 px square and 100 rows, py 792 gives row 1 and py 799 gives row 0.
                int gridSY = (int) (zoom * (panelHeight - py + panY) / (double) minSize * rawGrid.length);
                if ((gridSY < 0) || (gridSY >= rawGrid.length)) {
                    continue;
                }
                // Columns use the same mapping: px 400 with zoom 1, no pan, minSize 800 and 200
                // columns gives column 100.
                int gridSX = (int) (zoom * (px - panX) / (double) minSize * rawGrid[gridSY].length);
                if ((gridSX < 0) || (gridSX >= rawGrid[gridSY].length)) {
                    continue;
                }
                // The first threshold reached from the top picks the band, e.g. 5.0 gets
                // colorAbove4_5. Anything below 0.6, including negative values and NaN, gets
                // colorBackground.
                double gridValue = rawGrid[gridSY][gridSX];
                Color bandColor = gridValue >= 20 ? colorAbove20
                        : gridValue >= 15 ? colorAbove15
                        : gridValue >= 6 ? colorAbove6
                        : gridValue >= 4.5 ? colorAbove4_5
                        : gridValue >= 3 ? colorAbove3
                        : gridValue >= 1 ? colorAbove1
                        : gridValue >= 0.6 ? colorAbove0_6
                        : colorBackground;
                // Reference comparison is enough because bandColor is always one of these fields.
                // Background cells are left unpainted so the white fill or image shows through.
                if (bandColor != colorBackground) {
                    graphics.setColor(bandColor);
                    graphics.fillRect(xStart + px, yStart + py, pixelWidthUnresized, pixelHeightUnresized);
                }
            }
        }

        FontMetrics fm = graphics.getFontMetrics();
        // A baseline one pixel below the font ascent keeps the top labels inside the panel, and
        // the bottom labels sit 3 px above the edge. Each corner shows its own world coordinate,
        // with the right-hand labels aligned by their measured width.
        int fHeight = fm.getAscent() + 1;
        graphics.setColor(Color.BLACK);
        graphics.drawString(formatCoordinate(context, topLeft.getX(), topLeft.getY()), 1, fHeight + 0);
        String label = formatCoordinate(context, bottomRight.getX(), topLeft.getY());
        graphics.drawString(label, panelWidth - fm.stringWidth(label) - 1, fHeight + 0);
        graphics.drawString(formatCoordinate(context, topLeft.getX(), bottomRight.getY()), 1, panelHeight - 1 - 2);
        label = formatCoordinate(context, bottomRight.getX(), bottomRight.getY());
        graphics.drawString(label, panelWidth - fm.stringWidth(label) - 1, panelHeight - 1 - 2);
    }

    /**
     * Formats both values with the settings' formatHorr and wraps them as (x, y).
     */
    private static String formatCoordinate(Settings settings, double x, double y) {
        return "(" + settings.formatHorr(x) + ", " + settings.formatHorr(y) + ")";
    }

    /**
     * Lowering zoom maps the panel onto fewer cells, magnifying the grid; the floor of 0.0125 caps
     * magnification at 80 times.
     */
    public final void zoomIn(int centerX, int centerY) {
        zoom *= 0.875;
        if (zoom <= 0.0125) {
            zoom = 0.0125;
        }
        repaint();
    }

    public final void zoomOut(int centerX, int centerY) {
        // Each step raises zoom by an eighth with no upper bound, showing more cells and shrinking
        // the grid.
        zoom *= 1.125;
        repaint();
    }
    // endregion

    private String[] getSelectedFiles() {
        // Returns the names in ascending index order, or an empty array when nothing is selected.
        int[] selectedIndexes = fileList.getSelectedIndices();
        String[] result = new String[selectedIndexes.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) (fileListModel.get(selectedIndexes[i]));
        }
        return result;
    }

    /**
     * Writes temp.vrt through VrtWriter from the file name and folder, then runs gdal_grid with
     * nearest-neighbour interpolation to produce the GeoTIFF. It waits for the tool to exit before
     * deleting the VRT.
     */
    private void runGdalGrid(String tiffFilename, String filename, int datumLine) {
        // Create VRT file
        String vrtFilename = directoryField.getText() + File.separator + "temp.vrt";
        VrtWriter.writeVrt(vrtFilename, filename, directoryField.getText());


        // Invoke gdal_grid
        String gdalGrid = context.ogr2ogrPath().replace("ogr2ogr", "gdal_grid");
        try {
            // The -l layer name is the file name with .txt and .csv removed; an .xyz name is
            // passed unchanged.
            String layerName = filename.replace(".txt", "").replace(".csv", "");
            ProcessBuilder processBuilder = new ProcessBuilder(gdalGrid,
                    "-l", layerName,
                    vrtFilename,
                    tiffFilename,
                    "-a", "Nearest");
            Process process = processBuilder.start();
            try {
                // waitFor blocks the calling thread, which for these menu actions is the Swing
                // event thread, so the window does not respond until gdal_grid finishes.
                process.waitFor();
            } catch (InterruptedException ex) {
                // ignored
            }

            // Cleanup
            AppUtils.deleteFile(vrtFilename);
        } catch (IOException ex) {
            AppUtils.showMessage(
                    context.translate("ErrorInvokingGDAL")
                            + "\n" + ex.getMessage(),
                    context.translate("ERROR"));
        }
    }
}
