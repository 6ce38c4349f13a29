/*
 * Tests the main window against a licence that is either left as loaded or filled in by
 * reflection, checking its menus, its project tabs, the save prompts on closing and the Help
 * entries. licensedSettings writes private LicenseChecker fields so that every name in MODULES
 * counts as licensed. Each test builds a MainWindow on the event dispatch thread, finds menu items
 * by their translated text with item, and clicks them with click, which waits for the action to
 * finish. tabs reads the window's private tabbedPane so the open projects can be inspected, and
 * closeWindows disposes every window after each test so no frame or dialog reaches the next one.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1, J6, J12, J70, J71: the main window built behind the licence check, its menus and tabs. */
class StartTest {

    /**
     * Module names that licensedSettings marks as licensed; the licence's names and dates arrays
     * are parallel, one expiry date per name.
     */
    static final String[] MODULES = {"yem", "yemDatasourcesCartography", "yemCalculate", "yemCalculateMeas",
        "yemCalculateHor", "yemCalculateHorDtm", "yemCalculateHorDtmResample", "yemCalculateHorCritSections",
        "yemCalculateVert", "yemShowFields", "yemShowFieldsConvertVertToSHP", "yemShowFieldsConvertHorToSHP",
        "yemShowRespectVolume", "yemShowAntennaPattern", "yemCustomARPAFVG"};

    /**
     * JUnit supplies a new empty folder for each test; savedProject writes its project files here.
     */
    @TempDir
    Path dir;

    /** Test code only: marks the loaded licence as holding every module, valid for a year. */
    static Settings licensedSettings() throws Exception {
        Settings settings = Settings.create(false);
        LicenseChecker license = settings.license;
        set(license, "licensed", true);
        set(license, "names", MODULES.clone());
        DateTime[] dates = new DateTime[MODULES.length];
        // Every module gets the same expiry, one year after now, so each stays valid for the whole
        // run.
        java.util.Arrays.fill(dates, DateTime.now().plusYears(1));
        set(license, "dates", dates);
        set(license, "loadTime", DateTime.now());
        return settings;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at fields declared on the runtime class itself, so a field
        // inherited from a superclass would throw NoSuchFieldException here.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    MainWindow window;

    @AfterEach
    void closeWindows() throws Exception {
        // Disposal runs on the event dispatch thread and the test waits for it, so the next test
        // starts with no windows left over.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Returns the first item, over all menus in bar order, whose text equals the translation of
     * key, or null when none does; the unlicensed test relies on that null. Null menus (the glue
     * entry) and null items (separators) are skipped.
     */
    static JMenuItem item(MainWindow w, Settings s, String key) {
        JMenuBar bar = w.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            if (menu == null) continue;
            for (int j = 0; j < menu.getItemCount(); j++) {
                JMenuItem it = menu.getItem(j);
                if (it != null && it.getText().equals(s.translate(key))) return it;
            }
        }
        return null;
    }

    static void click(JMenuItem item) throws Exception {
        // doClick runs the item's action listeners on the event thread, and invokeAndWait returns
        // only once they have finished, so assertions can follow at once.
        SwingUtilities.invokeAndWait(item::doClick);
    }

    static JTabbedPane tabs(MainWindow w) throws Exception {
        Field f = MainWindow.class.getDeclaredField("tabbedPane");
        f.setAccessible(true);
        return (JTabbedPane) f.get(w);
    }

    Path savedProject(Settings settings, String name) {
        // A project with one site S1, exported into the temp folder; the assertion requires export
        // to report success.
        Site site = new Site("S1");
        site.setPosition(new Point3d(2383500, 5103400, 120));
        Project project = new Project(new Site[]{site});
        Path file = dir.resolve(name);
        assertTrue(Project.export(settings, project, file.toString(), false));
        return file;
    }

    @Test
    void j1_mainWindowShowsEveryMenuTranslatedAndOpensAProjectInATab() throws Exception {
        Settings settings = licensedSettings();
        // Assigned to the field because a lambda cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> window = new MainWindow(settings));
        JMenuBar bar = window.getJMenuBar();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            if (menu == null) continue;
            labels.add(menu.getText());
            for (int j = 0; j < menu.getItemCount(); j++)
                if (menu.getItem(j) != null) labels.add(menu.getItem(j).getText());
        }
        // getMenu returns null for the glue entry, so subtracting one leaves the six real menus.
        assertEquals(6, bar.getMenuCount() - 1, "File, QGIS, Database, Project, Special, glue, Help");
        // A label that begins with "*" is a key that found no translation.
        for (String label : labels) assertFalse(label.startsWith("*"), "untranslated " + label);
        assertNotNull(item(window, settings, "MenuQGISCreateCurrent"));
        assertNotNull(item(window, settings, "MenuSpecialTiltE"));

        Path file = savedProject(settings, "one.yem");
        // Opening a project adds a tab and selects it, so the selected component is the new
        // ProjectPanel.
        SwingUtilities.invokeAndWait(() -> window.openProject(file.toString()));
        JTabbedPane tabs = tabs(window);
        ProjectPanel panel = (ProjectPanel) tabs.getSelectedComponent();
        assertEquals("S1", panel.project.getItem(0).getName());
        assertTrue(tabs.getTitleAt(tabs.getSelectedIndex()).contains("one"));
    }

