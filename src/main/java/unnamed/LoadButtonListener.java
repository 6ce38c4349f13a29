/*
 * On a mouse press, runs the static online license check; the handler doesn't use the stored
 * frame.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LoadButtonListener extends MouseAdapter {

	private LicenseFrame frame;

	LoadButtonListener(LicenseFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		LicenseFrame.checkLicenseOnline();
	}
}
