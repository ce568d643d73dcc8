package nds.query;

/**
 * Stand-in for the Portal's query condition: a SQL condition, a column path with a condition on it
 * (new Expression(link, "=5", desc)), or two expressions combined with AND (1) or OR (2).
 */
public class Expression {
	public static final Expression EMPTY_EXPRESSION = new Expression((String) null);

	private String sql;
	private ColumnLink link;
	private String desc;
	private Expression left, right;
	private int operator;

	public Expression(String sql) {
		this.sql = sql;
	}

	public Expression(ColumnLink link, String condition, String desc) {
		this.link = link;
		this.sql = condition;
		this.desc = desc;
	}

	public boolean isEmpty() {
		return left == null && link == null && (sql == null || sql.trim().length() == 0);
	}

	public Expression combine(Expression other, int operator, String desc) {
		if (other == null || other.isEmpty()) {
			return this;
		}
		if (isEmpty()) {
			return other;
		}
		Expression e = new Expression((String) null);
		e.left = this;
		e.right = other;
		e.operator = operator;
		e.desc = desc;
		return e;
	}

	String toSQL(QueryRequestImpl request) throws QueryException {
		if (left != null) {
			return "(" + left.toSQL(request) + (operator == 2 ? " OR " : " AND ") + right.toSQL(request) + ")";
		}
		return link != null ? request.columnSQL(link.getColumnIDs()) + " " + sql : "(" + sql + ")";
	}

	String getDescription() {
		if (desc != null) {
			return desc;
		}
		if (left != null) {
			return "(" + left.getDescription() + (operator == 2 ? " OR " : " AND ") + right.getDescription() + ")";
		}
		return sql;
	}
}
