/*
 * Console panel with a read-only, always vertically scrollable text area that grows through
 * append, and a close button that disposes the frame passed in.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * 
 * Panel used as output console.
 * 
 */
public final class DebugPanel extends BasePanel {
	
	private final JTextArea textArea;
	private final JFrame frame;
	
	public DebugPanel(final Settings context, JFrame mainFrame) {
		super(context);
		frame = mainFrame;
		textArea = new JTextArea();
		textArea.setEditable(false);
		setLayout(new BorderLayout());
		add(new JScrollPane(textArea,
	            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
	            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		JButton closeButton = new JButton(context.translate("MenuFileClose"));
		closeButton.addActionListener((e) -> {
			frame.dispose();
		});
		buttonPanel.add(closeButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Adds the text as given; no line break is added.
	 */
	public final void append(final String text) {
		textArea.append(text);
	}


	@Override
	public final PanelType getPanelType() {
		return PanelType.Debug;
	}

	
}
