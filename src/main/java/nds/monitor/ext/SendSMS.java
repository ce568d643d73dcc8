/*
 * Command that sends or queues an SMS from request parameters: a comma-separated phone list, the
 * content, an optional send time and a channel. On one connection it writes one u_message row,
 * plus one u_message_addr row per phone, matching each phone against u_recipient of the operator's
 * client. It then either dispatches the message at once through MessageDispatcher or leaves it
 * waiting. The result goes back as a JSON object under restResult with code 0. Errors are logged
 * and rethrown as NDSException, and the connection is closed in every case.
 */
package nds.monitor.ext;

import com.liferay.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nds.control.ejb.Command;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.query.QueryEngine;
import nds.security.User;
import nds.util.MessagesHolder;
import nds.util.NDSException;
import nds.util.Tools;

import org.json.JSONObject;

/**
 * 发送短信
 */
public class SendSMS extends Command {

	public ValueHolder execute(DefaultWebEvent event) throws RemoteException, NDSException {
		User user = helper.getOperator(event);
		MessagesHolder mh = MessagesHolder.getInstance();
		Connection conn = null;
		try {
			event.getParameterValue("jsonObject");
			//channel=2 时使用sms2
			String channel = (String)event.getParameterValue("channel", true);
			// Only "2" selects the sms2 type; any other value, or none, gives 'sms'.
			boolean sms2 = "2".equals(channel);
			
			String phone = (String)event.getParameterValue("phone", true);
			if(phone == null) {
				throw new NDSException("phones is null");
			}
			
			// E.g. "138,139" gives two phones; empty entries between commas are kept and get their
			// own address row, while trailing empty entries are dropped by split.
			String[] phones = phone.split(",");
			String content = (String)event.getParameterValue("content", true);
			if(Validator.isNull(content)) {
				throw new NDSException("content is null");
			}
			
			String sendTime = (String)event.getParameterValue("sendtime", true);
			Date scheduleTime = null;
			boolean sendNow = false;
			
			
			if (Validator.isNotNull(sendTime)) {
				// Strict parsing rejects values such as month 13, and the resulting ParseException
				// is wrapped in NDSException below.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setLenient(false);
				scheduleTime = df.parse(sendTime);
				// A time that is now or already past sends at once; a later time only queues.
				if (scheduleTime.getTime() <= System.currentTimeMillis()) {
					sendNow = true;
				}
			}
			else {
				scheduleTime = new Date();
				sendNow = true;
			}
		
			QueryEngine engine = QueryEngine.getInstance();
			conn = engine.getConnection();
			// Stored with state '1', success count 0 and a recipient count equal to the number of
			// split phones.
			final String INSERT_MESSAGE_SQL = "insert into u_message( id, ad_client_id, ad_org_id, msgtype, priorityrule, subject," 
					+ "body_html, body_text, recipient_cnt, success_cnt, state, errmsg, ad_monitor_id, eventinfo, scheduletime,"  
					+ " handletime, ownerid, modifierid, creationdate, modifieddate, isactive)" 
					+ "values(?, ?, null, 'sms" + (sms2 ? "2" : "") + "', '3', 'SendSMS',"
					+ "null, ?," 
					+ "?, 0, '1', '', null, "
					+ "null, ?, null, ?, ?, sysdate, sysdate, 'Y')";
			
			
			final String INSERT_RECIPIENT_SQL = "insert into u_message_addr( id, ad_client_id,  u_message_id, u_recipient_id,"
					+"description, addr, rectype, state, ownerid, modifierid,"
					+"creationdate, modifieddate, isactive)"
					+"values(get_sequences('u_message_addr'), ?, ?,?, ?, ?, '1', '1', ?,?,sysdate,sysdate, 'Y')";	
			
			int u_message_id = engine.getSequence("U_MESSAGE");
			
			// The argument order must match the placeholders: id, client, body_text, recipient
			// count, scheduletime, ownerid, modifierid.
			engine.executeUpdate(INSERT_MESSAGE_SQL, new Object[]{u_message_id, user.adClientId, content, phones.length, scheduleTime,user.getId(), user.getId()}, conn);
			for(int i=0; i<phones.length; i++) {
				List list = engine.doQueryList("select id, description from u_recipient where addr_phone=? and ad_client_id=?", new Object[] {phones[i], user.adClientId}, conn);
				int id;
				String name;
				if (list.size() > 0) {
					// When a phone is stored more than once, only the first matching u_recipient
					// row is used.
					id = Tools.getInt(((List)list.get(0)).get(0), -1);
					name = String.valueOf(((List)list.get(0)).get(1));
				}
				else {
					// -1 marks a phone that has no u_recipient entry; the insert below treats that
					// case separately.
					id = -1;
					name = "";
				}
				
				engine.executeUpdate(INSERT_RECIPIENT_SQL, new Object[]{
					user.adClientId, u_message_id, (id == -1) ?  Integer.class : id, name, phones[i], user.id, user.id}, conn);

			}
			
			JSONObject jrt = new JSONObject();
			if (sendNow) {
				//发送短信
				MessageDispatcher dispatcher = new MessageDispatcher();
				// Dispatches only this message id, on the same connection that inserted the rows
				// above.
				dispatcher.setupForMessages(new int[]{u_message_id}, user.adClientId, conn);
				jrt.put("result", dispatcher.dispatch(true));
				jrt.put("count", dispatcher.getSuccessRecipientCount());
			}
			else {
				// A queued message reports count 0, since no recipient has been reached yet.
				jrt.put("result", "在队列中等待发送");
				jrt.put("count", 0);
			}
			
			ValueHolder vh = new ValueHolder();
			vh.put("code", "0");
			vh.put("restResult", jrt);
			return vh;
		}catch(Throwable e) {
			logger.error("exception", e);
			
            // An NDSException is rethrown unchanged so its message is kept; anything else is
            // wrapped with the original as its cause.
            if (e instanceof NDSException) {
                throw (NDSException)e;
            }
			throw new NDSException(e.getMessage(), e);
		}finally {
			try {
				if(conn != null) {
					// Errors while closing are ignored so they cannot hide the result or the
					// exception.
					conn.close();
				}
			}catch(Throwable th) {
				
			}
		}
	}
}
