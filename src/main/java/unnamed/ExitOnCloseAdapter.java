/*
 * Window listener that ends the process when the main window is closed, but only if every project
 * was saved.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseAdapter extends WindowAdapter
{
	private MainWindow owner;
	
	ExitOnCloseAdapter(final MainWindow owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void windowClosing(final WindowEvent e)
	{
		// If saveAllProjects returns false, the method returns without exiting and the application
		// keeps running.
		if (owner.saveAllProjects())
		{
			System.exit(0);
		}
	}
}
