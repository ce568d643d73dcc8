package nds.control.ejb.command;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.AjaxUtils;
import nds.control.util.ValueHolder;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.Column;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.NDSException;
import nds.util.Tools;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's cross-tab report (no report engine here): writes the records of the cross-tab's table
 * (ad_cxtab.ad_table_id) that "query" selects, as CSV, into folder/filename.filetype.
 */
public class ExecuteCxtab extends Command {
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		JSONObject json = (JSONObject) event.getParameterValue("jsonObject", true);
		File file = new File(json.getString("folder"), json.getString("filename") + "." + json.optString("filetype", "cub"));
		Connection conn = helper.getConnection(event);
		try {
			int userId = helper.getOperator(event).getId();
			int tableId = Tools.getInt(QueryEngine.getInstance().doQueryOne("select ad_table_id from ad_cxtab where id=?", new Object[] { json.getInt("cxtab") }, conn), -1);
			Table table = TableManager.getInstance().getTable(tableId);
			if (table == null) {
				throw new NDSException("Table of cxtab id=" + json.get("cxtab") + " not found");
			}
			QueryRequestImpl query = json.has("query") ? AjaxUtils.parseQuery(json.getJSONObject("query"), event.getQuerySession(), userId, event.getLocale())
					: constructQuery(table, event.getQuerySession(), userId, event.getLocale(), null);
			QueryUtils.queryToFile(query.toSQL(), file.getPath(), conn, true);
			ValueHolder vh = new ValueHolder();
			vh.put("code", 0);
			vh.put("message", file.getName() + " created");
			return vh;
		} catch (NDSException e) {
			throw e;
		} catch (Exception e) {
			throw new NDSException("Fail to create " + file + ": " + e.getMessage(), e);
		} finally {
			try {
				helper.closeConnection(conn, event);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return a query of every column of table, limited by expression when there is one
	 */
	public static QueryRequestImpl constructQuery(Table table, QuerySession session, int userId, Locale locale, Expression expression) {
		QueryRequestImpl query = QueryEngine.getInstance().createRequest(session);
		query.setMainTable(table.getId());
		for (Column c : table.getColumns()) {
			query.addSelection(c.getId());
		}
		query.addParam(expression);
		return query;
	}

	/**
	 * Takes into params the value in parameters of each process parameter (rows of name, valuetype, nullable,
	 * orderno); a parameter that may not be null must have one.
	 * 
	 * @return the description of the values taken: name=value, joined by ", "
	 */
	public static String addJparams(List paraList, Map params, int cxtabId, Map parameters, QuerySession session, int userId, Locale locale,
			Connection conn) throws NDSException {
		StringBuilder desc = new StringBuilder();
		for (Object p : paraList) {
			List para = (List) p;
			String name = (String) para.get(0);
			Object value = parameters.get(name);
			if (value == null || value.toString().length() == 0) {
				if ("N".equals(para.get(2))) {
					throw new NDSException("@parameter-error@:" + name + " of cxtab id=" + cxtabId);
				}
				continue;
			}
			params.put(name, value);
			desc.append(desc.length() > 0 ? ", " : "").append(name).append('=').append(value);
		}
		return desc.toString();
	}
}