    @Test
    void unlicensedModulesHideTheirMenuItems() throws Exception {
        // The licence as loaded, with no reflection: the two module-bound items must be absent and
        // Project Total present but disabled.
        Settings settings = Settings.create(false);
        SwingUtilities.invokeAndWait(() -> window = new MainWindow(settings));
        assertNull(item(window, settings, "MenuQGISCreateCurrent"));
        assertNull(item(window, settings, "MenuSpecialTiltE"));
        assertFalse(item(window, settings, "MenuProjectTotal").isEnabled());
    }

    @Test
    void j6_j12_closingAsksToSaveEachModifiedProjectAndCloseTabRemovesIt() throws Exception {
        Settings settings = licensedSettings();
        SwingUtilities.invokeAndWait(() -> window = new MainWindow(settings));
        click(item(window, settings, "MenuFileNew"));
        click(item(window, settings, "MenuFileNew"));
        JTabbedPane tabs = tabs(window);
        assertEquals(2, tabs.getTabCount());
        // The flag is set directly so saveAllProjects treats both projects as modified and asks
        // about each one.
        for (int i = 0; i < 2; i++) ((ProjectPanel) tabs.getComponentAt(i)).modified = true;

        // One-element array so the lambda can hand back the result.
        boolean[] result = new boolean[1];
        try (DialogWatcher dialogs = new DialogWatcher()) {
            // The watcher answers No to each option dialog and records its message:
            // saveAllProjects still returns true, having asked once for each of the two tabs.
            dialogs.optionAnswer = JOptionPane.NO_OPTION;
            SwingUtilities.invokeAndWait(() -> result[0] = window.saveAllProjects());
            assertTrue(result[0]);
            assertEquals(List.of(settings.translate("ProjectModified"), settings.translate("ProjectModified")),
                    dialogs.messages);

            // Closing the selected modified tab asks once more (third message) and then removes
            // it, leaving one tab.
            click(item(window, settings, "MenuFileClose"));
            assertEquals(3, dialogs.messages.size());
            assertEquals(1, tabs.getTabCount());
        }
    }

    @Test
    void j70_j71_manualErrorAboutPanelAndDialog() throws Exception {
        Settings settings = licensedSettings();
        SwingUtilities.invokeAndWait(() -> window = new MainWindow(settings));
        JTabbedPane tabs = tabs(window);
        int before = tabs.getTabCount();
        click(item(window, settings, "MenuHelpPanel"));
        assertEquals(before + 1, tabs.getTabCount());
        assertTrue(tabs.getComponentAt(tabs.getTabCount() - 1) instanceof AboutPanel);

        // About opens a separate frame, found among all showing windows by its translated title.
        click(item(window, settings, "MenuHelpAbout"));
        boolean aboutShown = false;
        for (Window w : Window.getWindows())
            if (w instanceof Frame && w.isShowing() && settings.translate("TitleAbout").equals(((Frame) w).getTitle()))
                aboutShown = true;
        assertTrue(aboutShown);

        // Precondition: the manual file is absent from the working folder, so opening it fails and
        // a single error message is recorded.
        assertFalse(new File("yEM-Manuale.doc").exists());
        try (DialogWatcher dialogs = new DialogWatcher()) {
            click(item(window, settings, "MenuHelpManual"));
            assertEquals(1, dialogs.messages.size());
            assertTrue(dialogs.messages.get(0).contains(settings.translate("ErrorOpeningManual")));
        }
    }
}
