/*
 * Builds the application's main frame: a menu bar whose items act on the project tab currently
 * selected in a tabbed pane, plus helpers that open, merge, save and title project tabs. Almost
 * every menu action starts from getCurrentProject, which returns a panel only when
 * getSelectedTabType reports a project tab. When it returns null, the action does nothing. The
 * constructor fills two lists of menu items. Each tab change runs updateMenuState, which enables
 * one list for project tabs only and the other for a wider set of panel types, then refreshes the
 * window title. Several menus and items exist or are enabled only when config.isValidFor accepts a
 * feature key.
 */
package unnamed;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import app.Launcher;

/**
 * Main yEM window.
 */
public final class MainWindow extends javax.swing.JFrame {

    /**
     * Created near the end of the constructor, after the menus. The menu lambdas read this field
     * only when they run, so they see the finished pane.
     */
    private javax.swing.JTabbedPane tabbedPane;
    /**
     * Supplies translated labels, feature checks, paths and options to the menu actions. Many
     * lambdas capture the constructor parameter, which is this same object.
     */
    private final Settings config;

    /**
     * Shared by every instance. The constructor passes it to setPreferredSize before pack, so pack
     * sizes the frame from it.
     */
    private static java.awt.Dimension preferredSize
            = new java.awt.Dimension(1350, 759);

    /**
     * Stays null until loadIcon runs; getIcon returns whatever it holds at that moment.
     */
    private static java.awt.Image icon;

    public static java.awt.Image getIcon() {
        return icon;
    }

    /**
     * Reads icon.png through the default AWT toolkit. A relative name is resolved against the
     * process's working directory, so the result depends on where the program was started.
     */
    public static void loadIcon() {
        icon = java.awt.Toolkit.getDefaultToolkit().getImage("icon.png");
    }

    /**
     * Built once at class initialization from Launcher.version. updateWindowTitle falls back to it
     * whenever no named project tab is selected.
     */
    private static String baseTitle = "yEM - " + Launcher.version;

