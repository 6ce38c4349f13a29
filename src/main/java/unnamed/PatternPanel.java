/*
 * Paints an antenna's radiation diagram for an AntennaDialog, reading the range, division and
 * label settings from the owner's controls on every repaint. It clears the area and draws
 * concentric rings with optional dB labels and two axes. Then it passes the horizontal pattern in
 * red and the vertical pattern in blue to AntennaDialog.drawPattern.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

final class PatternPanel extends JPanel {

    private AntennaDialog owner;

    /**
     * Constructor
     *
     * @param owner {@link AntennaDialog} that contains this panel
     */
    public PatternPanel(final AntennaDialog owner) {
        super();
        this.owner = owner;
    }

    /** Override for drawing purposes */
    @Override
    public final void paintComponent(final Graphics g) {
        super.paintComponent(g);

        // Get actual size
        final Dimension size = getSize();

        final double width = size.getWidth();
        final double height = size.getHeight();

        // The diagram diameter is the shorter side, so the outer ring fits inside the panel and
        // the drawing stays round.
        final double minSize = Math.min(width, height);

        // Get settings
        final double min = (Integer) owner.rangeMinSpinner.getValue();
        // The spinners use integer models, so their values are Integer; a max of 0 makes
        // drawPattern scale to the largest absolute gain.
        final double max = (Integer) owner.rangeMaxSpinner.getValue();

        // Clean image
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, (int) width, (int) height);

        // Draw divisions
        final int divisions = (Integer) owner.divisionsSpinner.getValue();
        g.setColor(Color.BLACK);
        // Ring i has diameter minSize*i/divisions: with 5 divisions and minSize 400, the rings are
        // 80, 160, 240, 320 and 400 pixels. With 0 divisions the loop doesn't run.
        for (double i = 1; i <= divisions; i++) {
            final int diameter = (int) (minSize * i / divisions);
            g.drawArc((int) (width - diameter) / 2, (int) (height - diameter) / 2, diameter, diameter, 0, 360);
            if (owner.showLabelsBox.isSelected()) {
                final FontMetrics fm = g.getFontMetrics();
                // The label is the range times the ring's distance in from the edge: with min 0,
                // max 40 and 5 divisions, it runs from 32.0 dB on the inner ring to 0.0 dB on the
                // outer ring.
                final String label = String.format("%1$,.1f", (max - min) * (1 - i / divisions)) + " dB";
                final int ascent = fm.getAscent();
                // Adding the ascent puts the text just inside the ring's top edge, starting at the
                // vertical axis.
                g.drawString(label, (int) width / 2, (int) (height - diameter) / 2 + ascent);
            }
        }

        // Draw directional lines
        g.drawLine((int) width / 2, 0, (int) width / 2, (int) height);
        g.drawLine(0, (int) height / 2, (int) width, (int) height / 2);

        // Draw patterns
        AntennaDialog.drawPattern(g, owner.antenna.getHorizontal(), Color.RED, minSize, width, height, min, max);
        AntennaDialog.drawPattern(g, owner.antenna.getVertical(), Color.BLUE, minSize, width, height, min, max);
    }

}
