package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.text.JTextComponent;

/**
 * Shared focus listener: a text component that gains the focus gets all its text selected.
 * Other components are left alone.
 */
final class SelectAllOnFocus extends FocusAdapter {

    static final SelectAllOnFocus INSTANCE = new SelectAllOnFocus();

    private SelectAllOnFocus() {
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextComponent)
            ((JTextComponent) e.getComponent()).selectAll();
    }
}
