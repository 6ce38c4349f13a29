package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class Query {
	public String name;
	public String description;

	/**
	 * Holds DataSourceQuery objects, unique by id; addQuery() enforces this.
	 */
	private final Set queries;

	protected abstract String[][] runQuery(String sql, DataSourceQuery request) throws Exception;

	public Query(String name, String description) {
		this.name = name;
		this.description = description;
		queries = new HashSet();
	}

	/**
	 * Checked exceptions from the lookup or runQuery() escape unchanged but undeclared.
	 */
	public final String[][] query(String query, String[][] replacements) {
		DataSourceQuery request;
		try {
			if ((request = findQuery(query)) == null)
				throw new Exception("Query does not exist: " + query);
			return execute(request, replacements);
		} catch (Exception x) {
			throw rethrow(x);
		}
	}

	public final String[][] execute(DataSourceQuery request, String[][] replacements) throws Exception {
		String sql = request.sql;
		sql = substitute(sql, replacements);
		return runQuery(sql, request);
	}

	/**
	 * Each replacement[0] is a regex and each replacement[1] a regex replacement, where $ and \ are
	 * special. Pairs apply in order, so a later pattern can match text an earlier one inserted.
	 */
	private static String substitute(String sql, String[][] replacements) {
		if (replacements != null) {
			for (String[] replacement : replacements) {
				sql = sql.replaceAll(replacement[0], replacement[1]);
			}
		}
		return sql;
	}

	public final String getName() { return name; }

	public final String getDescription() { return description; }

	public final DataSourceQuery findQuery(String queryName) {
		for (Object query : queries) {
			DataSourceQuery request;
			if ((request = (DataSourceQuery) query).id.equals(queryName)) {
				return request;
			}
		}
		return null;
	}

	/**
	 * The first request registered for an id wins; later duplicates are silently ignored.
	 */
	public final void addQuery(DataSourceQuery request) {
		for (Object query : queries) {
			if (((DataSourceQuery) query).id.equals(request.id))
				return;
		}
		queries.add(request);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erased unchecked cast: the exception is thrown as is. The return type lets callers write
		// throw rethrow(x).
		throw (T) thrown;
	}
}
