package nds.query;

import java.util.List;

/**
 * Stand-in for the Portal's query result: the rows of a QueryRequestImpl, read forward.
 */
public class QueryResult {
	private final List<List<Object>> rows;
	private int row = -1;

	QueryResult(List<List<Object>> rows) {
		this.rows = rows;
	}

	public boolean next() {
		return ++row < rows.size();
	}

	/**
	 * @param column 1-based
	 */
	public String getString(int column) {
		Object value = rows.get(row).get(column - 1);
		return value == null ? null : value.toString();
	}
}
