/*
 * Forwards every insert, remove and attribute change on the watched document to
 * FieldViewPanel.refreshFileList, so the file list is rebuilt after each edit of the directory
 * text.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class DocumentRefreshListener implements DocumentListener {
    private FieldViewPanel viewer;

    DocumentRefreshListener(FieldViewPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        viewer.refreshFileList();
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        viewer.refreshFileList();
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {
        viewer.refreshFileList();
    }
}