    /**
     * Builds everything in a fixed order. The two item lists come first, because menu construction
     * adds to them. Then come the File, MenuQGIS, Database, Project, Special and Help menus, then
     * the tab pane and its change listener. Last comes an explicit updateMenuState call, because
     * no tab change event has fired yet to set the initial enabled states and title.
     */
    public MainWindow(Settings config) {
        super(baseTitle);
        this.config = config;
        SwingHelper.setFrameIcon(this);
        // Replaces the shared Cli instance with one rooted at the working folder. The open, add
        // and project-file dialogs below read Cli.instance, so it has to be set before those items
        // can fire.
        Cli.instance = new Cli(config.workingFolder, config.workingFolder);

        // The default close action does nothing, so closing the window is left entirely to
        // ExitOnCloseAdapter.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new ExitOnCloseAdapter(this));
        setPreferredSize(preferredSize);

        // Both lists have to exist before any item is added below; updateMenuState later toggles
        // every item they hold.
        projectOnlyItems = new ArrayList<>();
        canvasItems = new ArrayList<>();

        javax.swing.JMenuBar menubar = new javax.swing.JMenuBar();
        javax.swing.JMenu menu;
        menu = new javax.swing.JMenu(this.config.translate("MenuFile"));
        menu.setMnemonic('F');
        javax.swing.JMenuItem tmpbtn;
        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuFileNew"));
        tmpbtn.addActionListener(e -> {
            try {
                // Wraps an empty Project in a panel with a null file name, so getProjectTitle
                // gives the tab the generic translated title until it is saved. A failure inside
                // createPanel shows ErrorOpeningPrj and adds no tab.
                addProjectTab(ProjectPanel.createPanel(config, this, new Project(), null));
            } catch (Exception ex) {
                AppUtils.showMessage(this, config.translate("ErrorOpeningPrj") + ":\n" + ex.getMessage(),
                        config.translate("ERROR"));
            }
        });
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_N, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        javax.swing.JMenuItem opencmd = new javax.swing.JMenuItem(this.config.translate("MenuFileOpen"));
        // The dialog result goes straight to openProject, which treats an empty string as a
        // cancelled dialog and does nothing.
        opencmd.addActionListener(e -> {
            openProject(FileDialogs.openProjectFileLocalized(this, Cli.instance, this.config));
        });
        opencmd.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_DOWN_MASK));

        javax.swing.JMenuItem addProjectItem = new javax.swing.JMenuItem(this.config.translate("MenuFileAdd"));
        addProjectItem.addActionListener(e -> {
            addProject();
        });
        addProjectItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_O,
                java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK));
        // Merging needs a target project, so this item is enabled only while a project tab is
        // selected.
        projectOnlyItems.add(addProjectItem);

        javax.swing.JMenuItem closeTabMenuItem =
                new javax.swing.JMenuItem(this.config.translate("MenuFileClose"));
        // Project tabs get saveIfModified before removal; any other selected tab is removed as it
        // is. The item sits in canvasItems, so it is enabled only for the panel types
        // updateMenuState lists.
        closeTabMenuItem.addActionListener(e -> {
            PanelType selectedType = getSelectedTabType();
            if (selectedType == PanelType.Project) {
                ProjectPanel project = getCurrentProject();
                if (project != null) {
                    project.saveIfModified();
                    tabbedPane.remove(project);
                }
            } else {
                tabbedPane.remove(tabbedPane.getSelectedComponent()); // work with all removable tabs
            }
        });
        closeTabMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK));
        canvasItems.add(closeTabMenuItem);

        javax.swing.JMenuItem save = new javax.swing.JMenuItem(this.config.translate("MenuFileSave"));
        // saveCurrentProject renames the tab only when the save succeeds, while the window title
        // is refreshed in either case.
        save.addActionListener(e -> {
            saveCurrentProject(false);
            updateWindowTitle();
        });
        save.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        projectOnlyItems.add(save);

        javax.swing.JMenuItem saveas = new javax.swing.JMenuItem(this.config.translate("MenuFileSaveAs"));
        saveas.addActionListener(e -> {
            saveCurrentProject(true);
            updateWindowTitle();
        });
        saveas.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_S,
                java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK));

        projectOnlyItems.add(saveas);

        javax.swing.JMenuItem quit = new javax.swing.JMenuItem(this.config.translate("MenuFileQuit"));
        // Exits the JVM at once; unlike the close-tab item, no saveIfModified call runs before it.
        quit.addActionListener(e -> {
            System.exit(0);
        });

        // F12 opens the settings frame. The item is in neither list, so tab changes never disable
        // it.
        javax.swing.JMenuItem configcmd = new javax.swing.JMenuItem(this.config.translate("MenuFileConfig"));
        configcmd.addActionListener(e -> {
            ConfigPanel.showConfigFrame(config);
        });
        configcmd.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F12, 0));

        // File menu order is: new; open and add; close; save and save as; settings; quit.
        // Separators sit between the groups.
        menu.add(tmpbtn);
        menu.addSeparator();
        menu.add(opencmd);
        menu.add(addProjectItem);
        menu.addSeparator();
        menu.add(closeTabMenuItem);
        menu.addSeparator();
        menu.add(save);
        menu.add(saveas);
        menu.addSeparator();
        menu.add(configcmd);
        menu.addSeparator();
        menu.add(quit);
        menubar.add(menu);

        // The menu itself is always created, but its mnemonic and the first group of items exist
        // only when the cartography feature key is valid. The export items after this block are
        // added in every case.
        menu = new javax.swing.JMenu(this.config.translate("MenuQGIS"));
        if (this.config.isValidFor("yemDatasourcesCartography")) {
            menu.setMnemonic('Q');
            tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateCurrent"));
            // Opens the coordinates view for the current project. With no project tab selected the
            // item is disabled, and the lambda also does nothing.
            tmpbtn.addActionListener(e -> {
                ProjectPanel project = getCurrentProject();
                if (project != null) {
                    CoordinatesProjectPanel.openFromProject(config, project);
                }
            });
            tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                    java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_DOWN_MASK));
            menu.add(tmpbtn);
            projectOnlyItems.add(tmpbtn);

            menu.addSeparator();
            javax.swing.JMenuItem makeqgis = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateCoord"));
            menu.add(makeqgis);
            makeqgis.addActionListener(e -> {
                CoordinatesProjectPanel.openFromCoords(config);
            });
            javax.swing.JMenuItem makeprj = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreatePrj"));
            menu.add(makeprj);
            makeprj.addActionListener(e -> {
                // Loads a project file, opens it in a new tab through createProject, then opens
                // its coordinates view. Load failures are caught here, while panel-creation
                // failures are reported inside createProject.
                String fileName = FileDialogs.openProjectFile(this, Cli.instance,
                        config.translate("SelectProjectCreateQGIS"));
                if (!fileName.isEmpty()) {
                    try {
                        Project project = Project.load(config, fileName);
                        ProjectPanel projectPanel = createProject(project, fileName);
                        CoordinatesProjectPanel.openFromProject(config, projectPanel);
                    } catch (Exception ex) {
                        AppUtils.showMessage(this,
                                config.translate("CannotOpenProject") + "\n" + ex.getMessage(),
                                config.translate("ERROR"));
                    }
                }
            });

            javax.swing.JMenuItem makeMunicipality =
                    new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateMunicipality"));
            menu.add(makeMunicipality);
            makeMunicipality.addActionListener(e -> {
                // Runs the municipality export against the cartography data source held in the
                // settings.
                MunicipalityExport.exportMunicipalities(config.dsCartography, config);
            });
            menu.addSeparator();
        }
        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateRadioelt"));
        // The selection is used whenever it has items. With nothing selected, the whole project is
        // used instead, and the site-count checks apply only to that fallback. An empty project
        // stops with NoSiteToExport, and one with more than two sites stops with PrjContainsTwo.
        // For example, three sites and no selection show the second message, while two sites and
        // no selection go on to the file chooser.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                Project selection = project.getSelectedAsProject(true);
                if (selection.getItems().length <= 0) {
                    // nothing selected: fall back to the whole project
                    int siteCount = (selection = project.project).getItems().length;
                    if (siteCount == 0) {
                        AppUtils.showMessage(this, config.translate("NoSiteToExport"),
                                config.translate("ERROR"));
                        return;
                    }
                    if (siteCount > 2) {
                        AppUtils.showMessage(this, config.translate("PrjContainsTwo"),
                                config.translate("ERROR"));
                        return;
                    }
                }
                String fileName = AppUtils.chooseOpenFile(config.translate("SelectFieldFile"),
                        this, config.translate("FieldFile"), "xlsx", "csv");
                if (!fileName.isEmpty()) {
                    // Names ending in txt, csv, xls or xlsx, in any letter case, are kept; any
                    // other name gets .xlsx appended. So report becomes report.xlsx and data.CSV
                    // is unchanged. Only the ending is checked, so mycsv without a dot is also
                    // kept.
                    String lowerName = fileName.toLowerCase();
                    if (!lowerName.endsWith("txt") && !lowerName.endsWith("csv")
                            && !lowerName.endsWith("xls") && !lowerName.endsWith("xlsx")) {
                        fileName = fileName + ".xlsx";
                    }
                    Cli.exportProject(config, selection, fileName);
                }
            }
        });
        // Added to projectOnlyItems regardless of feature keys, like the other export items that
        // follow.
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreatePreesistenti"));
        // Writes result rows for the selection from getSelectedAsProject(false), or for the whole
        // project when that selection is empty. An unrecognised name again gets .xlsx appended.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                String fileName = AppUtils.chooseOpenFile(config.translate("SelectSRBTable"),
                        this, config.translate("SelectSRBTable"),
                        "csv", "txt", "xlsx");
                if (!fileName.isEmpty()) {
                    String lowerName = fileName.toLowerCase();
                    if (!lowerName.endsWith("txt") && !lowerName.endsWith("csv")
                            && !lowerName.endsWith("xls") && !lowerName.endsWith("xlsx")) {
                        fileName = fileName + ".xlsx";
                    }
                    Project selection = project.getSelectedAsProject(false);
                    if (selection.getItems().length == 0) {
                        selection = project.project;
                    }
                    Cli.writeResults(config, fileName, selection.getItems(), true);
                }
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISEsportaMisure"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                // Only the first site of the selection supplies the query position; with no
                // selection the action returns silently.
                Project selection = project.getSelectedAsProject(true);
                selection.getItems();
                if (selection.getItems().length <= 0) {
                    return;
                }
                Site site = selection.getItems()[0];
                Point3d position = site.getPosition();
                String fileName = AppUtils.chooseOpenFile(config.translate("SelectMeasureFile"),
                        this, config.translate("SelectMeasureFile"),
                        "csv", "txt", "xlsx");
                if (!fileName.isEmpty()) {
                    String lowerName = fileName.toLowerCase();
                    if (!lowerName.endsWith("txt") && !lowerName.endsWith("csv")
                            && !lowerName.endsWith("xls") && !lowerName.endsWith("xlsx")) {
                        fileName = fileName + ".csv";
                    }
                    // The query and export run only when confirmOverwrite returns false.
                    if (!AppUtils.confirmOverwrite(fileName)) {
                        Query queryRunner = config.dsCartography;
                        try {
                            // query placeholders replaced with the first site's data
                            String[][] parameters = new String[5][];
                            // Each pair holds a placeholder key with an escaped dollar, which as a
                            // regular expression matches a literal $x, $y and so on, together with
                            // the text for it. Positions go through AppUtils.formatNumber, while
                            // the radius is used exactly as stored in the settings.
                            parameters[0] = new String[]{"\\$x", AppUtils.formatNumber(position.getX())};
                            parameters[1] = new String[]{"\\$y", AppUtils.formatNumber(position.getY())};
                            parameters[2] = new String[]{"\\$z", AppUtils.formatNumber(position.getZ())};
                            parameters[3] = new String[]{"\\$r", config.mapRadius};
                            // Dashes and slashes are stripped from the configured date, so a value
                            // such as a-b/c becomes abc.
                            parameters[4] = new String[]{"\\$date",
                                    config.measureDate.replace("-", "").replace("/", "")};
                            // Runs the query named measurements with these substitutions against
                            // the cartography data source.
                            String[][] rows = queryRunner.query("measurements", parameters);
                            // Only names ending in csv go to the CSV exporter, which returns false
                            // on failure and triggers the error message. Names ending in txt, xls
                            // and xlsx fall through to the workbook exporter, so m.txt is written
                            // by the workbook writer.
                            if (fileName.toLowerCase().endsWith("csv")) {
                                if (!new DatabaseBackup().exportTable(config, fileName, rows))
                                    AppUtils.showMessage(this, config.translate("ErrorWritingResultFile") + ":\n" + fileName,
                                            config.translate("ERROR"));
                                return;
                            }
                            // the workbook writer reports its own errors
                            new TableXlsExporter().exportTable(config, fileName, rows);
                        } catch (Exception ex) {
                            // Failures from the query or from either exporter land here and are
                            // shown with their toString text.
                            AppUtils.showMessage(this, config.translate("ErrorExecutingQuery") + ":\n" + ex.toString(),
                                    config.translate("ERROR"));
                        }
                    }
                }
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        menu.addSeparator();
        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateSRBPositions"));
        // Uses the same selection fallback as the previous export, but an unrecognised name gets
        // .csv appended and the rows go to Cli.writeCsv.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                String fileName = AppUtils.chooseOpenFile(config.translate("SelectSRBFile"),
                        this, config.translate("SRBFile"),
                        "csv", "txt", "xlsx");
                if (!fileName.isEmpty()) {
                    String lowerName = fileName.toLowerCase();
                    if (!lowerName.endsWith("txt") && !lowerName.endsWith("csv")
                            && !lowerName.endsWith("xls") && !lowerName.endsWith("xlsx")) {
                        fileName = fileName + ".csv";
                    }
                    Project selection = project.getSelectedAsProject(false);
                    if (selection.getItems().length == 0) {
                        selection = project.project;
                    }

                    Cli.writeCsv(config, fileName, selection.getItems(), true);
                }
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(this.config.translate("MenuQGISCreateSRBCellDirs"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                // Uses a save dialog rather than an open dialog. Only txt and csv endings are
                // kept, so d.xlsx becomes d.xlsx.csv even though the chooser offers an xlsx
                // filter.
                String fileName = AppUtils.chooseSaveFile(config.translate("SelectDirectionFile"),
                        this, config.translate("DirectionFile"),
                        "csv", "txt", "xlsx");
                if (!fileName.isEmpty()) {
                    String lowerName = fileName.toLowerCase();
                    if (!lowerName.endsWith("txt") && !lowerName.endsWith("csv")) {
                        fileName = fileName + ".csv";
                    }
                    // Exactly one selected site is required; zero or several show SelectSite and
                    // stop. By this point the file name has already been settled.
                    Project selection = project.getSelectedAsProject(true);
                    if (selection.getItems().length != 1) {
                        AppUtils.showMessage(config.translate("SelectSite"),
                                config.translate("ERROR"));
                        return;
                    }
                    Site site = selection.getItems()[0];
                    if (!AppUtils.confirmOverwrite(fileName)) {
                        // Cli.writerFor picks the exporter from the final file name, after the
                        // extension rule above.
                        ListExporter writer = Cli.writerFor(fileName);
                        writer.exportDirections(config, fileName, site);
                    }
                }
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        menubar.add(menu);

        menu = new javax.swing.JMenu(this.config.translate("MenuDatabase"));
        menu.setMnemonic('R');

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuDatabaseBackup"));
        // Backs up the database into a chosen folder; an empty result means the chooser was
        // cancelled.
        tmpbtn.addActionListener(e -> {
            String dir = AppUtils.chooseSaveDirectory(
                    config.translate("SelectDirectory"), this);
            if (!dir.isEmpty()) {
                DatabaseBackup.backupDatabase(config, dir);
            }
        });
        menu.add(tmpbtn);

        // The three items in this block exist only when the measurement-calculation feature key is
        // valid; the backup item above is always present.
        if (this.config.isValidFor("yemCalculateMeas")) {

            menu.addSeparator();
            tmpbtn = new javax.swing.JMenuItem(config.translate("MenuDatabaseSetState"));
            tmpbtn.addActionListener(e -> {
                SetStatoParerePanel.open(config, null, null);
            });
            menu.add(tmpbtn);
            tmpbtn = new javax.swing.JMenuItem(config.translate("MenuDatabaseSetProto"));
            tmpbtn.addActionListener(e -> {
                SetProtoOutPanel.openEmpty(config);
            });
            menu.add(tmpbtn);

            tmpbtn = new javax.swing.JMenuItem(config.translate("MenuDatabaseFact"));
            tmpbtn.addActionListener(e -> {
                // addTab inserts the query panel as the first tab and selects it, which fires the
                // tab change listener and updates the menu states.
                addTab("Fatturazione", new QueryPanel(config), config.translate("MenuDatabaseFactTooltip"));
            });
            menu.add(tmpbtn);
        }
        menubar.add(menu);

        menu = new javax.swing.JMenu(config.translate("MenuProject"));
        menu.setMnemonic('P');
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectTotal"));
        // projectDir is the folder of the project file. backupPath is what AppUtils.firstNonEmpty
        // returns for that folder followed by the working folder.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                Project selection = project.getSelectedAsProject(true);
                String projectDir = AppUtils.parentDirectory(project.fileName);
                String backupPath = AppUtils.firstNonEmpty(new String[]{projectDir, config.workingFolder});
                // With no selection, the export covers the whole project and gets no selection
                // argument. Otherwise the full project and the selection are passed together.
                if (selection.getItems().length == 0) {
                    ContextMenuHost.showCalculator(config, project.project, projectDir, backupPath);
                    return;
                }
                ContextMenuHost.showCalculatorWithPair(config, project.project, projectDir, selection, backupPath);
            }
        });
        // Enabled once from the feature key, and added to projectOnlyItems only when enabled.
        // updateMenuState toggles only list members, so it never switches on an item the key
        // disabled. The same pattern repeats for the items below.
        tmpbtn.setEnabled(config.isValidFor("yemCalculate"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F5, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectSelect"));
        // Unlike F5, the selection is passed in the project slot as well as in the selection slot,
        // whether or not it is empty.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                Project selection = project.getSelectedAsProject(true);
                String projectDir = AppUtils.parentDirectory(project.fileName);
                String backupPath = AppUtils.firstNonEmpty(new String[]{projectDir, config.workingFolder});
                ContextMenuHost.showCalculatorWithPair(config, selection, projectDir, selection, backupPath);
            }
        });
        tmpbtn.setEnabled(config.isValidFor("yemCalculate"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F6, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectMeasure"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                String projectDir = AppUtils.parentDirectory(project.fileName);
                // The measurement file's own folder is passed as the last argument, while the
                // project folder still comes from the project file.
                String measureFile = AppUtils.chooseOpenFile(config.translate("SelectCSVMeasurements"),
                        this, config.translate("Measurements"), "csv", "txt");
                if (!measureFile.isEmpty()) {
                    ContextMenuHost.showMeasureCalculator(config, project.project,
                            projectDir, project.getSelectedAsProject(true), measureFile, AppUtils.parentDirectory(measureFile));
                }
            }
        });
        tmpbtn.setEnabled(config.isValidFor("yemCalculateMeas"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F7, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectCalibration"));
        tmpbtn.addActionListener(e -> {
            // Calibration receives the full project, the selection, the project folder and the
            // panel itself.
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            Project selection = project.getSelectedAsProject(true);

            String projectDir = AppUtils.parentDirectory(project.fileName);
            CalibrationPanel.show(config, project.project,
                    selection, projectDir, project);
        });
        tmpbtn.setEnabled(config.isValidFor("yemCalculateMeas"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F8, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        menu.addSeparator();
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectViewField"));
        // Works without a project tab. The input folder is the project file's folder when that is
        // non-empty, otherwise Cli.instance.getProjectPath(). The item is not in projectOnlyItems,
        // so tab changes never disable it.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            String inputPath = project != null ? AppUtils.parentDirectory(project.fileName) : null;
            if (inputPath == null || inputPath.isEmpty()) {
                inputPath = Cli.instance.getProjectPath();
            }
            // The viewer starts with a null argument and fixed numeric arguments, four zeros and
            // two ones, and opens as a new first tab.
            FieldViewPanel fieldView = new FieldViewPanel(config, inputPath,
                    null, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0);
            addTab(config.translate("FieldViewer"), fieldView, config.translate("FieldViewerTooltip"));
        });
        tmpbtn.setEnabled(config.isValidFor("yemShowFields"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F2, 0));
        menu.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectAdjustMeasures"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            // Enabled only on project tabs, with no feature-key check for this item.
            AdjustMeasuresPanel.show(config, project);
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectShowRespect"));
        tmpbtn.addActionListener(e -> {
            // Also returns when the panel holds no project object, a check the other project
            // actions here do not make.
            ProjectPanel selected = getCurrentProject();
            if (selected == null || selected.project == null) {
                return;
            }
            VolumeListPanel.open(config, selected.project, AppUtils.parentDirectory(selected.fileName));
        });
        tmpbtn.setEnabled(config.isValidFor("yemShowRespectVolume"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F3, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectShowDiagram"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            // Patterns are shown only when the site panel reports a single selection; otherwise
            // the shortcut does nothing.
            if (project.sitePanel.hasSingleSelection()) {
                project.sitePanel.showSelectedPatterns();
            }
        });
        tmpbtn.setEnabled(config.isValidFor("yemShowAntennaPattern"));
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F4, 0));
        if (tmpbtn.isEnabled()) {
            projectOnlyItems.add(tmpbtn);
        }
        menu.add(tmpbtn);

        menu.addSeparator();
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectNewSite"));
        // Site creation is delegated entirely to the panel.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            project.addSite();
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectNewCell"));
        // The modified flag is set before the row is added, and only when a single site is
        // selected. A click without such a selection leaves the flag untouched.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            if (project.sitePanel.hasSingleSelection()) {
                project.modified = true; // necessario per le modifiche
                project.sitePanel.addRow();
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        menu.addSeparator();
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectDeleteSite"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            project.deleteSelectedSites();
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectDeleteCell"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project == null) {
                return;
            }
            if (project.sitePanel.hasSingleSelection()) {
                project.modified = true; // necessario per le modifiche
                project.sitePanel.deleteSelectedRows();
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        menu.addSeparator();
        javax.swing.JMenuItem activationItem;
        activationItem = new javax.swing.JMenuItem(config.translate("MenuProjectActivateAll"));
        // The four activation items go through setAllSitesEnabled and setSelectedSitesEnabled,
        // which both return when no project tab is selected.
        activationItem.addActionListener(e -> {
            setAllSitesEnabled(true);
        });
        menu.add(activationItem);
        projectOnlyItems.add(activationItem);

        activationItem = new javax.swing.JMenuItem(config.translate("MenuProjectDectivateAll"));
        activationItem.addActionListener(e -> {
            setAllSitesEnabled(false);
        });
        menu.add(activationItem);
        projectOnlyItems.add(activationItem);

        activationItem = new javax.swing.JMenuItem(config.translate("MenuProjectActivate"));
        activationItem.addActionListener(e -> {
            setSelectedSitesEnabled(true);
        });
        menu.add(activationItem);
        projectOnlyItems.add(activationItem);

        activationItem = new javax.swing.JMenuItem(config.translate("MenuProjectDeactivate"));
        activationItem.addActionListener(e -> {
            setSelectedSitesEnabled(false);
        });
        menu.add(activationItem);
        projectOnlyItems.add(activationItem);

        activationItem = new javax.swing.JMenuItem(config.translate("MenuProjectSetActivate"));
        activationItem.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                project.openActivateCells();
            }
        });
        menu.add(activationItem);
        projectOnlyItems.add(activationItem);

        menu.addSeparator();
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectAddID"));
        // This item and the next only forward to the current panel's runQuery and openSiteEditor.
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                project.runQuery();
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuProjectAddNear"));
        tmpbtn.addActionListener(e -> {
            ProjectPanel project = getCurrentProject();
            if (project != null) {
                project.openSiteEditor();
            }
        });
        menu.add(tmpbtn);
        projectOnlyItems.add(tmpbtn);

        menubar.add(menu);

        menu = new javax.swing.JMenu(config.translate("MenuSpecial"));
        menu.setMnemonic('S');
        JMenuItem special;
        special = new javax.swing.JMenuItem(config.translate("MenuSpecialClear"));
        // The pattern cache is cleared only after a yes answer. The confirm dialog gets a null
        // parent rather than this frame.
        special.addActionListener(e -> {
            if (AppUtils.confirmYesNo(null, config.translate("MenuSpecialClearTooltip"), config.translate("Confirm"))) {
                PatternCache.getInstance().clear();
            }
        });
        menu.add(special);
        menu.addSeparator();

        // This feature-gated folder browser opens nothing when the chooser returns an empty
        // string.
        if (this.config.isValidFor("yemCustomARPAFVG")) {
            special = new javax.swing.JMenuItem(config.translate("MenuSpecialVodafone"));
            special.addActionListener(e -> {
                String dir = AppUtils.chooseOpenDirectory(config.translate("SelectFolder"), this);
                if (!dir.isEmpty()) {
                    addTab("VF_a24", new FolderBrowserPanel(config, dir), "VF a24");
                }
            });
            menu.add(special);
        }
        special = new javax.swing.JMenuItem(config.translate("MenuSpecialMax"));
        // Reads the maximum value of a chosen field file through ColumnConfig and shows it with
        // two decimals.
        special.addActionListener(e -> {
            String filePath = AppUtils.chooseOpenFile(config.translate("SelectFieldFile"),
                    this, config.translate("FieldFile"), "txt", "csv");
            if (!filePath.isEmpty()) {
                double max = ColumnConfig.readMaxValue(this, filePath);
                AppUtils.showMessage(this, config.translate("MaxValue")
                        + AppUtils.formatDecimal(max, 2), config.translate("Max"));
            }
        });
        menu.add(special);
        special = new javax.swing.JMenuItem(config.translate("MenuSpecialDiff"));
        special.addActionListener(e -> {
            DiffDialog.show(config);
        });
        menu.add(special);
        if (this.config.isValidFor("yemCustomARPAFVG")) {
            // Each item in this block shows the OperationTakesLong warning first and only then
            // creates and starts its job.
            menu.addSeparator();
            special = new javax.swing.JMenuItem(config.translate("MenuSpecialInutilizzati"));
            special.addActionListener(e -> {
                AppUtils.showMessage(this, config.translate("OperationTakesLong"),
                        config.translate("Warning"));
                GainDeltaReview gainDeltaReview = new GainDeltaReview(this, config);
                gainDeltaReview.start();
            });
            menu.add(special);
            special = new javax.swing.JMenuItem(config.translate("MenuSpecialIlleggibili"));
            special.addActionListener(e -> {
                AppUtils.showMessage(this, config.translate("OperationTakesLong"),
                        config.translate("Warning"));
                DirectoryListExporter fileListExport = new DirectoryListExporter(config, this);
                fileListExport.exportFileList();
            });
            menu.add(special);
            special = new javax.swing.JMenuItem(config.translate("MenuSpecialTiltE"));
            special.addActionListener(e -> {
                AppUtils.showMessage(this, config.translate("OperationTakesLong"),
                        config.translate("Warning"));
                PatternCheckReview patternReview = new PatternCheckReview(this, config);
                patternReview.start();
            });
            menu.add(special);
            special = new javax.swing.JMenuItem(config.translate("MenuSpecialGainE"));
            special.addActionListener(e -> {
                AppUtils.showMessage(this, config.translate("OperationTakesLong"),
                        config.translate("Warning"));
                AntennaDiagramExporter diagramExporter = new AntennaDiagramExporter(this, config);
                diagramExporter.start();
            });
            menu.add(special);
        }
        menubar.add(menu);

        menu = new javax.swing.JMenu(config.translate("MenuHelp"));
        menu.setMnemonic('H');
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuHelpManual"));
        tmpbtn.addActionListener(e -> {
            try {
                // The relative name is resolved against the process's working directory and opened
                // with the desktop's default application. Any failure, including a platform
                // without Desktop support, is shown with the exception text.
                Desktop.getDesktop().open(new File("yEM-Manuale.doc"));
            } catch (Exception ex) {
                AppUtils.showMessage(this, config.translate("ErrorOpeningManual") + ":\n" + ex.toString(),
                        config.translate("ERROR"));
            }
        });
        tmpbtn.setAccelerator(javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F1, 0));
        menu.add(tmpbtn);
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuHelpPanel"));
        tmpbtn.addActionListener(e -> {
            // Appends the shared about panel with tabbedPane.add, so unlike addTab it goes to the
            // end and is not selected.
            tabbedPane.add(AboutPanel.getInstance(), config.translate("MenuHelpAbout"));
        });
        menu.add(tmpbtn);
        tmpbtn = new javax.swing.JMenuItem(config.translate("MenuHelpAbout"));
        tmpbtn.addActionListener(e -> {
            AboutDialog.showAboutDialog(config);
        });
        menu.addSeparator();
        menu.add(tmpbtn);

        // push the help menu to the right edge
        menubar.add(Box.createHorizontalGlue());
        menubar.add(menu);

        setJMenuBar(menubar);

        // Created after the menus. AboutPanel.create runs before getInstance is used here or by
        // the help item.
        tabbedPane = new javax.swing.JTabbedPane();
        AboutPanel.create(config);
        // The about tab is shown at start only when displayAboutPanel is set.
        if (config.displayAboutPanel) {
            tabbedPane.add(AboutPanel.getInstance(), config.translate("About"));
        }
        // Every selection change, including those from addTab and from closing a tab, re-applies
        // the enabled states and the title.
        tabbedPane.addChangeListener(e -> {
            updateMenuState();
        });

        add(tabbedPane);

        // Gives Ctrl+F4 and the close item's label to AppUtils.bindKey on the tab pane, alongside
        // the Ctrl+W accelerator.
        AppUtils.bindKey(this, tabbedPane,
                javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.CTRL_DOWN_MASK),
                config.translate("MenuFileClose"));

        // Sets the initial enabled states and title, since no change event has fired yet. pack
        // then sizes the frame from preferredSize before it is centred.
        updateMenuState();
        pack();

        AppUtils.centerFrame(this);
        // When configured, maximizing is applied after packing and centring.
        if (this.config.startMaximized) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
        }
    }

    /**
     * Loads a project file into a new tab; an empty name means the chooser was cancelled and
     * nothing happens. Load errors show CannotOpenProject with the exception's toString, while
     * panel errors are reported inside createProject.
     */
    public final void openProject(String fileName) {
        if (!fileName.isEmpty()) {
            try {
                Project project = Project.load(config, fileName);
                createProject(project, fileName);
            } catch (Exception e) {
                AppUtils.showMessage(this,
                        config.translate("CannotOpenProject") + ":\n" + e.toString(),
                        config.translate("ERROR"));
            }
        }
    }

    /**
     * Merges a project file into the project of the selected tab. Without a project tab it shows
     * SelectProject and stops before any dialog opens.
     */
    public final void addProject() {
        ProjectPanel project = getCurrentProject();
        if (project == null) {
            AppUtils.showMessage(this,
                    config.translate("SelectProject"),
                    config.translate("ERROR"));
            return;
        }
        String fileName = FileDialogs.openProjectFileLocalized(this, Cli.instance, config);
        if (!fileName.isEmpty()) {
            try {
                Project loaded = Project.load(config, fileName);
                project.mergeProject(loaded);
            } catch (Exception e) {
                AppUtils.showMessage(this,
                        config.translate("CannotAddProject") + ":\n" + e.getMessage(),
                        config.translate("ERROR"));
            }
        }
    }

    /**
     * Creates the panel and its tab. On failure it shows ErrorOpeningPrj and returns null, so
     * callers get either the panel of a new tab or null.
     */
    private ProjectPanel createProject(Project project, String fileName) {
        try {
            ProjectPanel projectPanel = ProjectPanel.createPanel(config, this, project, fileName);
            addProjectTab(projectPanel);
            return projectPanel;
        } catch (Exception e) {
            AppUtils.showMessage(this,
                    config.translate("ErrorOpeningPrj") + ":\n" + e.getMessage(),
                    config.translate("ERROR"));
        }
        return null;
    }

    /**
     * Casts only when getSelectedTabType reports a project, which the ProjectPanel cast relies on;
     * every other tab type gives null.
     */
    private ProjectPanel getCurrentProject() {
        if (getSelectedTabType() == PanelType.Project) {
            return (ProjectPanel) tabbedPane.getSelectedComponent();
        }
        return null;
    }

    /**
     * The title comes from getProjectTitle, and addTab puts the tab first and selects it.
     */
    private void addProjectTab(ProjectPanel projectPanel) {
        addTab(getProjectTitle(projectPanel.fileName), projectPanel,
                config.translate("ProjectTooltip"));
    }

    /**
     * A null or empty file name, as for a new project, gives the translated generic title.
     * Otherwise it returns the full path when showFullPathNameInTab is set, else
     * AppUtils.getFileName of the path.
     */
    private String getProjectTitle(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return config.translate("Project");
        }
        if (this.config.showFullPathNameInTab) {
            return fileName;
        }
        return AppUtils.getFileName(fileName);
    }

    /**
     * Saves the selected project, with or without a file prompt, and renames the selected tab only
     * when the save reports success, since save as can change the file name.
     */
    private void saveCurrentProject(boolean saveAs) {
        ProjectPanel project = getCurrentProject();
        if (project == null) {
            return;
        }
        boolean saved = saveAs ? project.saveProjectAs() : project.saveProject();
        if (saved) {
            String title = getProjectTitle(project.fileName);
            tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), title);
        }
    }

    /**
     * Does the same as saveCurrentProject for a given panel, but also refreshes the window title.
     * The tab that gets renamed is the selected one.
     */
    public final void saveProjectTab(boolean saveAs, ProjectPanel project) {
        if (project == null) {
            return;
        }
        boolean saved = saveAs ? project.saveProjectAs() : project.saveProject();
        if (saved) {
            String title = getProjectTitle(project.fileName);
            tabbedPane.setTitleAt(tabbedPane.getSelectedIndex(), title);
            updateWindowTitle();
        }
    }

    /**
     * Canvas items are enabled for the eight panel types listed, and project-only items for
     * project tabs alone; None and UNKNOWN disable both lists. For example, on a Query tab the
     * close item stays enabled but save does not.
     */
    private void updateMenuState() {
        PanelType panelType = getSelectedTabType();
        boolean isProject = (panelType == PanelType.Project);
        boolean isCanvas = (panelType == PanelType.Project
                || panelType == PanelType.About
                || panelType == PanelType.Debug
                || panelType == PanelType.PreesistentiTable
                || panelType == PanelType.RespectVolume
                || panelType == PanelType.Canvas
                || panelType == PanelType.Query
                || panelType == PanelType.Alpha24);

        for (javax.swing.JMenuItem item : (List<javax.swing.JMenuItem>) canvasItems) {
            item.setEnabled(isCanvas);
        }

        for (javax.swing.JMenuItem item : (List<javax.swing.JMenuItem>) projectOnlyItems) {
            item.setEnabled(isProject);

        }
        updateWindowTitle();
    }

    /**
     * A project tab with a file name puts that full path after the fixed prefix. A new unsaved
     * project, any other tab or any exception falls back to baseTitle.
     */
    private void updateWindowTitle() {
        PanelType panelType = getSelectedTabType();
        boolean isProject = (panelType == PanelType.Project);
        if (isProject) {
            try {
                ProjectPanel project = (ProjectPanel) tabbedPane.getSelectedComponent();
                if (project.fileName != null && !project.fileName.isEmpty()) {
                    setTitle("yEM - " + project.fileName);
                    return;
                }
            } catch (Exception e) {
                // ignored !!
            }
        }
        setTitle(baseTitle);
    }

    /**
     * An empty pane gives None. A selected component that is not a BasePanel makes the cast throw,
     * which shows a critical error and gives UNKNOWN.
     */
    private PanelType getSelectedTabType() {
        try {
            BasePanel panel = (BasePanel) tabbedPane.getSelectedComponent();
            if (panel == null) {
                return PanelType.None;
            }
            return panel.getPanelType();

        } catch (Exception e) {
            AppUtils.showMessage(this, config.translate("WTF1"),
                    config.translate("CRITICALERROR"));
            return PanelType.UNKNOWN;
        }
    }

    /**
     * Items that updateMenuState enables only for project tabs; the constructor fills the list.
     */
    private java.util.List projectOnlyItems;
    /**
     * Items that updateMenuState enables for any of its listed panel types; the constructor adds
     * only the close item.
     */
    private java.util.List canvasItems;

    /**
     * Both helpers forward to the selected project panel and return when no project tab is
     * selected.
     */
    private void setAllSitesEnabled(boolean enabled) {
        ProjectPanel project = getCurrentProject();
        if (project == null) {
            return;
        }
        project.setAllEnabled(enabled);
    }

    private void setSelectedSitesEnabled(boolean enabled) {
        ProjectPanel project = getCurrentProject();
        if (project == null) {
            return;
        }
        project.setSelectedEnabled(enabled);
    }

    /**
     * Walks every tab and calls saveIfModified on each project panel. Each tab component is cast
     * to BasePanel, and the method returns true whatever the saves do.
     */
    boolean saveAllProjects() {
        int count = tabbedPane.getTabCount();
        for (int i = 0; i < count; i++) {
            BasePanel panel = (BasePanel) tabbedPane.getComponentAt(i);
            if (panel == null) {
                continue;
            }
            if (panel.getPanelType() == PanelType.Project) {
                ProjectPanel target = (ProjectPanel) panel;
                target.saveIfModified();
            }
        }
        return true;
    }

    /**
     * Inserts at index 0 with no icon and selects it, so the newest tab is leftmost and shown at
     * once.
     */
    private void addTab(String title, Component component, String tooltip) {
        tabbedPane.insertTab(title, null, component, tooltip, 0);
        tabbedPane.setSelectedIndex(0);
    }
}
