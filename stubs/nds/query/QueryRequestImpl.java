package nds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import nds.schema.Column;
import nds.schema.Table;
import nds.schema.TableManager;

/**
 * Stand-in for the Portal's query builder: a main table (aliased by its name), selections in the order added,
 * a left join for each reference a column path follows, and the params ANDed as the where clause.
 */
public class QueryRequestImpl {
	private Table mainTable;
	private final List<Object> selections = new ArrayList<Object>();
	private final List<Expression> params = new ArrayList<Expression>();
	private final LinkedHashMap<String, String> joins = new LinkedHashMap<String, String>();

	QueryRequestImpl(QuerySession session) {
	}

	public void setMainTable(int tableId) {
		mainTable = TableManager.getInstance().getTable(tableId);
	}

	public void addSelection(int columnId) {
		selections.add(new int[] { columnId });
	}

	public void addSelection(int[] columnIds, boolean showValue, String desc) {
		selections.add(columnIds);
	}

	/**
	 * @param sql an SQL expression selected as it is
	 */
	public void addSelection(String sql, String desc) {
		selections.add(sql);
	}

	public void addParam(Expression e) {
		if (e != null && !e.isEmpty()) {
			params.add(e);
		}
	}

	public String getParamDesc(boolean html) {
		StringBuilder sb = new StringBuilder();
		for (Expression e : params) {
			sb.append(sb.length() > 0 ? " AND " : "").append(e.getDescription());
		}
		return sb.toString();
	}

	public String toSQL() throws QueryException {
		StringBuilder sb = new StringBuilder();
		for (Object s : selections) {
			sb.append(sb.length() > 0 ? ", " : "").append(s instanceof String ? s : columnSQL((int[]) s));
		}
		return "select " + sb + fromWhere();
	}

	public String toCountSQL() throws QueryException {
		return "select count(*)" + fromWhere();
	}

	private String fromWhere() throws QueryException {
		StringBuilder where = new StringBuilder();
		for (Expression e : params) {
			where.append(where.length() > 0 ? " and " : " where ").append(e.toSQL(this));
		}
		StringBuilder from = new StringBuilder(" from " + mainTable.getRealTableName() + " " + mainTable.getName());
		for (String join : joins.values()) {
			from.append(join);
		}
		return from.append(where).toString();
	}

	/**
	 * @return the SQL of the last column of the path, joining the tables its reference columns lead to
	 */
	String columnSQL(int[] columnIds) throws QueryException {
		String alias = mainTable.getName();
		String key = "";
		for (int i = 0; i < columnIds.length; i++) {
			Column column = TableManager.getInstance().getColumn(columnIds[i]);
			if (column == null) {
				throw new QueryException("Column id=" + columnIds[i] + " not found");
			}
			if (i == columnIds.length - 1) {
				return alias + "." + column.getName();
			}
			Table ref = column.getReferenceTable();
			if (ref == null) {
				throw new QueryException("Column " + column + " refers to no table");
			}
			key += columnIds[i] + ",";
			String joined = "A" + (joins.containsKey(key) ? new ArrayList<String>(joins.keySet()).indexOf(key) + 1 : joins.size() + 1);
			joins.putIfAbsent(key, " left join " + ref.getRealTableName() + " " + joined + " on " + joined + "."
					+ ref.getPrimaryKey().getName() + "=" + alias + "." + column.getName());
			alias = joined;
		}
		return alias;
	}
}
