package nds.query;

import nds.schema.Column;
import nds.schema.Table;
import nds.schema.TableManager;

/**
 * Stand-in for the Portal's column path: "U_RECIPIENT.USER_ID;NAME" starts at a column of a table and follows
 * each reference column into the table it refers to.
 */
public class ColumnLink {
	private final int[] columnIds;

	public ColumnLink(int[] columnIds) {
		this.columnIds = columnIds;
	}

	public ColumnLink(String link) throws QueryException {
		int dot = link.indexOf('.');
		Table table = TableManager.getInstance().getTable(link.substring(0, Math.max(dot, 0)));
		String[] names = link.substring(dot + 1).split(";");
		columnIds = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			Column column = table == null ? null : table.getColumn(names[i].trim());
			if (column == null) {
				throw new QueryException("Column " + names[i] + " of " + link + " not found");
			}
			columnIds[i] = column.getId();
			table = column.getReferenceTable();
		}
	}

	public int[] getColumnIDs() {
		return columnIds;
	}
}
