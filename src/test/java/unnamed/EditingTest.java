/*
 * Opens the sample project plus one bare site in a real window and drives site and cell editing
 * through its menus, popups, site table and site panel, mostly on the event thread. Each test
 * checks the in-memory project and then saves through File > Save and reloads the file, so every
 * edit must reach the written project. Actions that raise a modal prompt are run through start,
 * the prompt's message comes back from reply, and finish waits for the action to end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.ModelTest.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Site and cell editing (J13-J23) on a project tab as MainWindow opens it (ProjectPanel.createPanel),
 * each change checked by saving the project and reading the file back.
 */
class EditingTest {

    @TempDir
    Path tmp;

    MainWindow w;
    ProjectPanel p;
    Path file;

    @BeforeAll
    static void loadSettings() {
        // Shares the static Settings with ModelTest and creates it only if no earlier test class
        // has loaded it.
        if (settings == null)
            settings = Settings.create(false);
    }

    /** The sample project plus a bare site "2000", opened in a tab. */
    @BeforeEach
    void open() throws Exception {
        Project prj = sample();
        // With the sample this gives sites 1000, 1001 and 1002 with two cells each, plus the bare
        // 2000. Most expected lists below count on this order.
        prj.add(new Site("2000"));
        file = tmp.resolve("edit.yem");
        assertTrue(Project.export(settings, prj, file.toString(), false));
        w = window();
        edt(() -> w.openProject(file.toString()));
        p = currentProject(w);
    }

    @AfterEach
    void close() throws Exception {
        new ModelTest().closeWindows();
    }

    /** Saves through File > Save and reads the file back. */
    Project saved() throws Exception {
        // Setting the flag makes Save write even when nothing changed, and the flag being cleared
        // afterwards shows that the save ran.
        p.modified = true;
        click(w.getJMenuBar(), "MenuFileSave");
        assertFalse(p.modified);
        return Project.load(settings, file.toString());
    }

    static String names(Project prj) {
        // Names in project order, for example "[1000, 1001, 1002, 2000]".
        return Arrays.toString(Arrays.stream(prj.getItems()).map(Site::getName).toArray());
    }

    void select(int... rows) throws Exception {
        // Runs on the event thread as a user's selection would; later steps rely on the site panel
        // then showing the selected site.
        edt(() -> p.siteList.setSelectedIndices(rows));
    }

    JPopupMenu popup() throws Exception {
        return popupOf(p.siteList);
    }

    @Test
    void j13AddsASite() throws Exception {
        // The first prompt asks for the ID. Answering the existing 1000 brings a second prompt
        // saying the ID is present, and 3000 is then accepted and added last.
        CompletableFuture<Void> done = start(() -> item(popup(), "New").doClick());
        assertTrue(reply(pane("1000")).contains(settings.translate("DesiredID")));
        assertTrue(reply(pane("3000")).contains(settings.translate("IDAlreadyPresent")));
        finish(done);
        assertEquals("[1000, 1001, 1002, 2000, 3000]", names(saved()));
        // cancelling adds nothing
        done = start(() -> item(w.getJMenuBar(), "MenuProjectNewSite").doClick());
        // Here the prompt is dismissed without a value, so the count stays at five.
        reply(pane(null));
        finish(done);
        assertEquals(5, p.project.getItems().length);
    }

    @Test
    void j14RenamesASite() throws Exception {
        select(1);
        CompletableFuture<Void> done = start(() -> item(popup(), "Rename").doClick());
        // Renaming 1001 to the existing 1002 is refused with a message, which is acknowledged with
        // OK.
        reply(pane("1002"));
        assertTrue(reply(OK).contains(settings.translate("IDAlreadyPresent2")));
        finish(done);
        done = start(() -> item(popup(), "Rename").doClick());
        reply(pane("1500"));
        finish(done);
        assertEquals("1500", p.siteList.getModel().getElementAt(1));
        Project back = saved();
        assertEquals("[1000, 1500, 1002, 2000]", names(back));
        // Index 1 still carries its operator option, so a rename keeps the site's data.
        assertEquals("Operatore1", back.getItem(1).getOptions().get("operator"));
    }

