/*
 * Shows the translated about text in its own frame with one OK button that disposes that frame.
 * Callers go through showAboutDialog, which builds the frame, adds the panel, then packs, centers
 * and shows it. The private constructor takes the frame so that the button can close it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AboutDialog extends BasePanel {

	public static void showAboutDialog(Settings settings) {
		final JFrame frame = new JFrame(settings.translate("TitleAbout"));
		SwingHelper.setFrameIcon(frame);
		frame.add(new AboutDialog(settings, frame));
		// Packing has to come before centering so that the frame is centered at its final size.
		frame.pack();
		AppUtils.centerFrame(frame);
		frame.setVisible(true);
	}

	private final JFrame frame;

	private AboutDialog(Settings settings, JFrame frame) {
		super(settings);

		this.frame = frame;
		this.setLayout(new BorderLayout());
		this.add(new JLabel(settings.translate("AboutText")), BorderLayout.CENTER);

		final JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout());

		final JButton ok = new JButton(settings.translate("OK"));
		ok.addActionListener((ActionEvent e) -> {
			this.frame.dispose();
		});

		buttonPane.add(ok);
		this.add(buttonPane, BorderLayout.SOUTH);
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.AboutBox;
	}
}
