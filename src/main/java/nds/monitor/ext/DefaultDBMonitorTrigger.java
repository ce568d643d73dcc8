/*
 * Runs the stored procedure named at construction when a monitor fires, passing the event's object
 * id as its only argument.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.util.ArrayList;

import nds.monitor.MonitorTrigger;
import nds.monitor.ObjectActionEvent;
import nds.query.QueryEngine;
import nds.query.SPResult;

public class DefaultDBMonitorTrigger implements MonitorTrigger {
	private String procedureName;

	public DefaultDBMonitorTrigger(String procedureName) {
		this.procedureName = procedureName;
	}

	@Override
	public SPResult onAction(ObjectActionEvent event) throws Exception {
		int id=event.getObjId();
		// The caller must have put a Connection under this key; the procedure runs on that
		// connection.
		Connection connection=(Connection) event.getContext().get("connection");
		ArrayList list = new ArrayList();
		list.add(id);
		return QueryEngine.getInstance().executeStoredProcedure(procedureName, list, true, connection);
	}

}
