package nds.control.ejb;

import java.sql.Connection;
import java.sql.SQLException;

import nds.control.event.DefaultWebEvent;
import nds.control.util.SecurityUtils;
import nds.control.web.ClientControllerWebImpl;
import nds.query.QueryEngine;
import nds.query.QueryException;
import nds.security.User;
import nds.util.NDSException;
import nds.util.Tools;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's command helper: the connection and operator of an event.
 */
public class CommandHelper {
	/**
	 * @return the connection the event's jsonObject hands on as "java.sql.Connection", else a new one
	 */
	public Connection getConnection(DefaultWebEvent event) throws QueryException {
		Connection conn = eventConnection(event);
		return conn != null ? conn : QueryEngine.getInstance().getConnection();
	}

	/**
	 * Closes a connection that getConnection opened, not one the event handed on.
	 */
	public void closeConnection(Connection conn, DefaultWebEvent event) throws SQLException {
		if (conn != eventConnection(event)) {
			conn.close();
		}
	}

	/**
	 * @return the user of the event's "operatorid"
	 */
	public User getOperator(DefaultWebEvent event) throws NDSException {
		int id = Tools.getInt(event.getParameterValue("operatorid", true), -1);
		if (id == -1) {
			throw new NDSException("No operator in event");
		}
		return SecurityUtils.getUser(id);
	}

	public StateMachine getStateMachine() {
		return ClientControllerWebImpl.getInstance().getStateMachine();
	}

	private static Connection eventConnection(DefaultWebEvent event) {
		Object json = event.getParameterValue("jsonObject", true);
		return json instanceof JSONObject ? (Connection) ((JSONObject) json).opt("java.sql.Connection") : null;
	}
}
