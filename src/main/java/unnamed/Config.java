package unnamed;

/**
 * The project file types the program saves: the setting default_project_filetype.
 */
public enum Config {
	YEM("yem", "YEM project", "yem"),
	CEM("cem", "CEM/View Project files", "prj"),
	XML("xml", "ArpaVeneto xml", "xml");

	private final String key;
	private final String label;
	private final String extension;

	Config(String key, String label, String extension) {
		this.key = key;
		this.label = label;
		this.extension = extension;
	}

	/** The token written to the settings file. */
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	/** The file extension, without the dot. */
	public String getExtension() {
		return extension;
	}

	/** The inverse of getKey (the constant name is also accepted); unknown or null gives YEM. */
	public static Config fromSetting(String key) {
		for (Config c : values()) {
			if (c.key.equalsIgnoreCase(key) || c.name().equalsIgnoreCase(key))
				return c;
		}
		return YEM;
	}

	/** The labels in declaration order. */
	public static String[] getAll() {
		Config[] all = values();
		String[] labels = new String[all.length];
		for (int i = 0; i < all.length; i++)
			labels[i] = all[i].label;
		return labels;
	}

	/** The inverse of getLabel; unknown gives YEM. */
	public static Config fromLabel(String label) {
		for (Config c : values()) {
			if (c.label.equals(label))
				return c;
		}
		return YEM;
	}
}
