package unnamed;

final class NoteSyncListener extends TextChangeListener {

	private ProjectPanel model;
	private SiteInfoPanel view;

	NoteSyncListener(SiteInfoPanel parent, ProjectPanel model) {
		super();
		this.view = parent;
		this.model = model;
	}

	@Override
	public final void onTextChanged() {
		// Nothing is written while the view's listening flag is off, so the project is not marked
		// modified.
		if (!this.view.listening)
			return;

		final String newValue = this.view.note1Area.getText();

		// Empty text is never stored, so clearing the area keeps the previous note.
		if (this.view.site != null && newValue != null && !newValue.isEmpty()) {

			if (!this.view.site.getOptions().getString("note").equals(newValue)) {
				this.view.site.getOptions().put("note", newValue);
				this.model.modified = true;
			}}
	}
}
