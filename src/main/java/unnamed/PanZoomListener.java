/*
 * Turns mouse motion over the viewer canvas into pan offsets and wheel steps into zoom changes on
 * the FieldViewPanel it was built with.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Drag pans the viewer by pointer movement; the wheel calls zoomIn on negative rotation and
 * zoomOut otherwise.
 */
final class PanZoomListener implements MouseMotionListener, MouseWheelListener {
    private FieldViewPanel viewer;
    /**
     * Last pointer position, updated on every move and drag, so each drag event adds only the
     * distance since the previous event.
     */
    private int lastX;
    private int lastY;

    PanZoomListener(FieldViewPanel viewer) {
        this.viewer = viewer;
    }

    // region PanZoomListener Overrides
    @Override
    public final void mouseDragged(MouseEvent e) {
        int xDiff = e.getX() - lastX;
        int yDiff = e.getY() - lastY;
        // Pan is written straight into the panel's package-visible fields, e.g. dragging right by
        // 10 px adds 10 to panX, and the repaint then shows the new offset.
        viewer.panX += xDiff;
        viewer.panY += yDiff;

        lastX = e.getX();
        lastY = e.getY();
        viewer.repaint();
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        if (e.getWheelRotation() < 0) {
            viewer.zoomIn(e.getX(), e.getY());
        } else {
            viewer.zoomOut(e.getX(), e.getY());
        }
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
    }
    // endregion
}
