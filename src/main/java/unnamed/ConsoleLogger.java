package unnamed;

/**
 * RecordStore that only prints to standard output and keeps nothing. addTask always returns 1, and
 * coreCount returns coresPerSimulation.
 */
public final class ConsoleLogger implements RecordStore
{
	private static void logSite(final int percent)
	{
		System.out.println("site: " + percent);
	}
	
	private final Settings context;
	
	public ConsoleLogger(final Settings context)
	{
		this.context = context;
	}
	
	@Override
	public final int coreCount() { return context.coresPerSimulation; }
	
	@Override
	public final void setTask(final CalcTask task) { }
	
	/**
	 * clear and showDone each print a site line and a cell line with the same count, 0 or 100.
	 */
	@Override
	public final void clear()
	{
		logSite(0);
		updateTask(0, "", 0);
	}
	
	@Override
	public final void showError(final String text, final String detail)
	{
		System.out.println(text);
	}
	
	@Override
	public final void showDone(final String text, final String detail)
	{
		System.out.println(text);
		logSite(100);
		updateTask(0, "", 100);
	}

	@Override
	public final void setProgress(final String text, final int percent)
	{
		System.out.println(text);
		logSite(percent);
	}

	@Override
	public final int addTask(final String text)
	{
		return 1;
	}

	@Override
	public final void removeTask(final int id) { }
	
	private static void logCell(final int percent)
	{
		System.out.println("cell: " + percent);
	}

	@Override
	public final void updateTask(final int id, final String note, final int percent)
	{
		if (note != null && note.isEmpty()) {}
		logCell(percent);
	}
}
