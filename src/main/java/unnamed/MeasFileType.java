package unnamed;

/**
 * How the date of the measure file is chosen (see Settings.measureDateFor): a fixed date, the previous
 * or current solar year, today minus one or three years, or three solar years back.
 */
public enum MeasFileType
{
	FIXED, PREVSOLAR, CURSOLAR, ONEYEAR, THREEYEARS, THREESOLARS;

	/** Combo labels, in the order of the constants. */
	public static final String[] items = { "Data fissa", "Anno solare precedente", "Anno solare corrente",
			"Ultimo anno", "Ultimi tre anni", "Ultimi tre anni solari" };

	public static MeasFileType fromIndex(final int index)
	{
		return values()[index];
	}

	public static int indexOf(final MeasFileType type)
	{
		return type == null ? 0 : type.ordinal();
	}
}
