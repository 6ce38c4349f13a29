/*
 * Renames the site from idField's text and marks the project modified when the name differs.
 */
package unnamed;

final class SiteIdListener extends TextChangeListener
{
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    SiteIdListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel=panel;
        this.projectPanel=projectPanel;
    }

    @Override
    public final void onTextChanged()
    {
        if (!panel.listening)
            return;
        final String siteId = panel.idField.getText();
        // Unlike the option listeners, this one writes the site's name; idField is made
        // non-editable, so users cannot type here.
        if (panel.site!= null && siteId != null && !siteId.isEmpty() && !panel.site.getName().equals(siteId)) {
            panel.site.setName(siteId);
            projectPanel.modified =true;
        }
    }
}
