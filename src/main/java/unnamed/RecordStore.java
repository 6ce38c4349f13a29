package unnamed;

/**
 * Progress monitor of a field calculation (ProgressPanel window or ConsoleLogger on standard output).
 * Ids of sub-task lines come from addTask.
 */
public interface RecordStore
{
	/** Maximum number of worker threads running at once. */
	int coreCount();

	/** Remembers the task to cancel. */
	void setTask(CalcTask task);

	/** Overall progress to 0, restarts the ETA clock. */
	void clear();

	/** Error/abort message: title text, every task line gets detail. */
	void showError(String text, String detail);

	/** Completion: title text, every task at 100. */
	void showDone(String text, String detail);

	/** Title text and overall percent. */
	void setProgress(String text, int percent);

	/** Adds a sub-task line and returns its id. */
	int addTask(String text);

	/** Removes that sub-task line. */
	void removeTask(int id);

	/** Updates that sub-task line (label only if note is not empty). */
	void updateTask(int id, String note, int percent);
}
