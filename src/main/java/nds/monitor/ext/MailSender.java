/*
 * Sends one Message as an HTML or plain-text email through a JavaMail Session that init looks up
 * by JNDI name, with sender defaults taken from the web configuration. init must run before send
 * or getStatus, since both use the stored session. send builds an HtmlEmail from the message's
 * sender, recipients, body, priority and an optional attachment, then records the success count on
 * the message. If the mail layer reports a SendFailedException, matchRecipients maps the failed,
 * unsent and sent addresses back to the message's RecipientAddress objects so the caller learns
 * which recipients got the mail.
 */
package nds.monitor.ext;

import com.Ostermiller.util.CGIParser;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.mail.Address;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.naming.InitialContext;

import nds.control.web.AttachmentManager;
import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.MonitorManager;
import nds.schema.Column;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.Attachment;
import nds.util.Configurations;
import nds.util.NDSRuntimeException;
import nds.util.Tools;
import nds.util.Validator;

import org.apache.commons.mail.HtmlEmail;
import org.json.JSONObject;

/**
 * Send email via mail/MailSession
 */
public class MailSender implements MessageSender {
	private static Logger logger = LoggerManager.getInstance().getLogger(
			MailSender.class.getName());
	
	/**
	 * Set from configuration in init; a null value means no bounce address is set on outgoing
	 * mail.
	 */
	private String returnPath;
	/**
	 * Used as the sender when the message has no owner email; if it is also empty, send falls back
	 * to a fixed placeholder address.
	 */
	private String defaultFrom;
	
	private Session mailSession;
	private boolean debug;
	
