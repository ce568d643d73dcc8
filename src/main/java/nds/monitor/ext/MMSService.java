/*
 * Submits MMS records from u_mms and synchronises their delivery states. createMessageAndSend
 * locks a submitted record and calls createMessage to build a u_message with one address row per
 * recipient from the record's filter. It then checks the size of the XML built by toMMSXML, marks
 * the record sent, and dispatches the event now or leaves it for its scheduled time. doIt, run as
 * a server process, polls the SMS web service for delivery reports, updates the address states,
 * then recounts successes per message. All database work runs on the caller's connection, except
 * in doIt, which opens and closes its own.
 */
package nds.monitor.ext;

import com.sylazo.webservice.esmsserviceClient;
import com.sylazo.webservice.esmsservicePortType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import nds.control.web.AttachmentManager;
import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.Client;
import nds.schema.ClientManager;
import nds.schema.Filter;
import nds.schema.TableManager;
import nds.util.Attachment;
import nds.util.B64Code;
import nds.util.Configurations;
import nds.util.FileUtils;
import nds.util.NDSException;
import nds.util.Tools;
import nds.util.Validator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MMSService extends SvrProcess
{
	private static Logger logger = LoggerManager.getInstance()
			.getLogger(MMSService.class.getName());
	/**
	 * Read from the configuration in minutes and converted to seconds: 10 becomes 600, and a
	 * missing value becomes 1800.
	 */
	private int transactionTimeout; // in seconds

	public MMSService()
	{
		Configurations configs = (Configurations) WebUtils
				.getServletContextManager().getActor("nds.web.configs");
		transactionTimeout = Tools.getInt(
				configs.getProperty("controller.transaction.timeout"), -1);
		if (transactionTimeout != -1)
			transactionTimeout *= 60;
		else
			this.transactionTimeout = 30 * 60;
	}

	/* (non-Javadoc)
	 * @see nds.process.SvrProcess#internalTransaction()
	 */
	@Override
	public boolean internalTransaction()
	{
		// Tells SvrProcess not to wrap doIt in its own transaction.
		return false;
	}

	/**
	 * Every failure throws, so a returned map always holds code 1 and the dispatch or scheduling
	 * message.
	 */
	public static HashMap createMessageAndSend(int id, int submitterId,
			Connection conn) throws Exception
	{
		Configurations configs = (Configurations) WebUtils
				.getServletContextManager().getActor("nds.web.configs");
		int transactionTimeout = Tools.getInt(
				configs.getProperty("controller.transaction.timeout"), -1);
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		HashMap map = new HashMap();
		map.put("code", 0);
		try
		{
			// The literal 'mms' fills the channel column and the two nulls keep later column
			// positions fixed. FOR UPDATE locks the row on this connection, and only status 1 rows
			// owned by the submitter qualify; otherwise NDSException is thrown.
			ps = conn.prepareStatement("select id,no,'mms',priorityrule,title,recipients,null,null,scheduletime,ownerid,status,ad_client_id,HANDLETIME from u_mms t where t.id=? and t.ownerid=? and status=1 for update");
			ps.setInt(1, id);
			ps.setInt(2, submitterId);
			rs = ps.executeQuery();
			if (!rs.next())
			{
				throw new NDSException("要求彩信未提交并且操作人是创建人");
			}
			String eventNo = rs.getString(2);
			String channelId = rs.getString(3);
			String priorityRule = rs.getString(4);
			String title = rs.getString(5);
			// The recipients column, a clob or a string, is the filter text, while the body text
			// is just the record id.
			String  text = QueryUtils.parseClobOrString(rs.getObject(6));
			String bodyText = String.valueOf(id);
			Date scheduleTime = rs.getTimestamp(9);
			// A null schedule means "now", which later sends it through the immediate dispatch
			// branch.
			if (scheduleTime == null) {
				scheduleTime = new Date();
			}
			int ownerId = rs.getInt(10);
			int approved = rs.getInt(11);
			int adClientId = rs.getInt(12);
			
			// counts[0] is the number of recipients inserted and counts[1] is the new u_message
			// id.
			int[] counts = MMSService.createMessage(id,eventNo, channelId, priorityRule, title, text, bodyText, scheduleTime, ownerId, adClientId, conn);
			int recipientCount = counts[0];
			int messageId = counts[1];
			
			//
			// 返回提示
			//
			if (recipientCount == 0)
			{
				throw new NDSException(
						"设置的接受人都不能收到当前信息，请结合通知类型进行检查");
			}
			
			if (true) {
				// The XML is built with an empty phone and the message id as spnumber only to
				// measure its length against portal.mms.length; the same parameter limits
				// MMSSender.
				String xml = MMSService.toMMSXML(id, messageId, conn, "").asXML();
				int messageLimit = Tools.getInt((String)QueryEngine.getInstance().doQueryOne("select value from ad_param a where ad_client_id=? and name='portal.mms.length'", new Object[]{adClientId}, conn), MMSSender.DEFAULT_MMS_LENGTH);
				if (xml.length() > messageLimit)
					throw new NDSException("彩信长度(" + xml.length() + ")超过阈值(" + messageLimit + "), 请用小图片或减少文字");
			}
			
			// Status becomes 2 before dispatch, so the record no longer matches the status=1 query
			// on a second submission.
			QueryEngine.getInstance().executeUpdate("update u_mms set status=2, modifieddate=sysdate, modifierid=? where id=?",new Object[]{submitterId, id}, conn);
			String message;
			// A schedule time at or before now dispatches the "U_MMS.<no>" event immediately; a
			// later time only returns a notice.
			if (scheduleTime.getTime() <= System.currentTimeMillis())
			{
				//
				// 发送消息
				//
				MessageDispatcher dispatcher = new MessageDispatcher();
				dispatcher.setupForEvent("U_MMS." + eventNo, adClientId, conn);
				message = dispatcher.dispatch(true);
			}
			else
			{
				message = "彩信将随后自动送出";
			}
			map.put("code", 1);
			map.put("message", message);
		}
		finally
		{
			// Close errors are swallowed so they cannot hide an exception already thrown from the
			// try block.
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Throwable t)
			{
			}

			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		return map;
	}
	
	/**
	 * Saves one u_message for the single channel, inserts one address per row of the template's
	 * recipient SQL, then rewrites recipient counts on u_message and u_mms. Returns {recipients
	 * inserted, u_message id}.
	 */
	private static int[] createMessage(int id, String eventNo, String channel, String priority, String title, 
			String text, String bodyText, Date scheduleTime, int owner, int adClientId, Connection conn) throws Exception {
		PreparedStatement mstmt = null;
		PreparedStatement astmt = null;
		ResultSet rs = null;
		int recipientCount = 0;
		int[] ids;
		try
		{
			// 设置变量
			mstmt = Message.getMsgInsertStatement(conn);
			astmt = Message.getAddrInsertStatement(conn);
			MessageType messageType = MessageType.parse(channel);

		    // The filter is evaluated in a session for the owner, so recipients are resolved for
		    // that user.
		    QuerySession session = QueryUtils.createQuerySession(owner, 0, "null", TableManager.getInstance().getDefaultLocale());
		    final MessageTemplate template = new MessageTemplate(title, bodyText, bodyText, new Filter(text),session);
		    final Message message = new Message();
			message.setAdClientId(adClientId);
			message.setActive(true);
			message.setAdMonitorId(-1);
			message.setSubject(title);
			message.setBodyHTML(new StringBuffer(bodyText));
			message.setBodyText(new StringBuffer(bodyText));
			message.setCreationDate(new Date());
			message.setEventInfo("U_MMS." + eventNo);
			message.setOwnerId(owner);
			message.setRecipientCount(0);
			message.setScheduleTime(scheduleTime);
			message.setPriorityRule(priority);
			
			
			MessageType[] tt = new MessageType[]{messageType};
			// saveNew returns ids, and ids[0] is used as the u_message id for addresses and
			// counts.
			ids = message.saveNew(mstmt, tt);
			rs = conn.createStatement().executeQuery(template.getRecipientSQL());
			while (rs.next()) {
				// Recipient SQL columns: 1 int, 2, 4 and 5 strings, 6 int; column 3 is passed only
				// when column 7 is "Y", else -1. Each insertAddress result is added to
				// recipientCount.
				recipientCount += message.insertAddress(astmt, ids, new RecipientAddress(rs.getInt(1), rs.getString(2), rs.getString(4), rs.getString(5), "Y".equals(rs.getString(7)) ? rs.getInt(3) : -1, rs.getInt(6)), tt);
			}
			// Closing the statement closes its result set too; finally checks isClosed so this is
			// not repeated.
			rs.getStatement().close(); // 连同结果集一起关闭
			
			// RECIPIENT_CNT is recounted from u_message_addr rows rather than taken from
			// recipientCount.
			QueryEngine.getInstance().executeUpdate("update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?", new Object[]{ids[0]}, conn);
			QueryEngine.getInstance().executeUpdate("update u_mms m set HANDLETIME=sysdate, RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=?) where m.id=?", new Object[]{ids[0],id}, conn);
		}
		finally
		{
			try
			{
				if (rs != null && !rs.isClosed())
					rs.getStatement().close();
			}
			catch (Throwable t)
			{
			}

			if (astmt != null)
			{
				try
				{
					astmt.close();
				}
				catch (Throwable t)
				{
				}
			}

			if (mstmt != null)
			{
				try
				{
					mstmt.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		
		return new int[]{recipientCount, ids[0]};
	}
	
	/**
	 * Builds an <mms> document with subject, phone, an empty chid, spnumber and up to ten pages,
	 * each from one img/txt column pair of the u_mms row.
	 */
	public static Document toMMSXML(int id, int spNumber, Connection conn, String phone) throws Exception {
		List rows = QueryEngine.getInstance().doQueryList("select no, title, ad_client_id, img1,txt1, img2,txt2,img3,txt3,img4,txt4,img5,txt5,img6,txt6,img7,txt7,img8,txt8,img9,txt9,img10,txt10 from u_mms where id=?", new Object[]{id},conn);
		if (rows.size() == 0) {
			throw new NDSException("彩信id=" + id + " 未找到");
		}
		
		List row = (List)rows.get(0);
		Document doc = DocumentHelper.createDocument();
		
		AttachmentManager attachmentManager = (AttachmentManager)WebUtils.getServletContextManager().getActor("nds.web.AttachmentManager");
		// The row's ad_client_id selects the client, whose domain prefixes the attachment paths
		// below.
		Client client = ClientManager.getInstance().getClient(Tools.getInt(row.get(2), -1));
		
		Element elMm = doc.addElement("mms");
		elMm.addElement("subject").addText((String)row.get(1));
		elMm.addElement("phone").addText(phone);
		elMm.addElement("chid").addText("");
		elMm.addElement("spnumber").addText(String.valueOf(spNumber));
		Element elPages = elMm.addElement("pages");
		
		// Pair i reads image column 3+2i and text column 4+2i: i=0 gives img1 and txt1, i=9 gives
		// img10 and txt10.
		for (int i = 0; i < 10; i++) {
			String photo = (String)row.get(3 + 2 * i);
			String text;
			// A page with a 10 duration is added only when its text or its image is set, and an
			// empty pair adds nothing.
			if (!Validator.isNull(text = (String)row.get(3 + 2 * i + 1)) || !Validator.isNull(photo)) {
				Element elPage = elPages.addElement("page").addAttribute("dur", "10");
				if (Validator.isNotNull(text)) {
					elPage.addElement("text").addText(String.valueOf(text));
				}
				
				if (Validator.isNotNull(photo)) {
					// The image is found by client domain plus "/U_MMS/IMG<n>" and the record id;
					// the file bytes are base64 encoded, and the lowercased extension becomes the
					// type attribute.
					Attachment att = attachmentManager.getAttachmentInfo(client.getDomain() + "/U_MMS/IMG" + (i+1), String.valueOf(id), -1);
					elPage.addElement("img").addAttribute("type", att.getExtension().toLowerCase()).addText(String.valueOf(B64Code.encode(FileUtils.getFileContent(attachmentManager.getAttachmentFile(att).getAbsolutePath()))));
				}
			}
		}
		logger.debug(doc.asXML());
		return doc; 
	}
	
	/*
	 * 同步彩信发送结果
	 * 
	 * (non-Javadoc)
	 * @see nds.process.SvrProcess#doIt()
	 */
	protected String doIt() throws Exception
	{
		// Delivery reports are fetched with the account and password from the web configuration.
		esmsservicePortType client = new esmsserviceClient().getesmsserviceHttpPort();
		Configurations configs = (Configurations) WebUtils
			.getServletContextManager().getActor("nds.web.configs");
		String mmsAccountId = configs.getProperty("mms.account"); 
		String mmsPassword = configs.getProperty("mms.password");
		
		Connection conn = null;
		long currentTime = System.currentTimeMillis();
		int count = 0;
		int countOfRecipient = 0;
		String message = null;
		try
		{
			conn = QueryEngine.getInstance().getConnection();
			HashSet messageIds = new HashSet();
			boolean running = true;
			// Polls repeatedly until the service returns "0"; unparsable XML or a reply without
			// smsResult/result nodes also ends the loop.
			while (running)
			{
				String mmsStates = client.getMmsStates(mmsAccountId, mmsPassword);
				logger.debug(mmsStates);
				if ("0".equals(mmsStates))
				{
					running = false;
					break;
				}
				Document doc = null;
				try {
					doc = DocumentHelper.parseText(mmsStates);
				}
				catch (DocumentException e) {
					logger.error("Fail to parse xml:" + mmsStates, e);
					break;
				}
				List results;
				if ((results = doc.selectNodes("//smsResult/result")) == null || results.size() <= 0) {
					break;
				}
				for (int i = 0; i < results.size(); i++) {
					Element result = (Element)results.get(i);
					String spNumber = result.selectSingleNode("spnumber").getText();
					String phone = result.selectSingleNode("phone").getText();
					String status = result.selectSingleNode("status").getText();
					String sendTime = result.selectSingleNode("sendtime").getText();
					logger.debug("spnumber=" + spNumber + ", phone=" + phone + ", status=" + status + ", sendtime=" + sendTime);
					// DELIVRD sets address state "2" and any other status sets "4".
					boolean _success = "DELIVRD".equals(status);
					// spnumber carries the u_message id, because createMessageAndSend passes the
					// message id as spNumber to toMMSXML.
					int messageId = Tools.getInt(spNumber, -1);
					
					int cnt = QueryEngine.getInstance().executeUpdate("update u_message_addr set state=? where u_message_id=? and addr=?", new Object[]{_success ? "2" : "4", messageId, phone}, conn);
					// Exactly one matching address is expected; other counts are logged but still
					// added to countOfRecipient.
					if (cnt != 1) {
						logger.warning("Update " + cnt + " records for u_message_addr( u_message_id=" + messageId + ", phone=" + phone);
					}
					// The set collapses repeated reports for one message, so each message is
					// recounted once after polling.
					messageIds.add(messageId);
					countOfRecipient += cnt;
				}
			}
			Iterator it = messageIds.iterator();
			while (it.hasNext()) {
				int messageId = ((Integer) it.next()).intValue();
				// success_cnt counts addresses in state '2', the delivered state set above.
				QueryEngine.getInstance().executeUpdate("update u_message u set handletime=sysdate,  success_cnt=(select count(*) from u_message_addr b where b.u_message_id=u.id and b.state='2') where id=?",
								new Object[] { messageId }, conn);
				count++;
			}
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		
		// When no message was updated the result message stays null.
		if (count != 0) {
			message = "共" + count + " 条消息被更新状态, " + countOfRecipient + " 个手机的实际接收情况被确认";
		}
		return message;
	}

	protected void prepare()
	{
	}
}
