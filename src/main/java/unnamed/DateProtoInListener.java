/*
 * Copies the incoming-protocol date field into the site's date_proto_in option and flags the
 * project modified when the stored value changes.
 */
package unnamed;

final class DateProtoInListener extends TextChangeListener
{
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    DateProtoInListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel=panel;
        this.projectPanel=projectPanel;
    }

    @Override
    public final void onTextChanged()
    {
        // Skipped while setSite fills the fields, so loading a site is not counted as an edit.
        if (!panel.listening)
            return;
        final String dateProtoIn = panel.dateProtoInField.getText();
        if (panel.site!= null && dateProtoIn != null && !dateProtoIn.isEmpty() && !panel.site.getOptions().getString("date_proto_in").equals(dateProtoIn)) {
            panel.site.getOptions().put("date_proto_in", dateProtoIn);
            projectPanel.modified =true;
        }
    }
}
