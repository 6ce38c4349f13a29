/*
 * Copies the realized field into the shown site's realizzato option and marks the project as
 * modified. Nothing is written while the view isn't listening, when no site is shown, or for empty
 * or unchanged text, so clearing the field keeps the previous value.
 */
package unnamed;

final class RealizedSyncListener extends TextChangeListener {

	private ProjectPanel projectPanel;
	private SiteInfoPanel view;

	RealizedSyncListener(SiteInfoPanel parent, ProjectPanel projectPanel) {
		super();
		this.view = parent;
		this.projectPanel = projectPanel;
	}

	@Override
	public final void onTextChanged() {
		if (!this.view.listening)
			return;

		final String newValue = this.view.realizedField.getText();

		if (this.view.site != null && newValue != null && !newValue.isEmpty()) {

			if (!this.view.site.getOptions().getString("realizzato").equals(newValue)) {
				this.view.site.getOptions().put("realizzato", newValue);
				this.projectPanel.modified = true;
			}}
	}
}
