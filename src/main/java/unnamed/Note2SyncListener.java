/*
 * Copies the second note area of a SiteInfoPanel into the shown site's note2 option and marks the
 * project as modified. Nothing is written while the view isn't listening, without a site, or for
 * empty or unchanged text, so an emptied area keeps the old note.
 */
package unnamed;

final class Note2SyncListener extends TextChangeListener {

	private ProjectPanel projectPanel;
	private SiteInfoPanel view;

	Note2SyncListener(SiteInfoPanel parent, ProjectPanel projectPanel) {
		super();
		this.view = parent;
		this.projectPanel = projectPanel;
	}

	@Override
	public final void onTextChanged() {
		if (!this.view.listening)
			return;

		final String newValue = this.view.note2Area.getText();

		if (this.view.site != null && newValue != null && !newValue.isEmpty()) {

			if (!this.view.site.getOptions().getString("note2").equals(newValue)) {
				this.view.site.getOptions().put("note2", newValue);
				this.projectPanel.modified = true;
			}}
	}
}
