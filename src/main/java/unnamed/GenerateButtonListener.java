/*
 * On a mouse press, asks the license frame to hash the typed credentials and copy the result. The
 * settings supply the translated message texts.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class GenerateButtonListener extends MouseAdapter {

	private Settings license;
	private LicenseFrame frame;

	GenerateButtonListener(LicenseFrame frame, Settings license) {
		super();
		this.frame = frame;
		this.license = license;
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		this.frame.copyLicenseToClipboard(this.license);
	}
}
