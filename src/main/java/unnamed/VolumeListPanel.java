/*
 * Browser window listing every sector of a project as "site/number", beside a VolumePanel. Picking
 * an entry looks the sector up again by parsing that text. The result goes into the VolumePanel's
 * cell field, and the panel repaints, so the diagram follows the selection. The key is passed
 * through unchanged to VolumePanel, which uses it to resolve the cell's pattern file.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class VolumeListPanel extends BasePanel
{
	private final VolumePanel volumePanel;
	private final DefaultListModel listModel;
	private final JList list;
	/**
	 * Used only by findCell to map a list entry back to its site.
	 */
	private Project project;
	
	@Override
	public final PanelType getPanelType()
	{
		return PanelType.RespectVolume;
	}
	
	/**
	 * Builds a frame with the list panel in the centre and a Close button below it. pack sizes the
	 * frame from the panel's 800x600 preference.
	 */
	public static void open(final Settings context, final Project project, final String key)
	{
		final String title = context.translate("RespectVolume");
		final JFrame window = new JFrame(title);
		window.setLayout(new BorderLayout());
		
		final VolumeListPanel panel = new VolumeListPanel(context, project, key);
		window.add(panel, BorderLayout.CENTER);
		
		final JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		
		final JButton closeButton = new JButton(context.translate("MenuFileClose"));
		closeButton.addActionListener(event -> { window.dispose(); });
		
		buttons.add(closeButton);
		window.add(buttons, BorderLayout.SOUTH);
		
		window.pack();
		AppUtils.centerFrame(window);
		window.setVisible(true);
	}
	
	private VolumeListPanel(final Settings context, final Project project, final String key)
	{
		super(context);
		this.project = project;
		
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The listener reads volumePanel only when the selection changes, which can happen only
		// after the constructor has assigned it.
		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public final void valueChanged(final ListSelectionEvent event)
			{
				// Skips the intermediate events of a drag, so the diagram is redrawn once, when
				// the selection settles.
				if (event.getValueIsAdjusting())
				{
					return;
				}
				
				final ListSelectionModel model = list.getSelectionModel();

				if (!model.isSelectionEmpty())
				{
					final int begin = model.getMinSelectionIndex();
					final int end = model.getMaxSelectionIndex();
					
					// With SINGLE_SELECTION the range holds at most one selected index, so
					// getSelectedValue returns that entry.
					for (int i = begin; i <= end; i++)
					{
						if (model.isSelectedIndex(i))
						{
							final String name = (String) list.getSelectedValue();
							
							volumePanel.cell = findCell(name);
							volumePanel.repaint();
						}
					}
				}
			}
		});
		
		for (final Site site : project.getItems())
		{
			List sectors = site.getSectors();
			
			// Numbers sectors from 1. For example, a site with three sectors gives entries
			// "name/1", "name/2" and "name/3".
			for (int i = 0; i < sectors.size();  i++)
			{
				// findCell parses this text back, so both must keep the same format.
				listModel.addElement(site.getName() + "/" + (i + 1));
			}
		}
		
		setLayout(new BorderLayout());
		// Starts with no cell, so the diagram is blank until an entry is picked.
		volumePanel = new VolumePanel(context, null, key);
		
		add(new JScrollPane(list), BorderLayout.WEST);
		add(volumePanel, BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(800, 600));
	}
	
	/**
	 * Splits the entry at "/", finds the site by name, and takes sector number minus one. Any
	 * failure, such as an unknown site, a non-numeric part or an index out of range, returns null.
	 * drawDiagram then paints only the white background.
	 */
	private AntennaCell findCell(final String name)
	{
		try
		{
			final String[] parts = name.split("/");
			
			Site site = project.findByName(parts[0]);
			return (AntennaCell) site.getSectors().get(Integer.parseInt(parts[1]) - 1);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