	@Override
	public void init(JSONObject def) throws Exception {
		Configurations cfg = (Configurations) WebUtils.getServletContextManager().getActor("nds.web.configs");
		this.returnPath = cfg.getProperty("email.returnpath");
		this.defaultFrom = cfg.getProperty("email.default.from");
		this.debug = "true".equals(cfg.getProperty("email.debug"));
		String jndiName = cfg.getProperty("jndi.mailsession", "mail/MailSession");

		// The Session comes from the container's naming context, so the SMTP host and credentials
		// are defined there, not here.
		this.mailSession = (Session) new InitialContext().lookup(jndiName);
	}
	/**
	 * Get the transport connection status of the mail session
	 * @return
	 */	
	@Override
	public String getStatus(){
		try {
			// Any failure, including a null session when init was not called, is caught below and
			// turned into a status string.
			if(mailSession.getTransport().isConnected()){
				return "Connected";
			}else {
				return "Not connected yet";
			}
		}catch (Throwable t) {
			logger.error("Fail to check connection status of transport of mail session", t);
			return "Fail to get connection status:"+t;
		}
	}
	/**
	 * send an email
	 * @param msg
	 * @throws MessageSendException
	 */
	@Override
	public void send(Message msg)  throws MessageSendException{
		int size = msg.getRecipientCount();
		// Recipient count is a stored field on the message, not the size of the address list, so
		// both must be kept in agreement by whoever fills the message.
		if(size == 0){
			throw new MessageSendException("No recipients");
		}
		
		HtmlEmail email = new HtmlEmail();
		
		try {
			/**
			 * set SMTP properties in mail session:
			 */
			email.setDebug(debug);
			email.setMailSession(mailSession);
			email.setCharset("GBK");
			/**
			 * Set email headers;
			 */
			
			email.addHeader("X-Mailer", "AgileMailer 4.1");
			
			email.addHeader("X-U-Message-ID", String.valueOf(msg.getId()));
			int priorityRule;
			// The rule is read as an int with 3 as the default passed in; for example "1" gives
			// X-Priority 1, "5" gives 5, and "3" or an unparsable value adds no header.
			if((priorityRule=Tools.getInt(msg.getPriorityRule(),3))<3){
				/**
				 * high priority
				 */
				email.addHeader("X-Priority", "1");
			}else if (priorityRule > 3){
				/**
				 * low priority
				 */
				email.addHeader("X-Priority", "5");
			}
			if(returnPath != null){
				email.setBounceAddress(returnPath);
			}
			String from = msg.getOwnerEmail();
			// Sender falls back in order: owner email, configured default, then a placeholder, so
			// setFrom always gets a non-empty address.
			if(Validator.isNull(from)){
				from = defaultFrom;
			}
			if(Validator.isNull(from)){
				from = "none@none.com";
			}
			String fromDesc = msg.getOwnerDesc();
			if(Validator.isNull(fromDesc)){
				fromDesc = from;
			}
			
			email.setFrom(from,fromDesc,"GBK");
			
			RecipientAddress addr;
			String desc;
			List<RecipientAddress> addresses = msg.getAddresses();
			for(int index = 0; index < addresses.size();index++){
				addr = addresses.get(index);
				desc = addr.getDesc();
				if(Validator.isNull(desc)){
					desc = addr.getAddress();
				}
				// Recipients whose position is anything other than POSITION_TO are added as CC.
				if(addr.getPosition() == RecipientAddress.POSITION_TO){
					email.addTo(addr.getAddress(), addr.getDesc(), "GBK");
				}else {
					email.addCc(addr.getAddress(), addr.getDesc(), "GBK");
				}
			}
			
			email.setSubject(msg.getSubject());
			
			StringBuffer body = msg.getBodyHTML();
			// HTML takes precedence; the text part is then only a notice for clients without HTML,
			// and if both bodies are empty the text becomes "Hi".
			if(body == null || body.length() == 0){
				body = msg.getBodyText();
				if(body == null || body.length() == 0){
					email.setTextMsg("Hi");
				}else {
					email.setTextMsg(body.toString());
				}
			}else{
				email.setHtmlMsg(body.toString());
				email.setTextMsg("Your email client does not support HTML messages");
			}
			
			/**
			 * attach
			 */
			if(msg.getAttachURL() != null){
				// A positive monitor id means the attach URL is a path relative to that client's
				// monitor root folder; otherwise it is parsed as an attachment download URL.
				if(msg.getAdMonitorId() > 0){
					/**
					 * attach from file resource
					 */
					File file = new File(MonitorManager.getInstance().getMonitorRootFolder(WebUtils.getClientDomain(msg.getAdClientId()))+File.separator+msg.getAttachURL());
					String attachName = MimeUtility.encodeText(msg.getAttachFileName(),"GBK",null);
					
					// A missing file is only logged, and the email is still sent without the
					// attachment.
					if(file.exists()){
						email.attach(file.toURI().toURL(), attachName, null);
					}else{
						logger.warning("Fail to find file "+file.getAbsolutePath()+" as attach for email msg id="+msg.getId());
					}
				}else {
					/**
					 * attach from url
					 */
					attachFromUrl(email, msg);
				}
			}
			email.send();
			// On success every address in the list counts as delivered.
			msg.setSuccessCount(addresses.size());
		}catch (Exception e) {
			logger.debug("send fail", e);
			Throwable cause = e.getCause();
			// Only a SendFailedException cause carries per-address results; any other failure is
			// wrapped as an unchecked exception with no partial counts.
			if(cause instanceof SendFailedException){
				SendFailedException sfe = (SendFailedException)cause;
				
				RecipientAddress[] recipientInvalids = matchRecipients(sfe.getInvalidAddresses(), msg);
				RecipientAddress[] recipientUnsends = matchRecipients(sfe.getValidUnsentAddresses(), msg);
				RecipientAddress[] addrSents = matchRecipients(sfe.getValidSentAddresses(), msg);
				msg.setSuccessCount(addrSents==null?0:addrSents.length);
				throw new MessageSendException(e.getMessage(), e, addrSents, recipientUnsends, recipientInvalids);
			}else{
				throw new NDSRuntimeException(e.getMessage(),e);
			}
		}
	}
	/**
	 * Resolves the attachment from the query string after the attach servlet path, for example
	 * table=12&column=34&objectid=56, looks up the table and column, and asks AttachmentManager
	 * for the stored file under the client domain, table and column path. URLs without the servlet
	 * path are ignored without error.
	 */
	private static void attachFromUrl(HtmlEmail email, Message msg) throws Exception{
		/**
		 * 根据URL参数查找附件
		 */
		String url = msg.getAttachURL();
		String token = "servlets/binserv/Attach?";
		int index = url.indexOf(token);
		if(index < 0) return;
		
		int clientId = msg.getAdClientId();
		String params = url.substring(index+token.length());
		CGIParser parser = new CGIParser(params,"UTF-8");
		Enumeration<String> names = parser.getParameterNames();
		HashMap<String,String> paramMap = new HashMap<String,String>();
		while(names.hasMoreElements()){
			String name = names.nextElement();
			paramMap.put(name, parser.getParameter(name));
		}
		
		int tableId = Tools.getInt(paramMap.get("table"),-1);
		int columnId = Tools.getInt(paramMap.get("column"),-1);
		int objId = Tools.getInt(paramMap.get("objectid"),-1);
		
		TableManager tm = TableManager.getInstance();
		// A missing table or unknown column id stops the send with an exception, which send wraps
		// as a runtime failure.
		if(tableId==-1){
			throw new IllegalArgumentException("table not found in:"+url);
		}
		Table table = tm.getTable(tableId);
		
		Column col = null;
		if((col = tm.getColumn(columnId))==null){
			throw new IllegalArgumentException("column not found in:"+url);
		}
		
		AttachmentManager am = (AttachmentManager)WebUtils.getServletContextManager().getActor("nds.web.AttachmentManager");
		Attachment attachInfo = am.getAttachmentInfo(WebUtils.getClientDomain(clientId)+File.separator+table.getRealTableName()+"/"+col.getName(),objId+"",-1);
		File attachFile = am.getAttachmentFile(attachInfo);
		if(attachFile.exists()){
			String desc = MimeUtility.encodeText(attachInfo.getOrigFileName(),"GBK",null);
			email.attach(attachFile.toURI().toURL(), desc, null);
		}else{
			logger.warning("Fail to find file "+attachFile.getAbsolutePath()+" as attach for email msg id="+msg.getId());
		}
	}
	/**
	 * Returns an array parallel to addrs: for addresses {x@a, y@b} where only y@b is in the
	 * message, the result is {null, recipient of y@b}; a null input returns null. Matching
	 * compares the bare address string, ignoring any personal name.
	 */
	private static RecipientAddress[] matchRecipients(Address[] addrs, Message msg){
		if(addrs == null) return null;
		
		List<RecipientAddress> tos = msg.getAddresses();
		RecipientAddress[] returnValue = new RecipientAddress[addrs.length];
		Address addr;
		String addrStr;
		for(int index = 0; index< addrs.length;index++){
			addr = addrs[index];
			addrStr = addr instanceof InternetAddress ? ((InternetAddress)addr).getAddress() : addr.toString();
			for(int tolen = 0; tolen < tos.size(); tolen++){
				if(addrStr.equals(tos.get(tolen).getAddress())){
					returnValue[index] = tos.get(tolen);
					break;
				}
			}
		}
		return returnValue;
	}
}
