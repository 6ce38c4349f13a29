package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Exits the application when the window is closed
final class WindowCloseListener extends WindowAdapter {
	WindowCloseListener(LicenseFrame parent) {
		super();
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		// Ends the whole JVM with status 0, not just this frame.
		System.exit(0);
	}
}