    @Test
    void j15DeletesSites() throws Exception {
        // Deleting rows 0 and 2 of [1000, 1001, 1002, 2000] leaves [1001, 2000].
        select(0, 2);
        click(w.getJMenuBar(), "MenuProjectDeleteSite");
        assertEquals("[1001, 2000]", names(saved()));
        select(1);
        click(popup(), "Delete");
        assertEquals("[1001]", names(saved()));
    }

    @Test
    void j17ReordersSites() throws Exception {
        // Moves change only the in-memory list until the save at the end. Moving row 2 first gives
        // [1002, 1000, 1001, 2000].
        select(2);
        click(popup(), "MoveFirst");
        assertEquals("[1002, 1000, 1001, 2000]", names(p.project));
        select(1);
        click(popup(), "MoveDown");
        assertEquals("[1002, 1001, 1000, 2000]", names(p.project));
        select(1, 2);
        // Both selected rows shift up by one: [1002, 1001, 1000, 2000] becomes [1001, 1000, 1002,
        // 2000].
        click(popup(), "MoveUp");
        assertEquals("[1001, 1000, 1002, 2000]", names(p.project));
        // a block at the top or the bottom stays; a block moves down by one row
        select(0, 1);
        click(popup(), "MoveUp");
        select(2, 3);
        click(popup(), "MoveDown");
        assertEquals("[1001, 1000, 1002, 2000]", names(p.project));
        select(0, 1);
        click(popup(), "MoveDown");
        assertEquals("[1002, 1001, 1000, 2000]", names(p.project));
        select(0);
        click(popup(), "MoveLast");
        assertEquals("[1001, 1000, 2000, 1002]", names(p.project));
        // MoveDesc and MoveAsc reorder all four sites by name, though only row 0 is selected.
        click(popup(), "MoveDesc");
        assertEquals("[2000, 1002, 1001, 1000]", names(p.project));
        click(popup(), "MoveAsc");
        assertEquals("[1000, 1001, 1002, 2000]", names(p.project));
        p.project.getItem(3).setName("A");
        // As the expected list shows, "A" ranks above the numeric names in descending order.
        click(popup(), "MoveDesc");
        Project back = saved();
        assertEquals("[A, 1002, 1001, 1000]", names(back));
        // Index 1 now holds 1002, and the operator it had in the sample moved with it.
        assertEquals("Operatore2", back.getItem(1).getOptions().get("operator"));
        assertEquals("A", p.siteList.getModel().getElementAt(0));
    }

    static void type(Object field, String text) throws Exception {
        // setText alone is enough: the panel picks the change up without focus or Enter, as the
        // modified flag and the saved values show.
        edt(() -> ((JTextComponent) field).setText(text));
    }

    static Object field(SiteInfoPanel panel, String name) throws Exception {
        // Reflection reaches the panel's private text widgets by their field names.
        Field f = SiteInfoPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(panel);
    }

    @Test
    void j18EditsSiteFieldsAndPosition() throws Exception {
        select(3);
        SiteInfoPanel s = p.sitePanel;
        // Row 3 is the bare site 2000, so every option typed below starts unset.
        assertSame(p.project.getItem(3), s.site);
        String[][] edits = { { "operatorField", "operator" }, { "siteCodeField", "codice_sito" },
                { "addressField", "address" }, { "municipalityField", "municipality" }, { "provinceField", "province" },
                { "stateField", "stateText" }, { "realizedField", "realizzato" }, { "protoInField", "proto_in" },
                { "dateProtoInField", "date_proto_in" }, { "protoOutField", "proto_out" },
                { "dateProtoOutField", "date_proto_out" }, { "dateActivationField", "date_activation" },
                { "note1Area", "note" }, { "note2Area", "note2" } };
        for (String[] e : edits)
            type(field(s, e[0]), "v-" + e[1]);
        // With only x given and "-" as the quote, the stored position is still the zero point; it
        // is checked before y and a numeric quote are typed.
        type(field(s, "quoteField"), "-");
        type(field(s, "xField"), "2381000.5");
        assertEquals(new Point3d(), p.project.getItem(3).getPosition());
        type(field(s, "yField"), "5101000.5");
        type(field(s, "quoteField"), "95.5");
        assertTrue(p.modified);
        // clearing a field keeps the stored value
        type(field(s, "operatorField"), "");

        Site back = saved().getItem(3);
        for (String[] e : edits)
            assertEquals("v-" + e[1], back.getOptions().get(e[1]), e[1]);
        assertEquals(new Point3d(2381000.5, 5101000.5, 95.5), back.getPosition());

        // loading another site writes nothing back
        select(0);
        // Switching to site 1000 refills the fields from that site and does not copy the old text
        // into it.
        assertEquals("Operatore0", p.project.getItem(0).getOptions().get("operator"));
        assertEquals("Operatore0", ((JTextField) field(s, "operatorField")).getText());
    }

