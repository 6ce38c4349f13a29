/*
 * Runs a daemon thread that looks for showing JDialogs every 100 ms and hands each one to the
 * event thread. There the dialog is answered from the three answer fields and disposed, and option
 * pane messages are collected in messages for tests to check. Tests set the answer fields before a
 * dialog appears and call close to stop the polling.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs the code under test opens: option panes get optionAnswer (and inputAnswer when they
 * ask for text) and their message is recorded; file choosers get chooserAnswer, or are cancelled when it is null.
 */
final class DialogWatcher implements AutoCloseable {
    /**
     * Copy-on-write because the event thread appends to this list while the test thread reads or
     * clears it.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    volatile File chooserAnswer;
    volatile String inputAnswer;
    volatile Object optionAnswer = JOptionPane.OK_OPTION;
    private volatile boolean watching = true;
    private final Thread thread = new Thread(() -> {
        while (watching) {
            // The poller only looks at windows; the answering itself is queued onto the event
            // thread, where Swing components must be touched.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    SwingUtilities.invokeLater(() -> answer((JDialog) w));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    });

    DialogWatcher() {
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(JDialog dialog) {
        // The poller can queue the same dialog again before an earlier answer has disposed it, so
        // later calls for that dialog stop here.
        if (!dialog.isShowing())
            return;
        for (JFileChooser chooser : find(dialog, JFileChooser.class)) {
            if (chooserAnswer != null) {
                chooser.setSelectedFile(chooserAnswer);
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
            // Only the first chooser found is answered; approving or cancelling closes a chooser's
            // dialog, so the dispose below is not needed for it.
            return;
        }
        for (JOptionPane pane : find(dialog, JOptionPane.class)) {
            messages.add(String.valueOf(pane.getMessage()));
            if (pane.getWantsInput() && inputAnswer != null)
                pane.setInputValue(inputAnswer);
            pane.setValue(optionAnswer);
        }
        // Disposing ends the modal loop, so the blocked call in the code under test returns with
        // the value set above.
        dialog.dispose();
    }

    /**
     * Walks depth-first with the root first. A JMenu's items sit in its popup menu rather than
     * among its children, so that branch is walked separately.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        List<T> result = new java.util.ArrayList<>();
        if (type.isInstance(root))
            result.add(type.cast(root));
        if (root instanceof javax.swing.JMenu)
            result.addAll(find(((javax.swing.JMenu) root).getPopupMenu(), type));
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents())
                result.addAll(find(c, type));
        return result;
    }

    @Override
    public void close() throws InterruptedException {
        watching = false;
        // Waits at most about one polling pause for the loop to see the cleared flag.
        thread.join();
    }
}
