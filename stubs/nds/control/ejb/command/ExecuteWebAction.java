package nds.control.ejb.command;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.SPResult;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.NDSException;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's web action command: runs the procedure of web action "webaction" (ad_action.scripts)
 * on record "objectid", or on each record of "query" ({table, query: Expression}); a failed result stops it.
 */
public class ExecuteWebAction extends Command {
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		JSONObject json = (JSONObject) event.getParameterValue("jsonObject", true);
		QueryEngine engine = QueryEngine.getInstance();
		Connection conn = helper.getConnection(event);
		try {
			String procedure = (String) engine.doQueryOne("select scripts from ad_action where id=?", new Object[] { json.getInt("webaction") }, conn);
			if (procedure == null) {
				throw new NDSException("Web action id=" + json.get("webaction") + " not found");
			}
			List ids = new ArrayList();
			if (json.has("objectid")) {
				ids.add(json.getInt("objectid"));
			} else {
				JSONObject query = json.getJSONObject("query");
				Table table = TableManager.getInstance().findTable(query.get("table"));
				QueryRequestImpl request = engine.createRequest(null);
				request.setMainTable(table.getId());
				request.addSelection(table.getPrimaryKey().getId());
				request.addParam((Expression) query.opt("query"));
				ids = engine.doQueryList(request.toSQL(), conn);
			}
			for (Object id : ids) {
				List params = new ArrayList();
				params.add(id);
				SPResult result = engine.executeStoredProcedure(procedure, params, true, conn);
				if (!result.isSuccessful()) {
					throw new NDSException(result.getMessage());
				}
			}
			ValueHolder vh = new ValueHolder();
			vh.put("code", 0);
			vh.put("message", procedure + " done on " + ids.size() + " records");
			return vh;
		} finally {
			try {
				helper.closeConnection(conn, event);
			} catch (Exception e) {
			}
		}
	}
}
