/*
 * Small dialog that records a site's outgoing protocol number and its date. The OK handler checks
 * the three fields and writes them to the shared store through CoverageGrid. If a ProjectPanel was
 * given and its open project holds that site, it also copies the values into the site's options
 * and marks the project as modified. The window closes only after a successful write, so the user
 * can fix the input and try again after an error.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class SetProtoOutPanel extends BasePanel
{
	private final JFrame frame;
	
	private final JTextField idField;
	private final JTextField protoField;
	private final JTextField dateField;
	private final ProjectPanel parent;
	
	/**
	 * Opens the dialog with no id and no parent, so the write goes only to the store and no
	 * in-memory project is touched.
	 */
	public static void openEmpty(final Settings context)
	{
		open(context, null, null);
	}
	
	/**
	 * Builds the frame around a new panel. pack then sizes the frame to the panel's preferred
	 * 350x100 before it is centred and shown.
	 */
	public static void open(final Settings context, final String id, final ProjectPanel parent)
	{
		final String title = context.translate("TitleSetProtoOut");
		final JFrame window = new JFrame(title);
		
		final SetProtoOutPanel panel = new SetProtoOutPanel(context, window, id, parent);
		window.add(panel);
		
		window.pack();
		AppUtils.centerFrame(window);
		SwingHelper.setFrameIcon(window);
		window.setVisible(true);
	}
	
	private SetProtoOutPanel(final Settings context, final JFrame frame, final String id, final ProjectPanel parent)
	{
		super(context);
		
		this.frame = frame;
		this.parent = parent;
		
		idField = new JTextField();
		// Preset text that shows the expected protocol layout; the user overwrites it.
		protoField = new JTextField("xxxxxP/12-yyy");
		// The date field starts with today's date as AppUtils.currentDate formats it.
		dateField = new JTextField(AppUtils.currentDate());
		
		setLayout(new BorderLayout());
		
		// pannello centrale
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(0, 2));
		
		mainPanel.add(new JLabel(" Id:"));
		mainPanel.add(idField);
		
		mainPanel.add(new JLabel(" Proto:"));
		mainPanel.add(protoField);
		
		mainPanel.add(new JLabel(" Data:"));
		mainPanel.add(dateField);
		
		// pannello bottoni
		
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		
		final JButton ok = new JButton(context.translate("OK"));
		// Checks run in a fixed order: id, protocol, date, then date format. The first one that
		// fails shows an error and returns, leaving the dialog open.
		ok.addActionListener(event ->
		{
			final String siteId = idField.getText();
			final String proto = protoField.getText();
			final String date = dateField.getText();
			
			if (siteId.isEmpty())
			{
				AppUtils.showMessage(this, context.translate("SpecifyIDSite"), context.translate("ERROR"));
				return;
			}
			
			if (proto.isEmpty())
			{
				AppUtils.showMessage(this, context.translate("SpecifyProto"), context.translate("ERROR"));
				return;
			}
			
			if (date.isEmpty())
			{
				AppUtils.showMessage(this, context.translate("SpecifyDate"), context.translate("ERROR"));
				return;
			}
			
			// check format gg/MM/yyyy
			
			try
			{
				// Any failed check, or a parseInt that throws, drops into the catch below. Only
				// the dd/MM/yyyy layout is tested, not whether that day and month exist.
				if (date.length() != 10) throw new Exception();
				if (date.charAt(2) != '/') throw new Exception();
				if (date.charAt(5) != '/') throw new Exception();
				
				Integer.parseInt(date.substring(0, 2));
				Integer.parseInt(date.substring(3, 5));
				Integer.parseInt(date.substring(6));
			}
			catch (final Exception ex)
			{
				AppUtils.showMessage(this, context.translate("SpecifyDateFmt"), context.translate("ERROR"));
				return;
			}
			
			try
			{
				// Writes to the store with the user's own credentials from Settings. Any exception
				// from here to the dispose is reported, and the frame stays open.
				CoverageGrid.setSiteProto(context.dsBtsWrite, context.personalUsername, context.personalPassword, siteId, proto, date);
				
				if (this.parent != null)
				{
					Site site;
					
					if (parent.project != null && (site = parent.project.findByName(siteId)) != null)
					{
						// The project is changed only when the protocol or the date differs. A
						// repeat save with the same values therefore leaves modified untouched.
						if (!site.getOptions().getString("proto_out").equals(proto) ||
							!site.getOptions().getString("date_proto_out").equals(date))
						{
							site.getOptions().put("proto_out", proto);
							site.getOptions().put("date_proto_out", date);
							
							// Flags unsaved changes on the owning panel and lays out its site view
							// again so the new values show.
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
			// With the id already filled in, focus moves straight to the protocol field.
			protoField.requestFocus();
		}
		
		// This fixed preferred size is what pack in open uses for the frame.
		setPreferredSize(new Dimension(350, 100));
	}
	
	@Override
	public final PanelType getPanelType()
	{
		return PanelType.SetProtoOut;
	}
}
