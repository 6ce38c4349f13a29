package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

final class DecimalCellRenderer extends DefaultTableCellRenderer {
    
    private final DecimalFormat format;

    /**
     * Renderer used to show integers
     */
    public static final DecimalCellRenderer integerRenderer = new DecimalCellRenderer(0);
    
    /**
     * Renderer used to show floating point values with one decimal
     */
    public static final DecimalCellRenderer oneDecimalRenderer = new DecimalCellRenderer(1);
    
    /**
     * Renderer used to show floating point values with two decimals
     */
    public static final DecimalCellRenderer twoDecimalRenderer = new DecimalCellRenderer(2);

    /**
     * Class constructor
     *
     * @param decimals number of digits shown after decimal point
     */
    private DecimalCellRenderer(int decimals) {
        // Builds a pattern with that many zeros after the point: 2 gives "0.00", and 0 gives "0".
        String pattern = decimals == 0 ? "0" : ("0." + new String(new char[decimals]).replace("\0", "0"));
        format = new DecimalFormat(pattern);
        format.setGroupingUsed(false);
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // The separator is always '.' whatever the locale, and grouping is off. So 1234.56 with
        // one decimal shows "1234.6".
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        setHorizontalAlignment(JLabel.CENTER);
    }
        
    @Override
    public final void setValue(Object value) {
        // Values DecimalFormat cannot format, such as strings, are shown unchanged.
        try {
            if (value != null) {
                value = format.format(value);
            }
        } catch (IllegalArgumentException e) {}
        super.setValue(value);
    }
}
