package unnamed;

/**
 * Opinion state (stato parere) of a site: the one-letter code written to
 * dbo.TBL_SITI.Stato_Parere and the label kept in the site option "state".
 */
public enum ParereState {
	F("Favorevole"), A("Archiviato"), L("Lavorazione"), C("Contrario");

	/** Labels in combo order. */
	public static final String[] ITEMS = { F.label, A.label, L.label, C.label };

	private final String label;

	ParereState(String label) {
		this.label = label;
	}

	/** The state whose label equals the argument, or null. */
	public static ParereState fromLabel(String label) {
		for (ParereState state : values())
			if (state.label.equals(label))
				return state;
		return null;
	}

	public String getCode() {
		return name();
	}

	public String label() {
		return label;
	}
}
