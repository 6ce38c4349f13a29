package unnamed;

/**
 * Kind of calculation of a preset, in the order of the calculation dialog tabs.
 */
public enum CalcType
{
	NORMAL, MEASURE, VERTICAL;

	/** Text written into the presets file for each constant. */
	public static final String[] LABELS = { "NORMAL", "MEASURE", "VERTICAL" };

	/** Inverse of LABELS; NORMAL for an unknown text. */
	public static CalcType fromName(final String label)
	{
		for (int i = 0; i < LABELS.length; ++i) {
			if (LABELS[i].equals(label)) {
				return values()[i];
			}
		}
		return NORMAL;
	}
}
