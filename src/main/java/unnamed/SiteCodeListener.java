/*
 * Writes siteCodeField's text into the site's codice_sito option while the panel is listening, and
 * marks the project modified on change.
 */
package unnamed;

final class SiteCodeListener extends TextChangeListener
{
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    SiteCodeListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel=panel;
        this.projectPanel=projectPanel;
    }

    @Override
    public final void onTextChanged()
    {
        if (!panel.listening)
            return;
        final String siteCode = panel.siteCodeField.getText();
        // A null site, empty text or an unchanged value leaves both the option and the modified
        // flag as they are.
        if (panel.site!= null && siteCode != null && !siteCode.isEmpty() && !panel.site.getOptions().getString("codice_sito").equals(siteCode)) {
            panel.site.getOptions().put("codice_sito", siteCode);
            projectPanel.modified =true;
        }
    }
}
