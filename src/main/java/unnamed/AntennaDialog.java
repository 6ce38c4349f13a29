package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Window showing an antenna's horizontal and vertical radiation patterns on a polar diagram, with
 * controls for the dB range and the number of rings.
 */
public final class AntennaDialog extends BasePanel {

    /**
     * Package-private so that PatternPanel can read these while painting.
     */
    final AntennaModel antenna;

    private final JPanel diagramPanel;

    final JSpinner rangeMinSpinner;

    final JSpinner rangeMaxSpinner;

    final JSpinner divisionsSpinner;

    final JCheckBox showLabelsBox;

    public static void show(final Settings settings, final AntennaModel antenna, final String path) {
        final JFrame frame = new JFrame(
                settings.translate("TitleAntenna") + ": " + antenna.getMetadata().get(ProjectKeys.nameKey));

        frame.add(new AntennaDialog(settings, frame, antenna, path));
        frame.pack();
        AppUtils.centerFrame(frame);
        SwingHelper.setFrameIcon(frame);
        frame.setVisible(true);
    }

    /**
     * Constructor
     *
     * @param settings common settings
     * @param frame    frame containing the dialog
     * @param antenna  antenna to draw
     * @param path     antenna file path
     */
    private AntennaDialog(final Settings settings, final JFrame frame, final AntennaModel antenna, final String path) {
        super(settings);

        this.antenna = antenna;

        setLayout(new BorderLayout());

        diagramPanel = new PatternPanel(this);

        // Integer models in 0..100; PatternPanel casts their values to Integer.
        rangeMinSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        rangeMaxSpinner = new JSpinner(new SpinnerNumberModel(40, 0, 100, 1));
        divisionsSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 100, 1));
        showLabelsBox = new JCheckBox("db Text", true);

        // Any change repaints the dialog, and PatternPanel reads the current values each time it
        // paints.
        final ChangeListener listener = event -> repaint();

        rangeMinSpinner.addChangeListener(listener);
        rangeMaxSpinner.addChangeListener(listener);
        divisionsSpinner.addChangeListener(listener);
        showLabelsBox.addChangeListener(listener);

        final JButton editTextButton = new JButton(settings.translate("Text"));
        editTextButton.addActionListener(event -> {
            // With no editor configured the button does nothing.
            if ((settings.textEditorPath != null)
                    && !settings.textEditorPath.isEmpty()) {
                // Launch
                final String[] args = new String[] { settings.textEditorPath, path };
                // The path is passed as a separate argument, so spaces in it do not split it. The
                // editor is not waited for.
                try {
                    Runtime.getRuntime().exec(args);
                }
                catch (final IOException ex) {
                    AppUtils.showMessage(frame, ex.toString(), settings.translate("ERROR"));
                    return;
                }
            }
        });

        final JPanel settingsPanel = new JPanel();

        settingsPanel.setLayout(new FlowLayout());
        settingsPanel.add(new JLabel(settings.translate("RangeMin") + ":"));
        settingsPanel.add(rangeMinSpinner);
        settingsPanel.add(new JLabel(settings.translate("RangeMax") + ":"));
        settingsPanel.add(rangeMaxSpinner);
        settingsPanel.add(new JLabel(settings.translate("Divisions") + ":"));
        settingsPanel.add(divisionsSpinner);
        settingsPanel.add(showLabelsBox);
        settingsPanel.add(editTextButton);

        add(diagramPanel, BorderLayout.CENTER);
        add(settingsPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(600, 500));
    }

    @Override
    public final PanelType getPanelType() {
        return PanelType.Canvas;
    }

    /**
     * Draw the radiation pattern in the graphics object specified. This shall be done inside the {@code paint} function
     * of the widget drawing on the pattern.
     *
     * @param g     graphics object to use for drawing
     * @param pattern radiation patter to draw
     * @param color color to use
     * @param size  diameter of the whole radiation pattern
     * @param width width of the drawing area; the pattern is centered horizontally
     * @param height height of the drawing area; the pattern is centered vertically
     * @param min   minimum dB value to draw
     * @param max   maximum dB value to draw. If not positive, the largest absolute value of the gains is used.
     */
    static void drawPattern(final Graphics g, final CircularPattern pattern, final Color color, final double size,
                            final double width, final double height, final double min, final double max) {
        final double sectorWidth = pattern.sectorWidth;
        final double[] values = pattern.gains;

        // Find maximum
        final double actualMax;
        // A non-positive max auto-scales to the largest absolute gain; gains {-3, -12, -25} give
        // 25.
        if (max <= 0) {
            double tempMax = Math.abs(values[0]);
            for (int i = 1; i < values.length; ++i) {
                if (Math.abs(values[i]) > tempMax) {
                    tempMax = Math.abs(values[i]);
                }
            }
            actualMax = tempMax;
        }
        else {
            actualMax = max;
        }

        g.setColor(color);

        for (int i = 0; i < values.length; ++i) {
            // Compute angles and coordinates
            final double length1 = size / 2 * attenuation(-values[i], min, actualMax);
            // Gains are negated into losses. The last sector joins back to the first value,
            // closing the outline.
            final double length2 = size / 2 * attenuation(-values[i != (values.length - 1) ? i + 1 : 0], min, actualMax);

            // Sector i spans i to i+1 sector widths in degrees. The 90° offset and the subtraction
            // from the centre put index 0 straight up, with indices increasing clockwise.
            final double angle1 = sectorWidth * i * Math.PI / 180 + Math.PI / 2;
            final double angle2 = sectorWidth * (i + 1) * Math.PI / 180 + Math.PI / 2;

            final double x1 = width / 2 - length1 * Math.cos(angle1);
            final double y1 = height / 2 - length1 * Math.sin(angle1);
            final double x2 = width / 2 - length2 * Math.cos(angle2);
            final double y2 = height / 2 - length2 * Math.sin(angle2);

            // Draw line
            g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        }
    }

    /**
     * Helper function, linear attenuation function between zero and one.
     *
     * @param loss  attenuation loss in dB
     * @param min   minimum loss in dB
     * @param max   maximum loss in dB
     * @return result of attenuation
     */
    private static double attenuation(final double loss, final double min, final double max) {
        // Loss at or below min gives full radius, and at or above max gives the centre. With min 0
        // and max 40, a loss of 10 gives 0.75.
        if (loss <= min) {
            return 1;
        }

        if (loss >= max) {
            return 0;
        }

        return 1 - (loss - min) / (max - min);
    }

}
