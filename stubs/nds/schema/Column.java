package nds.schema;

/**
 * Stand-in for the Portal's column definition; toString gives TABLE.COLUMN.
 */
public class Column {
	private final Table table;
	private final int id;
	private final String name;
	private final int referenceTableId;
	private final boolean alternateKey;

	Column(Table table, int id, String name, int referenceTableId, boolean alternateKey) {
		this.table = table;
		this.id = id;
		this.name = name;
		this.referenceTableId = referenceTableId;
		this.alternateKey = alternateKey;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	boolean isAlternateKey() {
		return alternateKey;
	}

	/**
	 * @return the table this column refers to, null when it refers to none
	 */
	public Table getReferenceTable() {
		return referenceTableId == -1 ? null : TableManager.getInstance().getTable(referenceTableId);
	}

	public String toString() {
		return table.getName() + "." + name;
	}
}
