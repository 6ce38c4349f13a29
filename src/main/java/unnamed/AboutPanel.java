/*
 * Singleton panel that shows the translated about text at the top of a border layout. create must
 * run before getInstance, which otherwise returns null, and each create call replaces the previous
 * instance.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/// Panel with the application description.
public final class AboutPanel extends BasePanel {

	public static AboutPanel getInstance() {
		return instance;
	}

	private static AboutPanel instance;

	/// Create the singleton instance.
	public static void create(Settings settings) {
		instance = new AboutPanel(settings);
	}

	private AboutPanel(Settings settings) {
		super(settings);

		this.setLayout(new BorderLayout());
		this.add(new JLabel(settings.translate("AboutText")), BorderLayout.NORTH);
	}

	@Override
	public final PanelType getPanelType() {
		return PanelType.About;
	}
}
