package nds.control.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.schema.Column;
import nds.schema.Table;
import nds.schema.TableManager;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's Ajax query parsing.
 */
public class AjaxUtils {
	/**
	 * @param query {table: id or name, param_str: column=condition pairs as a URL query}; a condition that starts
	 *            with a comparison (=, &lt;, &gt;, !, in, like) is used as it is, any other value means equal to it
	 * @return a query of every column of the table, with a param for each known column of param_str
	 */
	public static QueryRequestImpl parseQuery(JSONObject query, QuerySession session, int userId, Locale locale) {
		Table table = TableManager.getInstance().findTable(query.get("table"));
		QueryRequestImpl request = QueryEngine.getInstance().createRequest(session);
		request.setMainTable(table.getId());
		for (Column c : table.getColumns()) {
			request.addSelection(c.getId());
		}
		for (String pair : query.optString("param_str").split("&")) {
			int eq = pair.indexOf('=');
			Column column = eq < 0 ? null : table.getColumn(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8));
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
			if (column != null && value.length() > 0) {
				String condition = value.matches("(?is)([=<>!]|in\\b|like\\b).*") ? value : "='" + value.replace("'", "''") + "'";
				request.addParam(new Expression(new ColumnLink(new int[] { column.getId() }), condition, column.getName() + " " + condition));
			}
		}
		return request;
	}
}
