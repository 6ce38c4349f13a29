/*
 * Canvas for VolumePanel: each time Swing repaints it, it asks its owner to draw the
 * respect-volume diagram at the canvas's current size.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

final class DiagramPanel extends JPanel
{
	private VolumePanel panel;
	
	public DiagramPanel(final VolumePanel panel)
	{
		super();
		this.panel = panel;
	}
	
	@Override
	public final void paintComponent(final Graphics g)
	{
		// Lets the JPanel paint its own background before the diagram is drawn on top.
		super.paintComponent(g);
		
		Dimension size = getSize();
		double width = size.getWidth();
		double height = size.getHeight();
		
		// The size is cut to whole pixels, and the owner lays the drawing out inside that width
		// and height.
		panel.drawDiagram(g, (int) width, (int) height);
	}
}
