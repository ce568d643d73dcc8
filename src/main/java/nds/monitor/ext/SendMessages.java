/*
 * Runs one object monitor by hand over chosen records of a table. The code reads the monitor id,
 * record ids, message types, an optional recipients filter and a usecondition flag from the
 * request JSON, and sets up an ObjectActionMonitor. It then fires one TASK ObjectActionEvent per
 * record, and all events share a parameter object holding this command, the connection, the state
 * machine and the HTTP request.
 */
package nds.monitor.ext;

import com.liferay.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.monitor.ObjectActionEvent;
import nds.schema.Filter;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.NDSException;

import org.directwebremoting.WebContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessages extends Command {

	@Override
	public boolean internalTransaction(DefaultWebEvent event) {
		return true;
	}

	@Override
	public ValueHolder execute(DefaultWebEvent event) throws NDSException,
			RemoteException {
		Connection connection = null;
		
		try { 
			connection = helper.getConnection (event);
			TableManager manager = TableManager.getInstance();
			User user = helper.getOperator(event);
			
			JSONObject jsonObj = (JSONObject)event.getParameterValue("jsonObject");
			Table table = manager.findTable(jsonObj.get("table"));
			JSONArray records = jsonObj.getJSONArray("records");
			int monitor_id = jsonObj.getInt("ad_monitor_id");
			
			String recipients = jsonObj.optString("recipients");
			Filter recipientFilter = null;
			// A Filter is built only for non-empty recipients; otherwise setRecipientSql is never
			// called.
			if (Validator.isNotNull(recipients)) {
				recipientFilter = new Filter(recipients);
			}
			
			// Defaults to false when absent and is passed straight to setOmitConditionTriggers.
			boolean usecondition = jsonObj.optBoolean("usecondition", false);
			
			JSONArray maa = jsonObj.getJSONArray("msgtypes");
			MessageType[] msgtypes = new MessageType[maa.length()];
			for (int i = 0; i < msgtypes.length; i++) {
				// Each entry is parsed in order, so the sender types keep the order given in
				// "msgtypes".
				msgtypes[i] = MessageType.parse(maa.getString(i));
			}
			
			ObjectActionMonitor monitor = new ObjectActionMonitor();
		
			// init runs before the setters so they apply to the loaded monitor.
			monitor.init(monitor_id);
			monitor.setOmitConditionTriggers(usecondition);
			monitor.setSenderTypes(msgtypes);
			if (recipientFilter != null) {
				monitor.setRecipientSql(recipientFilter, event.getQuerySession());
			}
			
			// The WebContext must be in the request JSON under its class name, because its HTTP
			// request is read below.
			WebContext webContext = (WebContext) jsonObj.opt(WebContext.class.getName());
			
			JSONObject param = new JSONObject();
			param.put("source", this);
			param.put("connection", connection);
			param.put("statemachine", helper.getStateMachine());
			param.put(HttpServletRequest.class.getName(), webContext.getHttpServletRequest());
			
			// Records are handled in array order, and an exception on one record stops the rest
			// and reaches the catch block.
			for (int i = 0; i < records.length(); i++) {
				monitor.onAction(new ObjectActionEvent(table.getId(), records.getInt(i),
					user.adClientId,
					ObjectActionEvent.ActionType.TASK, user, param));
			}
			ValueHolder vh = new ValueHolder();
			// "@complete@" is returned only after every record's event has been handled.
			vh.put("message", "@complete@");		
			return vh;
		}
		catch (Throwable t) {
			if (t instanceof NDSException) {
				throw (NDSException)t;
			}
			throw new NDSException (t.getMessage(), t) ;
		}
		finally {
			try {
				if (connection != null) {
					helper.closeConnection (connection, event);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
