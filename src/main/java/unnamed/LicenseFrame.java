/*
 * Window where a user enters a username and password to get a license hash. Generate hashes those
 * fields through LicenseChecker and copies the result to the clipboard. Load runs
 * checkLicenseOnline, which downloads a page and saves its text, and Close disposes the frame.
 * Closing the window from its title bar exits the whole application through WindowCloseListener.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class LicenseFrame extends JFrame {

	private final JTextField usernameField;
	private final JPasswordField passwordField;

	public LicenseFrame(Settings settings) {
		super(settings.translate("LicenseTitle"));

		this.addWindowListener(new WindowCloseListener(this));
		SwingHelper.setFrameIcon(this);
		this.setLayout(new BorderLayout());

		this.usernameField = new JTextField();
		this.passwordField = new JPasswordField();

		final JPanel centralPanel = SwingHelper.gridPanel(new Component[]{
			new JLabel(" " + settings.translate("Username") + ":"),
			this.usernameField,

			new JLabel(" " + settings.translate("Password") + ":"),
			this.passwordField,
		});

		this.add(centralPanel, BorderLayout.CENTER);

		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		final JButton cancelButton = new JButton(settings.translate("Close"));
		cancelButton.addMouseListener(new CloseButtonListener(this));

		final JButton loadButton = new JButton(settings.translate("Load"));
		loadButton.addMouseListener(new LoadButtonListener(this));
		loadButton.setEnabled(false);

		final JButton generateButton = new JButton(settings.translate("Generate"));
		generateButton.addMouseListener(new GenerateButtonListener(this, settings));

		panel.add(cancelButton, BorderLayout.EAST);
		panel.add(loadButton, BorderLayout.WEST);
		panel.add(generateButton, BorderLayout.CENTER);

		this.add(new JLabel(settings.translate("LicenseMessage")), BorderLayout.NORTH);
		this.add(panel, BorderLayout.SOUTH);

		// The preferred size is set before pack, so packing produces 500 by 300 instead of the
		// content's natural size.
		this.setPreferredSize(new Dimension(500, 300));

		this.pack();
		AppUtils.centerFrame(this);
	}

	/**
	 * Passes the username and password to LicenseChecker.hashLicense and copies the result to the
	 * clipboard. The password characters become a String for that call.
	 */
	void copyLicenseToClipboard(Settings settings) {
		final String nodeLock = LicenseChecker.hashLicense(
				this.usernameField.getText(),
				new String(this.passwordField.getPassword()));

		AppUtils.copyToClipboard(nodeLock);
		AppUtils.showMessage(settings.translate("LicenseCopiedIntoClipboardText"), settings.translate("LicenseTitle"));
	}

	/**
	 * Reads the whole response of a GET to a fixed URL line by line, joins the lines without
	 * separators, and saves the text under a fixed file name. Any exception, including a
	 * connection failure, shows an untranslated invalid-license message instead of propagating.
	 */
	static void checkLicenseOnline() {
		try {
			final StringBuilder sb = new StringBuilder();
			final URL url = new URL("http://www.google.it/");
			final HttpURLConnection connection = (HttpURLConnection)url.openConnection();

			connection.setRequestMethod("GET");

			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String inputLine;

			while ((inputLine = reader.readLine()) != null) {
				sb.append(inputLine);
			}

			reader.close();

			AppUtils.saveText("yEM.lycis", sb.toString());

		} catch (final Exception e) {
			AppUtils.showMessage("Invalid license", "Error");
		}
	}
}