    @Test
    void j19AddsAndDeletesCells() throws Exception {
        select(0);
        click(w.getJMenuBar(), "MenuProjectNewCell");
        // Site 1000 starts with two cells: 0° at index 0 and 120° at index 1.
        assertEquals(3, p.project.getItem(0).getSectors().size());
        assertEquals(3, p.sitePanel.siteTable.getRowCount());
        // Direction sorted descending by the header: 120, 0, 0 (new); the second row shown is the 0° cell
        edt(() -> {
            sortDescending(p.sitePanel.siteTable, 10);
            p.sitePanel.siteTable.setRowSelectionInterval(1, 1);
        });
        // The saved result below shows that this removes the original 0° cell, leaving the 120°
        // cell followed by the new default one.
        click(w.getJMenuBar(), "MenuProjectDeleteCell");
        // two sites selected: neither menu item changes anything
        select(0, 1);
        // With two sites selected, New Cell adds nothing, so site 1001 keeps its two cells.
        click(w.getJMenuBar(), "MenuProjectNewCell");
        Project back = saved();
        assertEquals(2, back.getItem(0).getSectors().size());
        assertEquals(120.0, back.getItem(0).getSectors().get(0).azimuth);
        assertEquals(new AntennaCell().serialize("x"), back.getItem(0).getSectors().get(1).serialize("x"));
        assertEquals(2, back.getItem(1).getSectors().size());
        // the table popup does the same
        select(3);
        click(popupOf(p.sitePanel.siteTable), "New");
        click(popupOf(p.sitePanel.siteTable), "New");
        edt(() -> p.sitePanel.siteTable.setRowSelectionInterval(0, 0));
        // Bare site 2000 gets two new cells and then loses one, leaving one.
        click(popupOf(p.sitePanel.siteTable), "Delete");
        assertEquals(1, saved().getItem(3).getSectors().size());
    }

    @Test
    void j20EditsCellsInTheTable() throws Exception {
        select(1);
        javax.swing.JTable t = p.sitePanel.siteTable;
        // Cleared so that the assertion below shows the table edits set it.
        p.modified = false;
        edt(() -> {
            // Columns as the saved cell confirms: 2 frequency, 3 technology, 6 pattern brand, 9
            // height, 10 direction, 17 load, 20 y position, 21 active.
            t.setValueAt(2100.0, 0, 2);
            t.setValueAt("UMTS", 0, 3);
            t.setValueAt("B", 0, 6);
            t.setValueAt(30.0, 0, 9);
            t.setValueAt(45.0, 0, 10);
            t.setValueAt(1.5, 0, 16);
            t.setValueAt(0.4, 0, 17);
            t.setValueAt(7.0, 0, 20);
            t.setValueAt(true, 1, 21);
        });
        assertTrue(p.modified);
        assertEquals(2100.0, t.getValueAt(0, 2));
        // a wrong value type is refused with a message
        CompletableFuture<Void> done = start(() -> t.setValueAt("x", 0, 12));
        assertTrue(reply(OK).contains(settings.translate("ErrorCantModifyValue")));
        finish(done);

        // copy both rows, paste them into site 2000, sort site 1001
        edt(() -> t.setRowSelectionInterval(0, 1));
        click(popupOf(p.sitePanel.siteTable), "Copy");
        // One line per copied row, each with 22 tab-separated values (one per column); the -1
        // limit keeps empty values.
        assertEquals(2, AppUtils.getClipboardText().split("\n").length);
        assertEquals(22, AppUtils.getClipboardText().split("\n")[0].split("\t", -1).length);
        // Sort reorders site 1001's cells in the model: the edited 45° cell ends at index 1 and
        // the other cell at index 0.
        click(popupOf(p.sitePanel.siteTable), "Sort");
        select(3);
        // Pasting into the bare site 2000 adds both rows in the order they were copied, which was
        // before the sort.
        click(popupOf(p.sitePanel.siteTable), "Paste");

        Project back = saved();
        AntennaCell c = back.getItem(1).getSectors().get(1);
        assertEquals(2100.0, c.frequency);
        assertEquals("UMTS", c.technology);
        assertEquals("B", c.extras.get("pattern_brand"));
        assertEquals(30.0, c.position.getZ());
        assertEquals(45.0, c.azimuth);
        assertEquals(1.0, c.weight);
        assertEquals(0.4, c.load);
        assertEquals(7.0, c.position.getY());
        assertTrue(back.getItem(1).getSectors().get(0).active);
        assertEquals(1800.0, back.getItem(1).getSectors().get(0).frequency);
        Site pasted = back.getItem(3);
        assertEquals(2, pasted.getSectors().size());
        assertEquals(45.0, pasted.getSectors().get(0).azimuth);
        assertEquals("UMTS", pasted.getSectors().get(0).technology);
        assertEquals(c.power, pasted.getSectors().get(0).power);
        assertTrue(pasted.getSectors().get(1).active);

        // Direction sorted ascending by the header: Copy takes the row shown first, the 45° cell
        select(1);
        edt(() -> {
            // A single toggle sorts ascending, so view row 0 is the 45° cell although its model
            // index is now 1; Copy takes the row as shown.
            t.getRowSorter().toggleSortOrder(10);
            t.setRowSelectionInterval(0, 0);
        });
        click(popupOf(t), "Copy");
        // Value 10 is the direction column.
        assertEquals("45.0", AppUtils.getClipboardText().split("\t")[10]);
    }

