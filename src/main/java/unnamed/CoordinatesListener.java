/*
 * Forwards text changes from the x, y and quote fields to the panel's updateSiteCoordinates.
 */
package unnamed;

final class CoordinatesListener extends TextChangeListener
{
    private SiteInfoPanel panel;

    CoordinatesListener(SiteInfoPanel panel) {
        this.panel=panel;
    }

    @Override
    public final void onTextChanged()
    {
        panel.updateSiteCoordinates();
    }
}
