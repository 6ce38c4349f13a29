/*
 * Disposes the license frame on a mouse press, without the application exit that closing the
 * window triggers.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CloseButtonListener extends MouseAdapter {

	private LicenseFrame frame;

	CloseButtonListener(LicenseFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		this.frame.dispose();
	}
}
