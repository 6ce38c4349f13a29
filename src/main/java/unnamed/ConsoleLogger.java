package unnamed;

/**
 * RecordStore that only prints to standard output and keeps nothing. getInt always returns 1, and
 * coreCount returns coresPerSimulation.
 */
public final class ConsoleLogger implements RecordStore
{
	private static void logSite(final int site_id)
	{
		System.out.println("site: " + site_id);
	}
	
	private final Settings context;
	
	public ConsoleLogger(final Settings context)
	{
		this.context = context;
	}
	
	@Override
	public final int coreCount() { return context.coresPerSimulation; }
	
	@Override
	public final void add2(final CalcTask obj) { }
	
	/**
	 * clear and replace each print a site line and a cell line with the same count, 0 or 100.
	 */
	@Override
	public final void clear()
	{
		logSite(0);
		insert(0, "", 0);
	}
	
	@Override
	public final void put(final String key, final String value)
	{
		System.out.println(key);
	}
	
	@Override
	public final void replace(final String key, final String value)
	{
		System.out.println(key);
		logSite(100);
		insert(0, "", 100);
	}

	@Override
	public final void setInt(final String key, final int value)
	{
		System.out.println(key);
		logSite(value);
	}

	@Override
	public final int getInt(final String key)
	{
		return 1;
	}

	@Override
	public final void removeAt(final int rowIndex) { }
	
	private static void logCell(final int siz)
	{
		System.out.println("cell: " + siz);
	}

	@Override
	public final void insert(final int rowIndex, final String site, final int cells)
	{
		if (site != null && site.isEmpty()) {}
		logCell(cells);
	}
}
