/*
 * Delivers a message as internal notes by copying it into u_note with one INSERT ... SELECT,
 * creating one note for each active user whose id appears as an address with state '1' in
 * u_message_addr. init must run first to take the JDBC connection from the JSON config. send then
 * binds the attachment path and the message id and records the number of inserted rows as the
 * success count. On any failure it logs the error and throws with all of the message's addresses.
 */
package nds.monitor.ext;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import nds.log.Logger;
import nds.log.LoggerManager;

import org.json.JSONObject;

/**
 * 直接写入u_note.
 */
public class NoticeSender implements MessageSender {
	private static Logger logger = LoggerManager.getInstance().getLogger(NoticeSender.class.getName());
	private Connection connection;
	
	@Override
	public void init(JSONObject jsonObj) throws Exception {
		// The connection comes from the caller; send uses it but only closes its own statement.
		connection = (Connection)jsonObj.get("connection");
	}

	@Override
	public String getStatus() {
		return "As sound as fiddle";
	}

	@Override
	public void send(Message msg) throws MessageSendException {
		if (msg.getRecipientCount() == 0) {
			throw new MessageSendException("No recipients");
		}
		
		PreparedStatement statement = null;
		try {
			// Addresses are matched to users by turning the address text into a number, and
			// startdate is stored as a YYYYMMDD number built from today's date.
			statement = connection.prepareStatement("insert into u_note(id, ad_client_id, ad_org_id, isactive, no, title, priorityrule, user_id," + 
					" startdate, ownerid, modifierid, creationdate, modifieddate,docstatus, fileurl, description)" + 
				" select get_sequences('u_note'), m.ad_client_id,m.ad_org_id,'Y','MSG'|| m.id, m.subject, m.priorityrule, u.id, " + 
					"to_number(to_char(sysdate,'YYYYMMDD')), m.ownerid, m.ownerid,sysdate,sysdate,'INIT'," + 
					"?, nvl(m.body_html, m.body_text) " + 
				"from u_message m,u_message_addr a, users u where m.id=? " + 
					"and a.u_message_id=m.id and a.addr is not null and a.state='1' " + 
					"and u.id=to_number(a.addr) and u.isactive='Y'");
			
			if (msg.getAttachURL() == null) {
				statement.setNull(1, Types.VARCHAR);
			}
			else {
				// When the message carries a monitor id above zero, the attachment path is
				// URL-encoded and served through the MFile servlet; otherwise it is stored as
				// given.
				if (msg.getAdMonitorId() > 0) {
					statement.setString(1, "/servlets/binserv/MFile?f=" + URLEncoder.encode(msg.getAttachURL(), "UTF-8"));
				}
				else {
					statement.setString(1, msg.getAttachURL());
				}
			}
			statement.setInt(2, msg.getId());
			
			// The row count is the number of notes written, e.g. 4 addresses of which 3 belong to
			// active users gives 3.
			int count = statement.executeUpdate();
			msg.setSuccessCount(count);           
		}
		catch (Throwable t) {
			logger.error("Fail to send notice with id=" + msg.getId(), t);
			
			// Every address of the message goes into the exception, so a failed insert reports all
			// recipients.
			RecipientAddress[] ra = new RecipientAddress[msg.getAddresses().size()];
			for (int i = 0; i < ra.length; i++) {
				ra[i] = msg.getAddresses().get(i);
			}
			
			throw new MessageSendException(t.getMessage(), t, null, ra, null);
		}
		finally {
			try {
				// Errors while closing are ignored so they cannot replace the exception thrown
				// above.
				statement.close();
			}
			catch (Throwable t) {}
		}		
	}

	
}
