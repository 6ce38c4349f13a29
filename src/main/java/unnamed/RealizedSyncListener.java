package unnamed;

final class RealizedSyncListener extends TextChangeListener {

	private ProjectPanel model;
	private SiteInfoPanel view;

	RealizedSyncListener(SiteInfoPanel parent, ProjectPanel model) {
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

		final String newValue = this.view.realizedField.getText();

		// Empty text is never stored, so clearing the field keeps the previous value.
		if (this.view.site != null && newValue != null && !newValue.isEmpty()) {

			if (!this.view.site.getOptions().getString("realizzato").equals(newValue)) {
				this.view.site.getOptions().put("realizzato", newValue);
				this.model.modified = true;
			}}
	}
}
