/*
 * Table renderer that centers cells and shows numbers to eight decimals through
 * AppUtils.formatDecimal, with one shared instance.
 */
package unnamed;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

final class PreciseCellRenderer extends DefaultTableCellRenderer {

    /**
     * Shared high-accuracy renderer
     */
    public static final PreciseCellRenderer instance = new PreciseCellRenderer();

    /**
     * Class constructor
     */
    public PreciseCellRenderer() {
        super();
        // Centering is set once here and applies to every cell this renderer draws.
        setHorizontalAlignment(JLabel.CENTER);
    }

    @Override
    public final void setValue(Object value) {
        // If formatting throws IllegalArgumentException, the raw value is shown unchanged.
        try {
            if (value != null) {
                value = AppUtils.formatDecimal((double)value, 8);
            }
        } catch (IllegalArgumentException e) {}
        super.setValue(value);
    }
}
