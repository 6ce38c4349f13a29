/*
 * Writes the outgoing-protocol date field to the site's date_proto_out option and sets the
 * project's modified flag on a real change.
 */
package unnamed;

final class DateProtoOutListener extends TextChangeListener {
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    DateProtoOutListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel = panel;
        this.projectPanel = projectPanel;
    }

    @Override
    public final void onTextChanged() {
        if (!panel.listening)
            return;
        final String dateProtoOut = panel.dateProtoOutField.getText();
        // A null site or empty text does nothing, and an equal stored value also leaves the flag
        // alone.
        if (panel.site != null && dateProtoOut != null && !dateProtoOut.isEmpty() && !panel.site.getOptions().getString("date_proto_out").equals(dateProtoOut)) {
            panel.site.getOptions().put("date_proto_out", dateProtoOut);
            projectPanel.modified = true;
        }
    }
}
