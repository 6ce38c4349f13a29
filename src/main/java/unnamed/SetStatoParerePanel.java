/*
 * Dialog that sets a site's opinion state, chosen from the ParereState labels. OK writes the state
 * to the store through CoverageGrid. If the owning ProjectPanel's project contains the site, it
 * also stores the label in the site's "state" option and flags the project as modified. An error
 * leaves the window open so the user can retry; Cancel just disposes it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class SetStatoParerePanel extends BasePanel
{
	private final JFrame frame;
	private final JTextField idField;
	private final JComboBox stateCombo;
	private final ProjectPanel parent;
	
	/**
	 * Creates the frame and panel. Callers pass the owning ProjectPanel so the in-memory site can
	 * be kept in step with the store.
	 */
	public static void open(final Settings context, final String id, final ProjectPanel parent)
	{
		final String title = context.translate("TitleSetParereState");
		final JFrame window = new JFrame(title);
		
		final SetStatoParerePanel panel = new SetStatoParerePanel(context, window, id, parent);
		window.add(panel);
		
		window.pack();
		AppUtils.centerFrame(window);
		SwingHelper.setFrameIcon(window);
		window.setVisible(true);
	}
	
	private SetStatoParerePanel(final Settings context, final JFrame frame, final String id, final ProjectPanel parent)
	{
		super(context);
		
		this.frame = frame;
		this.parent = parent;
		
		idField = new JTextField();
		// The combo holds the ParereState labels, and the OK handler maps the chosen label back
		// with fromLabel.
		stateCombo = new JComboBox(ParereState.ITEMS);
		
		setLayout(new BorderLayout());
		
		// pannello centrale
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(0, 2));
		
		mainPanel.add(new JLabel(context.translate("HeaderId") + ":"));
		mainPanel.add(idField);
		
		mainPanel.add(new JLabel(context.translate("HeaderState") + ":"));
		mainPanel.add(stateCombo);
		
		// pannello bottoni
		
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		
		final JButton ok = new JButton(context.translate("OK"));
		ok.addActionListener(event ->
		{
			final String siteId = idField.getText();
			// The label is mapped to a ParereState before the id is validated, so the mapping runs
			// even when the id is empty.
			final ParereState state = ParereState.fromLabel((String) stateCombo.getSelectedItem());
			
			// The id is the only field checked, because the combo always offers a state.
			if (siteId.isEmpty())
			{
				AppUtils.showMessage(this, context.translate("SpecifyIDSite"), context.translate("ERROR"));
				return;
			}
			
			try
			{
				// Stores the state with the user's credentials. An exception skips the project
				// update and the dispose, and its message is shown.
				CoverageGrid.setSiteState(context.dsBtsWrite, context.personalUsername, context.personalPassword, siteId, state);
				
				if (this.parent != null)
				{
					Site site;
					
					if (parent.project != null && (site = parent.project.findByName(siteId)) != null)
					{
						// The option is written, and the project flagged as modified, only when
						// the stored label differs from the chosen one.
						if (!site.getOptions().getString("state").equals(state.label()))
						{
							site.getOptions().put("state", state.label());
							
							parent.modified = true;
							parent.sitePanel.revalidate();
						}
					}
				}
				
				// chiudiamo la finestra
				if (this.frame != null)
				{
					this.frame.dispose();
				}
			}
			catch (final Exception ex)
			{
				AppUtils.showMessage(this, ex.getMessage(), context.translate("ERROR"));
			}
		});
		
		final JButton cancel = new JButton(context.translate("CANCEL"));
		cancel.addActionListener(event ->
		{
			if (this.frame != null)
			{
				this.frame.dispose();
			}
		});
		
		buttonPanel.add(ok);
		buttonPanel.add(cancel);
		
		add(mainPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// rifinitura
		
		if (id != null && !id.isEmpty())
		{
			idField.setText(id);
			// When the id is preset, focus goes to the state combo, since that is the only value
			// left to choose.
			stateCombo.requestFocus();
		}
		
		setPreferredSize(new Dimension(350, 100));
	}
	
	@Override
	public final PanelType getPanelType()
	{
		return PanelType.SetStatoParere;
	}
}
