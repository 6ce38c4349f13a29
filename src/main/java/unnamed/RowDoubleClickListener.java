/*
 * Turns a double-click on the site table into a call to SiteInfoPanel.onCellDoubleClick with the
 * clicked cell's view row and column.
 */
package unnamed;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

final class RowDoubleClickListener extends MouseAdapter
{
    private SiteInfoPanel panel;

    RowDoubleClickListener(SiteInfoPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
        JTable target = (JTable)e.getSource();
        Point point = e.getPoint();
        // The count is read on press, so the second press of a double-click triggers the call.
        if (e.getClickCount() == 2)
        {
            int row = target.rowAtPoint(point);
            int column = target.columnAtPoint(point);
            panel.onCellDoubleClick(row, column);
        }
    }
}
