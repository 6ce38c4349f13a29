package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helper methods specific to Java Swing UI
 */
public final class SwingHelper {

    /**
     * Fit rows to contents
     * @param table table to fit row heights for
     */
    public static void fitRowHeights(JTable table) {
        // Each row gets the tallest preferred height among its cells' renderer components.
        // Renderers are asked for the unselected, unfocused look, so selection styling does not
        // change the size.
        for (int row = 0; row < table.getRowCount(); row++) {
            int rowHeight = 0;
            Component component;
            int componentHeight;
            for (int column = 0; column < table.getColumnCount(); column++ ) {
                component = table.getCellRenderer(row, column).getTableCellRendererComponent(table, table.getValueAt(row, column),false, false, row, column);
                componentHeight = component.getPreferredSize().height;
                rowHeight = Math.max(componentHeight, rowHeight);
            }
            table.setRowHeight(row, rowHeight);
        }
    }

    /**
     * Fits the column at the given index to the width of its contents
     * @param table jtable to fit
     * @param columnIndex column to fit
     * @param margin extra width added on each side
     */
    public static void fitColumnWidth(JTable table, int columnIndex, int margin) {
        // The column model must be a DefaultTableColumnModel, otherwise this cast throws
        // ClassCastException.
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
        TableColumn col = colModel.getColumn(columnIndex);
        int width;

        // The header is measured too, so a column never gets narrower than its title. A column
        // without its own header renderer uses the table header's default one.
        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        Component comp = renderer.getTableCellRendererComponent(
                table,  col.getHeaderValue(),
                false, false, 0, 0);
        width = comp.getPreferredSize().width;

        for (int r=0; r < table.getRowCount(); r++) {
            renderer = table.getCellRenderer(r, columnIndex);
            comp = renderer.getTableCellRendererComponent(
                    table, table.getValueAt(r, columnIndex),
                    false, false, r, columnIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }

        // The margin goes on both sides: content 80 pixels wide with margin 5 gives 90.
        width += 2*margin;
        // Both the preferred and the current width are set, so the new width shows at once and is
        // also the one used when columns are laid out again.
        col.setPreferredWidth(width);
        col.setWidth(width);
    }

    /**
     * Default insets for a cell
     */
    private static final Insets cellInsets = new Insets(5, 0, 0, 0);

    /**
     * Organizes components into a two-column grid
     * @param components components to arrange
     * @return grid panel
     */
    public static JPanel gridPanel(Component[] components) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // One constraints object is reused for every component. GridBagLayout copies it on add, so
        // later changes do not affect cells already added.
        GridBagConstraints c = new GridBagConstraints();
        for (int i = 0; i < components.length; i++) {
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = i%2;
            c.gridy = i/2;
            c.insets = cellInsets;
            // Only the last two components get vertical weight, so extra height collects at the
            // bottom and earlier rows stay packed at the top. With 6 components, indices 4 and 5
            // (row 2) get 0.5.
            if (i < components.length - 2) { c.weighty = 0; }
            else { c.weighty = 0.5; }
            // The left column (even index) has weight 0.2 against 1 for the right, so the right
            // column takes most of the extra width.
            if (c.gridx == 0) { c.anchor = GridBagConstraints.NORTHWEST; c.weightx = 0.2; }
            else { c.anchor = GridBagConstraints.NORTHWEST; c.weightx = 1; }
            panel.add(components[i], c);
        }
        return panel;
    }

    /**
     * Lays out components vertically with components in pairs
     * @param components components to arrange, label and field alternating
     * @param leftWidth not used, the left column is always 185 pixels wide
     * @return panel holding the stacked pairs
     */
    public static JPanel pairedRowsPanel(Component[] components, int leftWidth) {
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());
        JPanel current = main;
        // Built from the last pair backwards: each pair goes into the NORTH of the pair built
        // before it, so the first pair shows on top and every pair keeps its preferred height.
        // With an odd count, component 0 has no partner and fills its row alone.
        for (int c = components.length - 1; c >= 0; c -= 2) {
            JPanel pair = new JPanel();
            pair.setLayout(new BorderLayout());
            if (c - 1 >= 0) {
		// The left component is fixed at 185 pixels wide. BorderLayout stretches a WEST component
		// to the row height, so the height of 0 does not matter.
		components[c-1].setPreferredSize(new Dimension(185, 0));
		components[c-1].setMinimumSize(new Dimension(185, 0));
                pair.add(components[c-1], BorderLayout.WEST);
            }
            pair.add(components[c], BorderLayout.CENTER);
            current.add(pair, BorderLayout.NORTH);
            current = pair;
        }
        return main;
    }

    /**
     * Lays out components vertically with no grouping layout
     * @param components components to arrange
     * @return panel holding the stacked components
     */
    public static JPanel stackedPanel(Component[] components) {
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());
        JPanel current = main;
        // Same nesting as pairedRowsPanel, one component per level, so components appear top to
        // bottom in array order.
        for (int c = components.length - 1; c >= 0; c--) {
            JPanel item = new JPanel();
            item.setLayout(new BorderLayout());
            item.add(components[c], BorderLayout.CENTER);
            current.add(item, BorderLayout.NORTH);
            current = item;
        }
        return main;
    }

    /**
     * Associate the app icon to the specified frame
     * @param frame frame to associate
     */
    public static void setFrameIcon(JFrame frame) {
        java.awt.Image image = MainWindow.getIcon();
        // Without an icon the frame keeps its default one.
        if (image == null) {
            return;
        }
	frame.setIconImage(image);
    }
}
