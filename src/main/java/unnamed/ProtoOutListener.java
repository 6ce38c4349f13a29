/*
 * Stores protoOutField's text as the site's proto_out option and marks the project modified when
 * that option changes.
 */
package unnamed;

final class ProtoOutListener extends TextChangeListener
{
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    ProtoOutListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel=panel;
        this.projectPanel=projectPanel;
    }

    @Override
    public final void onTextChanged()
    {
        // listening is false while setSite loads the fields, so setText calls made there do not
        // write back.
        if (!panel.listening)
            return;
        final String protoOut = panel.protoOutField.getText();
        if (panel.site!= null && protoOut != null && !protoOut.isEmpty() && !panel.site.getOptions().getString("proto_out").equals(protoOut)) {
            panel.site.getOptions().put("proto_out", protoOut);
            projectPanel.modified =true;
        }
    }
}
