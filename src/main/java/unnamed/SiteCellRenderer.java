/*
 * Draws each entry of the project's site list with a colour set by how many of the site's sectors
 * have a gain offset, and a font style set by how many of them are inactive.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class SiteCellRenderer extends DefaultListCellRenderer {
    private ProjectPanel projectPanel;
    SiteCellRenderer(ProjectPanel projectPanel) {
        this.projectPanel = projectPanel;
    }
    @Override
    public final Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
        // The superclass first prepares this renderer with the list's selection colours, so the
        // foreground set below replaces them.
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Only indexes within the project's item array get styling; any exception while reading
        // the site leaves the superclass rendering unchanged.
        if (index >= 0 && index < projectPanel.project.getItems().length) {
        	try {
	        	Site site = projectPanel.project.getItem(index);
	        	{ // Color
	        		int offsetCount = site.countWithGainOffset();
	        		// Black when no sector has a gain offset, gray when some do, light gray when
	        		// all do.
	        		if (offsetCount == 0) {
	                	setForeground(Color.BLACK);
	            	}
	            	else if (offsetCount != site.getSectors().size()) {
	            		setForeground(Color.GRAY);
	            	}
	            	else {
	                	setForeground(Color.lightGray);
	            	}
	        	}
	        	{ // Stile
	        		// Same none, some or all split as the colour: each case passes a different
	        		// flag pair to deriveStyledFont.
	        		int inactiveCount = site.countInactive();
	        		if (inactiveCount == 0) {
	        			setFont(ProjectPanel.deriveStyledFont(getFont(), false, false));
	            	}
	            	else if (inactiveCount != site.getSectors().size()) {
	            		setFont(ProjectPanel.deriveStyledFont(getFont(), true, true));
	            	}
	            	else {
	            		setFont(ProjectPanel.deriveStyledFont(getFont(), false, true));
	            	}
	        	}
        	}
        	catch (Exception e) {
        	}
        }
        return component;
    }
}
