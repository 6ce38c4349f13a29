/*
 * Abstract Swing panel that keeps the shared Settings and makes every subclass report its
 * PanelType.
 */
package unnamed;

import javax.swing.JPanel;

public abstract class BasePanel extends JPanel
{
	protected final Settings context; // contesto per reperire le proprietà
	
	public BasePanel(final Settings context)
	{
		this.context = context;
	}
	
	public abstract PanelType getPanelType();
}
