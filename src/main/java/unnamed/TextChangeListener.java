package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**Class emulating an event firing for more observable text controls than just the JTextField
 *
 */
abstract class TextChangeListener implements DocumentListener {

    /**
     * This method is called when there is a change in the text observed.
     */
    public abstract void onTextChanged();

    /**
     * A text change is being fired at the document
     * @param e text event
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        // All three document callbacks lead to onTextChanged. changedUpdate reports attribute
        // changes, so it can fire while the text stays the same.
        onTextChanged();
    }

    /**
     * Characters added to the document
     * @param e event
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        onTextChanged();
    }

    /**
     * Characters removed from the document
     * @param e the removal event
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        onTextChanged();
    }
}
