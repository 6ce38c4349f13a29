/*
 * Copies the municipality field's text into the current site's options on each edit and flags the
 * project as modified.
 */
package unnamed;

final class MunicipalityFieldListener extends TextChangeListener{

    private SiteInfoPanel panel;
    private ProjectPanel projectPanel;

    /**
     * Class constructor.
     *
     * @param panel parent panel
     * @param projectPanel project panel to mark as modified
     */
    MunicipalityFieldListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel = panel;
        this.projectPanel = projectPanel;
    }

    @Override
    public final void onTextChanged() {
        // Edits made while the panel isn't listening are ignored.
        if (!panel.listening) {
            return;
        }
        String text = panel.municipalityField.getText();
        // Empty text and unchanged values are skipped, so clearing the field keeps the old name
        // and the flag is set only on a real change.
        if (panel.site != null && text != null && !text.isEmpty() && !panel.site.getOptions().getString("municipality").equals(text)) {
            panel.site.getOptions().put("municipality", text);
            projectPanel.modified = true;
        }
    }
}
