/*
 * Copies the activation-date field into the site's date_activation option and marks the project
 * modified, but only while the panel is listening.
 */
package unnamed;

final class DateActivationListener extends TextChangeListener {
    private ProjectPanel projectPanel;
    private SiteInfoPanel panel;

    DateActivationListener(SiteInfoPanel panel, ProjectPanel projectPanel) {
        this.panel = panel;
        this.projectPanel = projectPanel;
    }

    @Override
    public final void onTextChanged() {
        if (!panel.listening)
            return;
        final String activationDate = panel.dateActivationField.getText();
        // Empty text never clears the option, and retyping the stored value leaves the modified
        // flag untouched.
        if (panel.site != null && activationDate != null && !activationDate.isEmpty() && !panel.site.getOptions().getString("date_activation").equals(activationDate)) {
            panel.site.getOptions().put("date_activation", activationDate);
            projectPanel.modified = true;
        }
    }
}