    /** Sorts the table by the column as two clicks on its header do. */
    static void sortDescending(javax.swing.JTable t, int column) {
        // The first toggle sorts ascending and the second flips the order to descending.
        t.getRowSorter().toggleSortOrder(column);
        t.getRowSorter().toggleSortOrder(column);
    }

    /** Double-clicks the cell at the view row and column and picks the file in the chooser. */
    void doubleClickAndPick(javax.swing.JTable t, int row, int column, java.io.File pick) throws Exception {
        CompletableFuture<Void> done = start(() -> {
            // Presses the centre of the cell with a click count of 2. It runs through start
            // because it opens a modal file chooser, which reply then answers with pick.
            Rectangle r = t.getCellRect(row, column, false);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    r.x + r.width / 2, r.y + r.height / 2, 2, false));
        });
        reply(file(pick, null));
        finish(done);
    }

    @Test
    void j21AssignsAPatternFileToACell() throws Exception {
        // A small pattern file: header lines including a make line, then 360 one-degree gain
        // entries.
        StringBuilder msi = new StringBuilder("NAME K80010\nMAKE Kathrein\nGAIN 18.0 dBi\nHORIZONTAL 360\n");
        for (int g = 0; g < 360; g++)
            msi.append(g).append(" 1.0\n");
        Path outside = tmp.resolve("K80010.msi");
        Files.write(outside, msi.toString().getBytes(StandardCharsets.UTF_8));
        // a file of the shipped library (antennasFolder: ../antenne), as the chooser gives it
        Path library = Path.of(settings.antennasFolder, "Huawei", "A19451_04T.msi").toAbsolutePath().normalize();
        select(0);
        javax.swing.JTable t = p.sitePanel.siteTable;
        // Direction sorted descending: the 120° cell shows first, the 0° cell second
        edt(() -> sortDescending(t, 10));
        // View row 0 is model cell 1 (120°) and view row 1 is model cell 0 (0°). The library file
        // is normalised to an absolute path, as a chooser returns one.
        doubleClickAndPick(t, 0, 5, library.toFile());
        doubleClickAndPick(t, 1, 4, outside.toFile());
        Project back = saved();
        AntennaCell c = back.getItem(0).getSectors().get(1);
        // For a library file, the folder under antennasFolder becomes baseName and the file name
        // becomes variant; both are also stored lower-cased as pattern extras, the model without
        // its extension.
        assertEquals("Huawei", c.baseName);
        assertEquals("A19451_04T.msi", c.variant);
        assertEquals("huawei", c.extras.get("pattern_brand"));
        assertEquals("a19451_04t", c.extras.get("pattern_model"));
        // a file outside the library keeps its full path
        c = back.getItem(0).getSectors().get(0);
        assertEquals("", c.baseName);
        assertEquals(outside.toString(), c.variant);
        // Outside the library the brand can only come from the file's make line, stored
        // lower-cased.
        assertEquals("kathrein", c.extras.get("pattern_brand"));
        assertEquals(outside.toString(), c.resolveFile(settings, null));
    }

    @Test
    void j22ActivatesAndDeactivatesCellsAtEachScope() throws Exception {
        click(w.getJMenuBar(), "MenuProjectDectivateAll");
        // Only the three sample sites have cells, two each, giving six inactive cells.
        assertEquals(6, Arrays.stream(p.project.getItems()).mapToInt(Site::countInactive).sum());
        assertTrue(p.modified);
        select(1);
        p.modified = false;
        click(w.getJMenuBar(), "MenuProjectActivate");
        assertTrue(p.modified);
        select(0);
        click(popup(), "Activate");
        assertEquals(0, p.project.getItem(0).countInactive());
        select(0);
        click(popup(), "Deactivate");

        click(w.getJMenuBar(), "MenuProjectSetActivate");
        JFrame f = null;
        // Picks the showing frame that holds an ActivateCellsPanel; if several match, the last one
        // listed is used.
        for (Window x : Window.getWindows())
            if (x instanceof JFrame && x.isShowing() && !find(x, ActivateCellsPanel.class).isEmpty())
                f = (JFrame) x;
        assertNotNull(f, "no ActivateCells window");
        JFrame frame = f;
        edt(() -> {
            // Chooses the operator value that site 1002 holds in the sample, ticks the first check
            // box and presses OK, all on the event thread.
            find(frame, JComboBox.class).get(0).setSelectedItem("Operatore2");
            find(frame, JCheckBox.class).get(0).setSelected(true);
            for (AbstractButton b : find(frame, AbstractButton.class))
                if (b.getText().equals(settings.translate("OK")))
                    b.doClick();
        });
        assertFalse(frame.isDisplayable());

        // one cell through the Active column
        edt(() -> p.sitePanel.siteTable.setValueAt(true, 1, 21));

        Project back = saved();
        // Site 1000 has only its table-activated second cell on. Site 1001 was activated from the
        // menu, and 1002 through the window's operator choice.
        assertEquals("[false, true]", flags(back.getItem(0)));
        assertEquals("[true, true]", flags(back.getItem(1)));
        assertEquals("[true, true]", flags(back.getItem(2)));
        click(w.getJMenuBar(), "MenuProjectActivateAll");
        assertEquals(0, Arrays.stream(saved().getItems()).mapToInt(Site::countInactive).sum());
        // a new, empty project shows no site: the cells window does not open, sorting does nothing
        click(w.getJMenuBar(), "MenuFileNew");
        click(w.getJMenuBar(), "MenuProjectSetActivate");
        click(popupOf(currentProject(w).sitePanel.siteTable), "Sort");
    }

    static String flags(Site s) {
        return Arrays.toString(s.getSectors().stream().map(c -> c.active).toArray());
    }

    @Test
    void j23SetsAPowerAttenuationOnTheSelectedSites() throws Exception {
        select(0, 2);
        // The prompt asks for an attenuation, and 3.5 is applied to every cell of sites 1000 and
        // 1002.
        CompletableFuture<Void> done = start(() -> item(popup(), "BtnAttenuatePower").doClick());
        assertTrue(reply(pane("3.5")).contains(settings.translate("InsertAttenuationPower")));
        finish(done);
        assertTrue(p.modified);
        // a non-numeric answer changes nothing
        select(0, 1);
        done = start(() -> item(popup(), "BtnAttenuatePower").doClick());
        reply(pane("tre"));
        finish(done);
        Project back = saved();
        // Site 1001 keeps its sample offsets, 0 for cell 0 and 1.5 for cell 1; the other two sites
        // hold 3.5 on both cells.
        for (int i = 0; i < 3; i++)
            for (int c = 0; c < 2; c++)
                assertEquals(i == 1 ? 1.5 * c : 3.5, back.getItem(i).getSectors().get(c).gainOffset);
    }
}
