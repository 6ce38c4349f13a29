package unnamed;

final class SiteCodeListener extends TextChangeListener
{
    private ProjectPanel project;
    private SiteInfoPanel panel;

    SiteCodeListener(SiteInfoPanel panel, ProjectPanel project) {
        this.panel=panel;
        this.project=project;
    }

    @Override
    public final void onTextChanged()
    {
        if (!panel.listening)
            return;
        final String siteCode = panel.siteCodeField.getText();
        // Copies siteCodeField into the "codice_sito" option. Empty text is ignored, and an
        // unchanged value does not mark the project modified.
        if (panel.site!= null && siteCode != null && !siteCode.isEmpty() && !panel.site.getOptions().getString("codice_sito").equals(siteCode)) {
            panel.site.getOptions().put("codice_sito", siteCode);
            project.modified =true;
        }
    }
}
