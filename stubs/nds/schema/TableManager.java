package nds.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nds.query.QueryEngine;
import nds.query.QueryException;
import nds.util.NDSRuntimeException;
import nds.util.Tools;

/**
 * Stand-in for the Portal's data dictionary: tables from ad_table(id, name, realname, description), their
 * columns from ad_column(id, ad_table_id, name, ref_table_id, isak), read when asked.
 */
public class TableManager {
	private static final TableManager instance = new TableManager();

	public static TableManager getInstance() {
		return instance;
	}

	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	public Table getTable(int id) {
		return load("id=?", id);
	}

	/**
	 * @param name table name, any case
	 */
	public Table getTable(String name) {
		return load("upper(name)=upper(?)", name);
	}

	/**
	 * @param idOrName table id (a number or its text), else table name
	 */
	public Table findTable(Object idOrName) {
		int id = Tools.getInt(idOrName, -1);
		return id != -1 ? getTable(id) : getTable(String.valueOf(idOrName));
	}

	public Column getColumn(int id) {
		Object tableId = query("select ad_table_id from ad_column where id=?", id);
		Table table = tableId == null ? null : getTable(Tools.getInt(tableId, -1));
		for (Column c : table == null ? new ArrayList<Column>() : table.getColumns()) {
			if (c.getId() == id) {
				return c;
			}
		}
		return null;
	}

	private Table load(String condition, Object key) {
		List row = (List) query("select id, name, nvl(realname, name), description from ad_table where " + condition, key);
		if (row == null) {
			return null;
		}
		Table table = new Table(Tools.getInt(row.get(0), -1), (String) row.get(1), (String) row.get(2), (String) row.get(3));
		try {
			for (Object c : QueryEngine.getInstance().doQueryList("select id, name, ref_table_id, isak from ad_column where ad_table_id=? order by id",
					new Object[] { table.getId() })) {
				List col = (List) c;
				table.addColumn(new Column(table, Tools.getInt(col.get(0), -1), (String) col.get(1), Tools.getInt(col.get(2), -1), "Y".equals(col.get(3))));
			}
		} catch (QueryException e) {
			throw new NDSRuntimeException(e.getMessage(), e);
		}
		return table;
	}

	private static Object query(String sql, Object key) {
		try {
			List list = QueryEngine.getInstance().doQueryList(sql, new Object[] { key });
			return list.isEmpty() ? null : list.get(0);
		} catch (QueryException e) {
			throw new NDSRuntimeException(e.getMessage(), e);
		}
	}
}
