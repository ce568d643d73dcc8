/*
 * Holds one outgoing message, its sender and body fields and its list of RecipientAddress entries,
 * and writes it to the u_message and u_message_addr tables. Callers prepare statements with
 * getMsgInsertStatement and getAddrInsertStatement, call saveNew once to insert one message row
 * per MessageType, then call insertAddress for each recipient with the ids and types array that
 * saveNew used. MailSender reads the sender, priority, body and attachment fields and writes back
 * the success count.
 */
package nds.monitor.ext;

import com.liferay.util.Validator;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nds.query.QueryEngine;
import nds.util.NDSException;

public class Message {

	/**
	 * Stays -1 until assigned with setId; saveNew returns generated ids but does not store them
	 * here.
	 */
	private int id = -1;
	private MessageType type;
	private int adClientId;
	private int ownerId;
	private String ownerEmail;
	private String ownerDesc;
	private String priorityRule;
	private String subject;
	private StringBuffer bodyText;
	private StringBuffer bodyHTML;
	private String attachURL;
	private String attachFileName;
	private String attachContentType;
	private int recipientCount;
	private int successCount;
	private Date creationDate;
	private Date scheduleTime;
	private Date handleTime;
	private String state;
	private String errMsg;
	private boolean active;
	private int adMonitorId;
	private String eventInfo;
	
