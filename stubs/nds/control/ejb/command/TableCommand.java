package nds.control.ejb.command;

import java.rmi.RemoteException;
import java.sql.Connection;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.query.QueryEngine;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.NDSException;
import nds.util.Tools;

/**
 * Stand-in for the Portal's generic object commands TABLESubmit, TABLEUnsubmit and TABLEDelete on the record "id"
 * of "table": submit sets status 2, unsubmit sets status 1, delete removes the record.
 */
public class TableCommand extends Command {
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {
		String command = (String) event.getParameterValue("command", true);
		Table table = TableManager.getInstance().findTable(event.getParameterValue("table", true));
		int id = Tools.getInt(event.getParameterValue("id", true), -1);
		if (table == null || !command.startsWith(table.getName())) {
			throw new NDSException("Table of " + command + " not found");
		}
		String sql = command.endsWith("Delete") ? "delete from " + table.getRealTableName() + " where id=?"
				: "update " + table.getRealTableName() + " set status=" + (command.endsWith("Unsubmit") ? 1 : 2) + " where id=?";
		Connection conn = helper.getConnection(event);
		try {
			int count = QueryEngine.getInstance().executeUpdate(sql, new Object[] { id }, conn);
			if (count != 1) {
				throw new NDSException(command + ": record id=" + id + " not found");
			}
			ValueHolder vh = new ValueHolder();
			vh.put("code", 0);
			vh.put("message", command + " id=" + id);
			return vh;
		} finally {
			try {
				helper.closeConnection(conn, event);
			} catch (Exception e) {
			}
		}
	}
}
