package nds.control.ejb.command;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.query.QueryEngine;
import nds.query.QueryUtils;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.NDSException;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's report printer (no report engine here): writes record "id" of "table" as CSV
 * into folder/destfile.fmt, the file its callers then attach.
 */
public class PrintJasper extends Command {
	public boolean internalTransaction(DefaultWebEvent event) {
		return true;
	}

	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		JSONObject params = ((JSONObject) event.getParameterValue("jsonObject", true)).getJSONObject("params");
		Table table = TableManager.getInstance().findTable(params.get("table"));
		File file = new File(params.getString("folder"), params.getString("destfile") + "." + params.optString("fmt", "pdf"));
		Connection conn = (Connection) params.opt("java.sql.Connection");
		boolean own = conn == null;
		try {
			conn = own ? QueryEngine.getInstance().getConnection() : conn;
			QueryUtils.queryToFile("select * from " + table.getRealTableName() + " where id=" + Integer.parseInt(params.getString("id")), file.getPath(), conn, true);
			ValueHolder vh = new ValueHolder();
			vh.put("code", 0);
			vh.put("message", "template " + params.optString("template") + " printed to " + file.getName());
			return vh;
		} catch (Exception e) {
			throw new NDSException("Fail to print " + file + ": " + e.getMessage(), e);
		} finally {
			try {
				if (own) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
