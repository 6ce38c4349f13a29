/*
 * Data source that runs nothing: every query yields an empty row array.
 */
package unnamed;

final class NullDataSource extends DataSource {
	NullDataSource(String name, String description) {
		super(name, description);
	}

	@Override
	protected final String[][] runQuery(String sql, DataSourceQuery request) {
		return new String[][] {};
	}
}
