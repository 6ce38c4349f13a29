/*
 * A Swing panel that clears its background and then hands all drawing to the FieldViewPanel passed
 * at construction.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

final class PresetPanel extends JPanel {

    private FieldViewPanel painter;


    public PresetPanel(FieldViewPanel painter) {
        this.painter = painter;

    }


    @Override
    public final void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension d = getSize();
        final double width = d.getWidth();
        final double height = d.getHeight();

        // The size is truncated to int, and the grid is redrawn at the current size on every
        // repaint.
        painter.paintGrid(g, (int) width, (int) height);
    }
}
