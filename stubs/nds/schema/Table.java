package nds.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Portal's table definition; the primary key is column ID.
 */
public class Table {
	private final int id;
	private final String name;
	private final String realName;
	private final String description;
	private final List<Column> columns = new ArrayList<Column>();

	Table(int id, String name, String realName, String description) {
		this.id = id;
		this.name = name;
		this.realName = realName;
		this.description = description;
	}

	void addColumn(Column column) {
		columns.add(column);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRealTableName() {
		return realName;
	}

	public String getDescription(Locale locale) {
		return description;
	}

	public List<Column> getColumns() {
		return columns;
	}

	/**
	 * @param name column name, any case
	 */
	public Column getColumn(String name) {
		for (Column c : columns) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public Column getPrimaryKey() {
		return getColumn("ID");
	}

	/**
	 * @return the column marked isak, else the primary key
	 */
	public Column getAlternateKey() {
		for (Column c : columns) {
			if (c.isAlternateKey()) {
				return c;
			}
		}
		return getPrimaryKey();
	}

	public String toString() {
		return name;
	}
}
