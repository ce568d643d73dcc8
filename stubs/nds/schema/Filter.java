package nds.schema;

import nds.query.Expression;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's saved filter: an SQL condition, given as a String or as {"expr": condition}.
 */
public class Filter {
	private final Expression expression;

	public Filter(String filter) {
		this(filter != null && filter.trim().startsWith("{") ? new JSONObject(filter) : new JSONObject().put("expr", filter == null ? "" : filter));
	}

	public Filter(JSONObject filter) {
		expression = new Expression(filter.optString("expr"));
	}

	public Expression getExprObject() {
		return expression;
	}
}
