package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse adapter for context menus show
 */
final class PopupMouseListener extends MouseAdapter {

    /** Owner object */
    private ContextMenuHost owner;

    /**
     * Constructor
     *
     * @param owner context owner
     */
    PopupMouseListener(final ContextMenuHost owner) {
        super();
        this.owner = owner;
    }

    /**
     * Implementation to show context menu
     *
     * @param e event information
     */
    @Override
    public final void mousePressed(final MouseEvent e) {
        // Shows the menu on any mouse press, with any button, at the pointer, not only on the
        // platform popup trigger.
        owner.presetMenu.show(e.getComponent(), e.getX(), e.getY());
    }

}
