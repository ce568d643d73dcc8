/*
 * Runs one active monitor on demand, then sends the messages queued for it. The "id" in the
 * "jsonObject" event parameter selects the monitor. Its type picks the runner: ObjectActionMonitor
 * for "obj", otherwise ListMonitor. A MessageDispatcher then handles messages for that monitor and
 * the operator's client. The combined text comes back in the "message" value, and the borrowed
 * connection is always closed.
 */
package nds.monitor.ext;

import java.rmi.RemoteException;
import java.sql.Connection;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.query.QueryEngine;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.NDSException;

import org.directwebremoting.WebContext;
import org.json.JSONObject;

/**
 * 执行监视器
 * <p>
 * Runs the monitor whose id is given in parameter "jsonObject", then dispatches
 * its messages.
 * 
 */
public class ExecuteMonitor extends Command {

	/**
	 * Returning true has the command handle its own transaction.
	 */
	@Override
	public boolean internalTransaction(DefaultWebEvent event) {

		return true;
	}

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException {

		Connection connection = null;
		try {
			connection = helper.getConnection(event);
			TableManager.getInstance();
			User operator = helper.getOperator(event);

			JSONObject jsonObject = (JSONObject) event.getParameterValue("jsonObject");
			int monitorId = jsonObject.getInt("id");
			// A null result means no row matched, either because the id is missing or because the
			// monitor is not marked active ('Y').
			String monitorType = (String) QueryEngine.getInstance().doQueryOne(
					"select monitor_type from ad_monitor where id=? and isactive='Y'", new Object[] { monitorId },
					connection);
			if (monitorType == null) {
				throw new NDSException("Could not find active monitor id=" + monitorId);
			}
			String monitorResult;
			if ("obj".equals(monitorType)) {
				ObjectActionMonitor monitor = new ObjectActionMonitor();
				monitor.init(monitorId);
				// A request taken from a WebContext wins. Only without one is a raw request object
				// looked up under its class-name key.
				WebContext webContext = (WebContext) jsonObject.opt("org.directwebremoting.WebContext");
				Object request=null;
				if (webContext != null) {
					request = webContext.getHttpServletRequest();
				}else{
					request = jsonObject.opt("javax.servlet.http.HttpServletRequest");
				}
				JSONObject context = new JSONObject();
				context.put("source", this);
				context.put("connection", connection);
				context.put("statemachine", helper.getStateMachine());
				if (request != null) {
					context.put("javax.servlet.http.HttpServletRequest", request);
				}
				monitorResult = monitor.process();
			} else {
				ListMonitor monitor = new ListMonitor();
				monitor.init(monitorId);
				monitorResult = monitor.process();
			}

			// Dispatch comes after processing, so messages produced by this run can be picked up.
			MessageDispatcher messageDispatcher = new MessageDispatcher();
			messageDispatcher.setupForMonitor(monitorId, operator.adClientId, connection);
			String messageResult = messageDispatcher.doIt();

			ValueHolder v = new ValueHolder();
			// For example, results "ok" and "2 sent" give "Monitor:ok MessageDispatcher:2 sent".
			v.put("message", "Monitor:" + monitorResult + " MessageDispatcher:" + messageResult);
			return v;

		} catch (Throwable e) {
			// NDSExceptions pass through unchanged. Any other Throwable is wrapped, keeping its
			// message and cause.
			if (e instanceof NDSException) {
				throw (NDSException) e;
			} else {
				throw new NDSException(e.getMessage(), e);
			}
		} finally {
			// Close failures are swallowed so they cannot hide the result or the original
			// exception.
			try {
				if (connection != null) {
					helper.closeConnection(connection, event);
				}
			} catch (Exception e) {
			}
		}

	}

}
