package unnamed;

/**
 * Progress monitor of a field calculation (ProgressPanel window or ConsoleLogger on standard output).
 * Ids of sub-task lines come from getInt.
 */
public interface RecordStore
{
	/** Maximum number of worker threads running at once. */
	int coreCount();

	/** Remembers the task to cancel. */
	void add2(CalcTask task);

	/** Overall progress to 0, restarts the ETA clock. */
	void clear();

	/** Error/abort message: title text, every task line gets detail. */
	void put(String text, String detail);

	/** Completion: title text, every task at 100. */
	void replace(String text, String detail);

	/** Title text and overall percent. */
	void setInt(String text, int percent);

	/** Adds a sub-task line and returns its id. */
	int getInt(String text);

	/** Removes that sub-task line. */
	void removeAt(int id);

	/** Updates that sub-task line (label only if note is not empty). */
	void insert(int id, String note, int percent);
}
