package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class Query {
	public String name;
	public String description;

	/**
	 * Holds DataSourceQuery objects, unique by source; addQuery() enforces this.
	 */
	private final Set queries;

	protected abstract String[][] runQuery(String sql, DataSourceQuery rq) throws Exception;

	public Query(String name, String description) {
		this.name = name;
		this.description = description;
		queries = new HashSet();
	}

	/**
	 * Checked exceptions from the lookup or runQuery() escape unchanged but undeclared.
	 */
	public final String[][] query(String query, String[][] regex) {
		DataSourceQuery rq;
		try {
			if ((rq = findQuery(query)) == null)
				throw new Exception("Query does not exist: " + query);
			return execute(rq, regex);
		} catch (Exception x) {
			throw rethrow(x);
		}
	}

	public final String[][] execute(DataSourceQuery request, String[][] regex) throws Exception {
		String sql = request.target;
		String[][] args = regex;
		sql = substitute(sql, args);
		return runQuery(sql, request);
	}

	/**
	 * Each arg[0] is a regex and each arg[1] a regex replacement, where $ and \ are special. Pairs
	 * apply in order, so a later pattern can match text an earlier one inserted.
	 */
	private static String substitute(String sql, String[][] args) {
		if (args != null) {
			for (String[] arg : args) {
				sql = sql.replaceAll(arg[0], arg[1]);
			}
		}
		return sql;
	}

	public final String getName() { return name; }

	public final String getDescription() { return description; }

	public final DataSourceQuery findQuery(String queryName) {
		for (Object query : queries) {
			DataSourceQuery rq;
			if ((rq = (DataSourceQuery) query).source.equals(queryName)) {
				return rq;
			}
		}
		return null;
	}

	/**
	 * The first request registered for a source wins; later duplicates are silently ignored.
	 */
	public final void addQuery(DataSourceQuery rq) {
		for (Object request : queries) {
			if (((DataSourceQuery) request).source.equals(rq.source))
				return;
		}
		queries.add(rq);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erased unchecked cast: the exception is thrown as is. The return type lets callers write
		// throw rethrow(x).
		throw (T) thrown;
	}
}
