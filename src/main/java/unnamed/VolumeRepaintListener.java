/*
 * Document listener that repaints its VolumePanel on every insert, remove or attribute change.
 * Typing in the limit field therefore reparses the limit and redraws at once.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class VolumeRepaintListener implements DocumentListener
{
	private VolumePanel panel;
	
	VolumeRepaintListener(final VolumePanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void insertUpdate(final DocumentEvent e)
	{
		panel.repaint();
	}
	
	@Override
	public final void removeUpdate(final DocumentEvent e)
	{
		panel.repaint();
	}
	
	@Override
	public final void changedUpdate(final DocumentEvent e)
	{
		panel.repaint();
	}
}
