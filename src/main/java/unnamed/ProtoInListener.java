/*
 * Mirrors the protoInField text into the site's proto_in option and sets projectPanel.modified
 * only when the option actually changes.
 */
package unnamed;

final class ProtoInListener extends TextChangeListener {
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    ProtoInListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel = panel;
        this.projectPanel = projectPanel;
    }

    @Override
    public final void onTextChanged() {
        if (!panel.listening)
            return;
        final String protoIn = panel.protoInField.getText();
        // Clearing the field keeps the old option, because empty text is ignored rather than
        // stored.
        if (panel.site != null && protoIn != null && !protoIn.isEmpty() && !panel.site.getOptions().getString("proto_in").equals(protoIn)) {
            panel.site.getOptions().put("proto_in", protoIn);
            projectPanel.modified = true;
        }
    }
}