	/**
	 * getAddresses returns this list itself, so callers that change the returned list change the
	 * message.
	 */
	private ArrayList<RecipientAddress> addresses = new ArrayList<RecipientAddress>();
	public void addAddress(RecipientAddress address){
		this.addresses.add(address);
	}
	public List<RecipientAddress> getAddresses(){
		return this.addresses;
	}
	/**
	 * 排重
	 * @return
	 */
	public List<RecipientAddress> getDistinctAddresses2(){
		// The map is used only as a set of seen address strings; the first RecipientAddress for
		// each address is kept and list order is preserved, so a, b, a yields a, b.
		HashMap<String,RecipientAddress> cache = new HashMap<String,RecipientAddress>();
		ArrayList<RecipientAddress> retval = new ArrayList<RecipientAddress>();
		if(this.addresses != null){
			String key;
			for(RecipientAddress addr:addresses){
				key = addr.getAddress();
				if(!cache.containsKey(key)){
					cache.put(key, null);
					retval.add(addr);
				}
			}
		}
		return retval;
	}
	/**
	 * 
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public static PreparedStatement getMsgInsertStatement(Connection conn)throws Exception{
		// Eighteen placeholders; saveNew fills all except id and msgtype once, then sets those two
		// for each row.
		String SQL = "insert into u_message(id, ad_client_id, ownerid, msgtype,subject,body_text,body_html,attachurl,attachfilename, attachcontype,"+
		"recipient_cnt,creationdate,scheduletime,state,isactive,ad_monitor_id,eventinfo,priorityrule) "+
		"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		return conn.prepareStatement(SQL);
	}
	
	public static PreparedStatement getAddrInsertStatement(Connection conn)throws Exception{
		// The id comes from a database sequence call inside the SQL, so only the seven remaining
		// columns are parameters.
		String SQL = "insert into u_message_addr(id, ad_client_id,u_message_id,  u_recipient_id,addr,description,rectype,state) "+
		"values(get_sequences('u_message_addr'),?,?,?,?,?,?,?)";
		return conn.prepareStatement(SQL);
	}
	
	/**
	 * @param ps
	 * @return array of generated pk.
	 * @throws Exception
	 */
	public int[] saveNew(PreparedStatement ps, MessageType[] types)throws Exception{
		Clob body1 = null;
		Clob body2 = null;
		// One id per type, in the same order as types; an empty types array inserts nothing and
		// returns an empty array.
		int[] newId = new int[types.length]; 
		QueryEngine engine = QueryEngine.getInstance();
		try{
			ps.setInt(2, this.adClientId);
			ps.setInt(3, this.ownerId);
			
			ps.setString(5, this.subject);
			body1 = engine.getClob(this.bodyText, ps.getConnection());
			body2 = engine.getClob(this.bodyHTML, ps.getConnection());
			ps.setClob(6, body1);
			ps.setClob(7, body2);
			ps.setString(8, this.attachURL);
			ps.setString(9, this.attachFileName);
			ps.setString(10, this.attachContentType);
			ps.setInt(11, this.recipientCount);
			
			// creationDate must be set before calling, since it is dereferenced without a null
			// check.
			ps.setTimestamp(12, new java.sql.Timestamp(this.creationDate.getTime()));
			// A missing schedule time defaults to now and is also stored back into this object.
			if(this.scheduleTime == null){
				this.scheduleTime = new Date();
			}
			ps.setTimestamp(13, new java.sql.Timestamp(this.scheduleTime.getTime()));
			
			// New rows always start with state "1" and active flag "Y".
			ps.setString(14, "1");
			ps.setString(15, "Y");
			// Zero and above are written as given; negative values are stored as SQL NULL.
			if(this.adMonitorId > -1){
				ps.setInt(16,this.adMonitorId);
			}else {
				ps.setNull(16, Types.INTEGER);
			}
			ps.setString(17, this.eventInfo);
			ps.setString(18,this.priorityRule);
			
			// For types {MAIL, SMS} this inserts two rows sharing every column except id and
			// msgtype, each id fetched from the U_MESSAGE sequence.
			for(int index = 0; index<types.length;index++){
				newId[index] = engine.getSequence("U_MESSAGE", ps.getConnection());
				ps.setInt(1, newId[index]);
				ps.setString(4, types[index].getType());
				ps.executeUpdate();
			}
		}finally{
			// Both CLOBs are freed even if an insert fails, and errors from free are ignored so
			// they cannot hide the original exception.
			if(body1!= null){
				try{body1.free(); }catch(Throwable t){}
			}
			if(body2 != null){
				try{body2.free();}catch(Throwable t){}
			}
		}
		return newId;
	}
	/**
	 * 
	 * @param ps
	 * @param identitys
	 * @return insert number
	 * @throws Exception
	 */
	public int insertAddress(PreparedStatement ps, int[] identitys,RecipientAddress address,
			MessageType[] types)throws Exception{
		int returnValue = 0;
		// identitys and types are read by the same index, so they must be the parallel arrays from
		// saveNew; the loop length comes from identitys.
		for(int index = 0; index < identitys.length ; index++){
			ps.setInt(1, this.adClientId);
			ps.setInt(2,identitys[index]);
			ps.setInt(3, address.getRecipientId());
			/**
			 * Set field 4, which may be an phone address,an email address, or a user_id
			 */
			String fourth = null;
			// The address column depends on the row's type: phone for SMS, SMS2 and MMS, email for
			// MAIL, and the user id for NOTICE and CHAT when it is 1 or more.
			if (types[index].equals(MessageType.SMS) || types[index].equals(MessageType.SMS2)
					||types[index].equals(MessageType.MMS)) {
				fourth = address.getPhone();
			}else if (types[index].equals(MessageType.MAIL)) {
				fourth = address.getEmail();
			} else if (types[index].equals(MessageType.NOTICE)
					|| types[index].equals(MessageType.CHAT)) {
				int uId = address.getUserId();
				fourth = uId < 1 ? null : String.valueOf(uId);
			}else {
				// An unknown type aborts the loop, but rows already inserted for earlier indexes
				// are not undone here.
				throw new NDSException("Unsupported message type:" + types[index].getType());
			}
			// A recipient lacking the needed address for a type gets no row for it and is not
			// counted; for ids {101, 102} with types {MAIL, NOTICE}, a recipient with an email but
			// user id 0 yields one row and returns 1.
			if(Validator.isNull(fourth)) continue;
			
			ps.setString(4,fourth);
			ps.setString(5,address.getDesc());
			ps.setString(6, String.valueOf(address.getPosition()));
			ps.setString(7,"1");
			ps.executeUpdate();
			returnValue ++;
		}
		return returnValue;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public MessageType getType() {
		return type;
	}
	public void setType(MessageType type) {
		this.type = type;
	}
	public int getAdClientId() {
		return adClientId;
	}
	public void setAdClientId(int adClientId) {
		this.adClientId = adClientId;
	}
	public int getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public StringBuffer getBodyText() {
		return bodyText;
	}
	public void setBodyText(StringBuffer bodyText) {
		this.bodyText = bodyText;
	}
	public StringBuffer getBodyHTML() {
		return bodyHTML;
	}
	public void setBodyHTML(StringBuffer bodyHTML) {
		this.bodyHTML = bodyHTML;
	}
	public String getAttachURL() {
		return attachURL;
	}
	public void setAttachURL(String attachURL) {
		this.attachURL = attachURL;
	}
	public String getAttachFileName() {
		return attachFileName;
	}
	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}
	public String getAttachContentType() {
		return attachContentType;
	}
	public void setAttachContentType(String attachContentType) {
		this.attachContentType = attachContentType;
	}
	public int getRecipientCount() {
		return recipientCount;
	}
	public void setRecipientCount(int recipientCount) {
		this.recipientCount = recipientCount;
	}
	public int getSuccessCount() {
		return successCount;
	}
	/**
	 * MailSender sets this after a send, to the list size on success or to the number of confirmed
	 * addresses on a partial failure.
	 */
	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	public Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public Date getScheduleTime() {
		return scheduleTime;
	}
	public void setScheduleTime(Date scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public Date getHandleTime() {
		return handleTime;
	}
	public void setHandleTime(Date handleTime) {
		this.handleTime = handleTime;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * MailSender treats values above zero as a monitor whose folder holds the attachment, while
	 * saveNew stores zero as a real value.
	 */
	public int getAdMonitorId() {
		return adMonitorId;
	}
	public void setAdMonitorId(int adMonitorId) {
		this.adMonitorId = adMonitorId;
	}
	public String getEventInfo() {
		return eventInfo;
	}
	public void setEventInfo(String eventInfo) {
		this.eventInfo = eventInfo;
	}
	public String getOwnerEmail() {
		return ownerEmail;
	}
	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}
	/**
	 * Parsed by MailSender as an int where values below 3 mean high priority and above 3 mean low.
	 */
	public String getPriorityRule() {
		return priorityRule;
	}
	public void setPriorityRule(String priorityRule) {
		this.priorityRule = priorityRule;
	}
	/**
	 * When empty, MailSender shows the sender address itself as the display name.
	 */
	public String getOwnerDesc() {
		return ownerDesc;
	}
	public void setOwnerDesc(String ownerDesc) {
		this.ownerDesc = ownerDesc;
	}
}
