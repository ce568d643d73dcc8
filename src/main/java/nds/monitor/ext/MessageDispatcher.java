/*
 * Sends queued u_message rows through per-type senders and writes the outcome back to u_message
 * and u_message_addr. As a scheduled process, prepare reads the type filter, timeout and batch
 * size, then doIt calls dispatch, which first expires stale messages and then, for each message
 * type, locks due rows, builds Message objects, hands them to a MessageSender from SenderManager
 * and records states and counts. The three setup methods instead preset the connection, client and
 * a row selector (monitor, event info or explicit ids), so that dispatch(true) can run inside a
 * caller's transaction, as copyAndSend does after cloning selected messages. Running totals of
 * recipients and successes accumulate in instance fields across the whole run.
 */
package nds.monitor.ext;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.util.HashMap;

import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.query.SPResult;
import nds.schema.TableManager;
import nds.util.MessagesHolder;
import nds.util.NDSException;
import nds.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDispatcher extends SvrProcess
{
    /**
     * Types processed, in order, with one selection query per entry; filled with all six by
     * initMessageTypes, or with a subset by the typefilter parameter.
     */
    private MessageType[] messageTypes;
    /**
     * Age in hours after which a scheduled message counts as expired; the default of 24 becomes
     * 86,400,000 ms in each cutoff computation.
     */
    private int timeoutHours = 24;
    /**
     * Number of messages handled between intermediate commits; only non-external runs use it.
     */
    private int commitBatchSize = 1000;
    private int monitorId = -1;
    private String eventInfo = null;
    /**
     * Ids for selector mode 3; they are inlined into the IN list, so the array must hold at least
     * one element.
     */
    private int[] messageIds;

    private int clientId;
    
    /**
     * True once a setup method has run. The connection then comes from the caller and is never
     * closed here, the expiry pass is skipped, and selection follows selectMode.
     */
    private boolean hasPresetSource = false;
    
    /**
     * 1 selects by monitor id, 2 by event info, 3 by explicit ids; read only when hasPresetSource
     * is true.
     */
    private int selectMode;
    
    /**
     * Recipient totals summed over every message handled by this instance, read back through the
     * two accessors after dispatch.
     */
    private int successCount;
    private int recipientCount;
    
    private Connection con = null;
    
    public boolean internalTransaction()
    {
        return true;
    }
    
    /**
     * Resets the list to all six types. Every setup method calls it because prepare does not run
     * on those paths, which also leaves timeoutHours and commitBatchSize at their defaults.
     */
    private void initMessageTypes()
    {
        messageTypes = new MessageType[6];
        messageTypes[0] = MessageType.SMS;
        messageTypes[1] = MessageType.MAIL;
        messageTypes[2] = MessageType.NOTICE;
        messageTypes[3] = MessageType.CHAT;
        messageTypes[4] = MessageType.SMS2;
        messageTypes[5] = MessageType.MMS;
    }
    
    /**
     * Selector for one monitor: only rows with this ad_monitor_id whose schedule time lies between
     * now minus timeoutHours and now are picked.
     */
    final void setupForMonitor(int monitorId, int clientId, Connection con)
    {
        initMessageTypes();
        
        this.monitorId = monitorId;
        this.clientId = clientId;
        this.con = con;
        this.hasPresetSource = true;
        this.selectMode = 1;
    }
    
    /**
     * Selector for messages whose eventinfo equals the given text, regardless of schedule time.
     */
    final void setupForEvent(String eventInfo, int clientId, Connection con)
    {
        initMessageTypes();
        
        this.monitorId = -1;
        this.eventInfo = eventInfo;
        this.clientId = clientId;
        this.con = con;
        this.hasPresetSource = true;
        this.selectMode = 2;
    }
    
    /**
     * Selector for an explicit id list, regardless of schedule time.
     */
    final void setupForMessages(int[] messageIds, int clientId, Connection con)
    {
        initMessageTypes();
        
        this.monitorId = -1;
        this.messageIds = messageIds;
        this.clientId = clientId;
        this.con = con;
        this.hasPresetSource = true;
        this.selectMode = 3;
    }
    
    public int getSuccessRecipientCount()
    {
        return successCount;
    }
    
    public int getRecipientCount()
    {
        return recipientCount;
    }

    /**
     * Reads the process parameters and ignores unknown names; the client id is then always taken
     * from the process context.
     */
    protected void prepare()
    {
        ProcessInfoParameter[] params = getParameters();
        for (int i = 0; i < params.length; ++i)
        {
            String name = params[i].getParameterName();
            log.debug("name=" + name + ",param=" + params[i]);
            if (name.equals("typefilter"))
            {
                // Any value containing an asterisk selects all types; otherwise "a,b" yields two
                // entries, each passed to MessageType.parse in the given order.
                if (((String) params[i].getParameter()).contains("*"))
                    initMessageTypes();
                else
                {
                    String[] types = ((String) params[i].getParameter()).split(",");
                    messageTypes = new MessageType[types.length];
                    for (int j = 0; j < messageTypes.length; ++j)
                        messageTypes[j] = MessageType.parse(types[j]);
                }
            }
            else if (name.equals("timeout"))
            {
                timeoutHours = params[i].getParameterAsInt();
                // Zero or negative values fall back to the default, here and for commitlen.
                if (timeoutHours < 1)
                    timeoutHours = 24;
            }
            else if (name.equals("commitlen"))
            {
                commitBatchSize = params[i].getParameterAsInt();
                if (commitBatchSize < 1)
                    commitBatchSize = 1000;
            }
        }
        this.clientId = this.getAD_Client_ID();
    }

    protected String doIt() throws Exception
    {
        return dispatch(false);
    }
    
    /**
     * Core loop shared by doIt (external false) and copyAndSend (external true). With external
     * true, no commit, savepoint or autocommit change is made and the transaction is left to the
     * caller, so that mode is allowed only with a preset source.
     */
    final String dispatch(boolean external) throws Exception
    {
        if(!hasPresetSource && external)
            throw new NDSException("Unsupported condition");
        
        int total = 0;
        long t1 = System.currentTimeMillis();
        java.util.Locale defaultLocale = TableManager.getInstance().getDefaultLocale();
        
        // Preset runs borrow the caller's connection; otherwise one is taken from QueryEngine and
        // closed in the finally block.
        Connection con = hasPresetSource ? this.con : QueryEngine.getInstance().getConnection();
        if(!external)
            con.setAutoCommit(false);
        
        PreparedStatement messagePtmt = null;
        PreparedStatement addressPtmt = null;
        PreparedStatement dupPtmt = null;
        PreparedStatement msgPtmt = null;
        PreparedStatement addrPtmt = null;
        PreparedStatement addrPtmt2 = null;
        
        ResultSet messageRs = null;
        ResultSet addressRs = null;
        Savepoint sp = null; 
        try
        {
            String sql;
            // Expiry pass for scheduled runs only: for each type, addresses and then messages
            // still at state '1' and scheduled before now minus timeoutHours are set to '3'. Each
            // type commits on its own, and a failure rolls back to that type's savepoint so the
            // other types still expire.
            if(!hasPresetSource)
            {
                //超时消息处理
                PreparedStatement timeOutAddrPsmt = con.prepareStatement("update u_message_addr a set state='3' where exists (select 1 from u_message u where u.ad_client_id=? and u.msgtype=? and scheduletime<? and u.state='1' and u.isactive='Y' and u.id=a.u_message_id)");
                PreparedStatement timeOutMsgPsmt = con.prepareStatement("update u_message set state='3',handletime=sysdate where ad_client_id=? and msgtype=? and scheduletime<? and state='1' and isactive='Y'");
                for (int i = 0; i < messageTypes.length; ++i)
                {
                    sp = con.setSavepoint();
                    try
                    {
                        timeOutAddrPsmt.setInt(1, this.clientId);
                        timeOutAddrPsmt.setString(2, messageTypes[i].getType());
                        timeOutAddrPsmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis() - timeoutHours * 1000L * 3600));
                        timeOutAddrPsmt.executeUpdate();
                        
                        timeOutMsgPsmt.setInt(1, this.clientId);
                        timeOutMsgPsmt.setString(2, messageTypes[i].getType());
                        timeOutMsgPsmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis() - timeoutHours * 1000L * 3600));
                        // Expired messages are added to total, so they appear in the final count
                        // alongside the handled ones.
                        total += timeOutMsgPsmt.executeUpdate();
                        con.commit();
                    }
                    catch (Throwable t)//对超时消息处理异常不影响其后续处理
                    {
                        log.error("fail to timeout msgs of type id=" + messageTypes[i].getType(), t);
                        con.rollback(sp);
                    }
                }
                
                if(timeOutAddrPsmt != null){
                    try{timeOutAddrPsmt.close();} catch(Throwable t){}
                }
                if(timeOutMsgPsmt != null){
                    try{timeOutMsgPsmt.close();} catch(Throwable t){}
                }
            }
        
            java.util.ArrayList params = new java.util.ArrayList();
            params.add(this.clientId);
            // The stored procedure u_message_check runs for the client before selection; its
            // result is only logged.
            SPResult checkResult = QueryEngine.getInstance().executeStoredProcedure("u_message_check", params, true, con);
            log.debug("Result for u_message_check(" + clientId + "):" + checkResult.getMessage());

            // Each query returns columns in the order buildMessage reads them, locks the chosen
            // u_message rows with FOR UPDATE and sorts them by schedule time. The (+) outer join
            // keeps messages whose owner has no users row, which leaves the owner email and name
            // null.
            if(hasPresetSource)
            {
                switch(this.selectMode)
                {
                case 1:
                    sql = "select m.id, m.ad_client_id, m.ownerid, m.msgtype,m.subject,m.body_text,m.body_html,m.attachurl,m.attachfilename, m.attachcontype,m.recipient_cnt,m.creationdate,m.scheduletime,m.state,m.isactive,m.ad_monitor_id,m.eventinfo,u.emailuser,m.priorityrule, u.truename from u_message m, users u where m.ad_client_id=? and m.msgtype=? and m.scheduletime<=sysdate and m.scheduletime>=? and m.state='1' and m.isactive='Y'  and u.id(+)=m.ownerid and m.ad_monitor_id=? order by SCHEDULETIME asc FOR UPDATE of m.id";
                    break;
                case 2:
                    sql = "select m.id, m.ad_client_id, m.ownerid, m.msgtype,m.subject,m.body_text,m.body_html,m.attachurl,m.attachfilename, m.attachcontype,m.recipient_cnt,m.creationdate,m.scheduletime,m.state,m.isactive,m.ad_monitor_id,m.eventinfo,u.emailuser,m.priorityrule, u.truename from u_message m, users u where m.ad_client_id=? and m.msgtype=? and m.state='1' and m.isactive='Y'  and u.id(+)=m.ownerid and m.eventinfo=?" + " order by SCHEDULETIME asc FOR UPDATE of m.id";
                    break;
                case 3:
                    // Ids are appended as ints, so {7, 9} gives "in(7,9)"; an empty array fails at
                    // messageIds.length - 1.
                    StringBuffer sb = new StringBuffer();
                    sb.append("select m.id, m.ad_client_id, m.ownerid, m.msgtype,m.subject,m.body_text,m.body_html,m.attachurl,m.attachfilename, m.attachcontype,m.recipient_cnt,m.creationdate,m.scheduletime,m.state,m.isactive,m.ad_monitor_id,m.eventinfo,u.emailuser,m.priorityrule, u.truename from u_message m, users u where m.ad_client_id=? and m.msgtype=? and m.state='1' and m.isactive='Y'  and u.id(+)=m.ownerid and m.id in(");
                    for(int i = 0; i < messageIds.length - 1; i++)
                        sb.append(messageIds[i]).append(",");
                    sb.append(messageIds[messageIds.length - 1]);
                    sb.append(") order by SCHEDULETIME asc FOR UPDATE of m.id");
                    sql = sb.toString();
                    break;
                default:
                    throw new NDSException("Unsupported beantype:" + this.selectMode);
                }
            }
            else
               sql = "select m.id, m.ad_client_id, m.ownerid, m.msgtype,m.subject,m.body_text,m.body_html,m.attachurl,m.attachfilename, m.attachcontype,m.recipient_cnt,m.creationdate,m.scheduletime,m.state,m.isactive,m.ad_monitor_id,m.eventinfo,u.emailuser,m.priorityrule,u.truename from u_message m, users u where m.ad_client_id=? and m.msgtype=? and m.scheduletime<sysdate and m.scheduletime>? and m.state='1' and m.isactive='Y'  and u.id(+)=m.ownerid order by SCHEDULETIME asc FOR UPDATE of m.id";
            
            // For scheduled runs the query bounds schedule time strictly between the expiry cutoff
            // and now, so it takes only rows that the expiry pass left at '1'.
            messagePtmt = con.prepareStatement(sql);
            // Locks the message's addresses still at state '1', which leaves out those set to '6'
            // by dupPtmt.
            addressPtmt = con.prepareStatement("select id, addr, description,rectype, u_recipient_id from u_message_addr where u_message_id=? and state='1' for update");

            // Changes only addresses still at '1', so addresses already set to '2' one by one keep
            // that state when the rest are marked failed.
            addrPtmt = con.prepareStatement("update u_message_addr set state=? where u_message_id=? and state='1'");
            addrPtmt2 = con.prepareStatement("update u_message_addr set state=? where u_recipient_id=? and u_message_id=?");
            msgPtmt = con.prepareStatement("update u_message u set handletime=sysdate, recipient_cnt=?, success_cnt=?, state=?, errmsg=? where id=?");
            // Sets every address of a message to '6' except the one with the smallest rowid for
            // each addr value; three rows with the same addr leave one at '1' and set two to '6'.
            dupPtmt = con.prepareStatement("update u_message_addr a set state='6' where u_message_id=? and rowid !=(select min(rowid) from u_message_addr b where b.u_message_id=a.u_message_id and b.addr=a.addr)");

            // Configuration passed to each sender's init: the shared connection and the client id.
            JSONObject conf = new JSONObject();
            conf.put("connection", con);
            conf.put("ad_client_id", this.clientId);
            
            int success = 0;
            long j;
            for (int i = 0; i < messageTypes.length; ++i)
            {
                j = 0;
                
                messagePtmt.setInt(1, this.clientId);
                messagePtmt.setString(2, messageTypes[i].getType());
                // Binds the selector-specific placeholders: mode 1 takes a cutoff and the monitor
                // id, mode 2 the event text, and mode 3 nothing, since its ids are inlined.
                if(hasPresetSource)
                {
                    switch (selectMode)
                    {
                    case 1:
                        messagePtmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis() - timeoutHours * 1000L * 3600));
                        messagePtmt.setInt(4, this.monitorId);
                        break;
                    case 2:
                        messagePtmt.setString(3, this.eventInfo);
                        break;
                    case 3:
                        
                        break;
                    }
                }
                else
                {
                    messagePtmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis() - timeoutHours * 1000L * 3600));
                }

                MessageSender sender = null;
                messageRs = messagePtmt.executeQuery();
                // A sender is created only when the query returned rows; if its init fails, that
                // type is logged and skipped and later types continue. With no rows, sender stays
                // null and the loop below does not run.
                if (messageRs.isBeforeFirst())
                {
                    sender = SenderManager.getInstance().createMessageSender(messageTypes[i]);
                    try
                    {
                        sender.init(conf);
                    }
                    catch (Throwable t)
                    {
                        log.error("Fail to init message sender of type " + messageTypes[i].toString() + ":" + t.getMessage(), t);
                        try{messageRs.close();}catch(Throwable tt){}
                        continue;
                    }
                }
                while (messageRs.next())
                {
                    ++j;
                    ++total;
                    if(!external)
                    {
                        // Every commitBatchSize rows (at j = 1000 with the default) the work is
                        // committed and the query rerun. Handled rows no longer hold state '1', so
                        // the first row of the new cursor is the oldest unhandled message, and it
                        // is processed in this same iteration.
                        if (j % commitBatchSize == 0)
                        {
                            con.commit();
                            //提交释放了 FOR UPDATE 锁, 游标不能再取数, 重新查询未处理的消息
                            try{messageRs.close();}catch(Throwable t){}
                            messageRs = messagePtmt.executeQuery();
                            if (!messageRs.next())
                                break;
                        }
                    }
                    
                    // Duplicates are marked before the addresses are read, so each addr value is
                    // sent to once per message.
                    dupPtmt.setInt(1, messageRs.getInt(1));
                    int dup = dupPtmt.executeUpdate();
                    if (dup > 0)
                        log.debug("Find " + dup + " duplicated receivers for u_message id=" + messageRs.getInt(1));
                    
                    addressPtmt.setInt(1, messageRs.getInt(1));
                    addressRs = addressPtmt.executeQuery();
                    
                    Message message = buildMessage(messageRs, addressRs);
                    
                    try{addressRs.close();}catch(Throwable t){}
                    
                    // The savepoint lets a failed send undo this message's work without losing
                    // earlier messages of the batch.
                    if(!external)
                        sp = con.setSavepoint();
                    try
                    {
                        // On success, all remaining addresses become '2' and the message gets
                        // state '2', an empty error text and the sender's recipient and success
                        // counts.
                        sender.send(message);
                        addrPtmt.setString(1, "2");
                        addrPtmt.setInt(2, message.getId());
                        addrPtmt.executeUpdate();
                        msgPtmt.setInt(1, message.getRecipientCount());
                        msgPtmt.setInt(2, message.getSuccessCount());
                        this.successCount += message.getSuccessCount();
                        this.recipientCount += message.getRecipientCount();
                        msgPtmt.setString(3, "2");
                        msgPtmt.setString(4, "");
                        msgPtmt.setInt(5, message.getId());
                        msgPtmt.executeUpdate();
                        log.debug("message id=" + message.getId() + ", sent=" + message.getSuccessCount());
                        ++success;
                    }
                    catch (MessageSendException mse)
                    {
                        // A retryable failure aborts the run without changing this message's
                        // state, so its rows stay at '1' for a later pass.
                        if(mse.canRetryMessage())
                            throw new NDSException(mse.getMessage(), mse);
                        
                        // For a non-retryable failure, addresses reported as sent become '2' one
                        // by one and the rest still at '1' become '4'. The message gets '4' if
                        // nothing succeeded, '5' otherwise, plus the translated error text, and
                        // the loop continues with the next message.
                        RecipientAddress[] sentOk = mse.getValidSentAddresses();
                        if (sentOk != null)
                        {
                            for (int k = 0; k < sentOk.length; ++k)
                            {
                                addrPtmt2.setString(1, "2");
                                addrPtmt2.setInt(2, sentOk[k].getRecipientId());
                                addrPtmt2.setInt(3, message.getId());
                                addrPtmt2.executeUpdate();
                            }
                        }
                        addrPtmt.setString(1, "4");
                        addrPtmt.setInt(2, message.getId());
                        addrPtmt.executeUpdate();
                        msgPtmt.setInt(1, message.getRecipientCount());
                        msgPtmt.setInt(2, message.getSuccessCount());
                        this.successCount += message.getSuccessCount();
                        this.recipientCount += message.getRecipientCount();
                        msgPtmt.setString(3, message.getSuccessCount() == 0 ? "4" : "5");
                        msgPtmt.setString(4, MessagesHolder.getInstance().translateMessage(mse.getMessage(), defaultLocale));
                        msgPtmt.setInt(5, message.getId());
                        msgPtmt.executeUpdate();

                        log.debug("message id=" + message.getId() + ", sent=" + message.getSuccessCount() + ", all=" + message.getRecipientCount());
                    }
                    catch (Throwable t)
                    {
                        // Any other error rolls back to the savepoint, marks the pending addresses
                        // and the message '4' with zero successes, then aborts the whole dispatch;
                        // in non-external runs the finally commit keeps these marks and the
                        // earlier work.
                        log.error("fail to send msg id=" + message.getId(), t);
                        if(!external)
                            con.rollback(sp);
                        addrPtmt.setString(1, "4");
                        addrPtmt.setInt(2, message.getId());
                        addrPtmt.executeUpdate();
                        
                        msgPtmt.setInt(1, message.getRecipientCount());
                        msgPtmt.setInt(2, 0);
                        this.recipientCount += message.getRecipientCount();
                        msgPtmt.setString(3, "4");
                        msgPtmt.setString(4, MessagesHolder.getInstance().translateMessage(t.getMessage(), defaultLocale));
                        msgPtmt.setInt(5, message.getId());
                        msgPtmt.executeUpdate();
                        
                        throw new NDSException(t.getLocalizedMessage(), t);
                    }
                }
                
                // After each type the cursor is closed and non-external runs commit, which
                // releases the row locks before the next type is queried.
                try{messageRs.close();}catch(Throwable t){}

                if(!external)
                    con.commit();
            }
            
            // Elapsed time is in whole seconds. Because total also counts expired messages, the
            // all-sent wording appears only when success equals that combined count.
            long ts = (System.currentTimeMillis() - t1) / 1000;
            String resultStr = "完成 " + total + "条信息处理," + (success == total ? "全部" : success + "条") + "发送成功(" + ts + "秒)";
            // Process log entries are written only for scheduled runs that handled at least one
            // message.
            if (!this.hasPresetSource && total > 0)
                this.addLog(resultStr);
            
            if(total > 0)
                log.debug(resultStr);
            
            return resultStr;
        }
        finally
        {
            // Non-external runs commit once more, so updates made before an exception are kept; a
            // failure here is ignored.
            if(!external)
            {
                try
                {
                    con.commit();
                }
                catch (Throwable t)
                {
                }
            }
            if (addressRs != null)
            {
                try
                {
                    addressRs.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (messageRs != null)
            {
                try
                {
                    messageRs.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (dupPtmt != null)
            {
                try
                {
                    dupPtmt.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (addrPtmt2 != null)
            {
                try
                {
                    addrPtmt2.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (addrPtmt != null)
            {
                try
                {
                    addrPtmt.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (msgPtmt != null)
            {
                try
                {
                    msgPtmt.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (addressPtmt != null)
            {
                try
                {
                    addressPtmt.close();
                }
                catch (Throwable t)
                {
                }
            }
            if (messagePtmt != null)
            {
                try
                {
                    messagePtmt.close();
                }
                catch (Throwable t)
                {
                }
            }
            // Only a connection obtained here is closed; a caller's connection stays open.
            if (con != null && !this.hasPresetSource)
            {
                try
                {
                    con.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }
    
    // U_Message  ( and all U_Message_Addr rows)
    public static HashMap copyAndSend(JSONObject args, int uid,Connection con) throws Exception{
    	// Requires a non-null args object with a non-empty "selection" array of u_message ids, and
    	// throws otherwise.
    	if(args == null)
    		throw new NDSException("Argument query is null");
    	JSONArray jsArr = args.optJSONArray("selection");
    	if(jsArr == null || jsArr.length() == 0)
    		throw new NDSException("请勾选要发送的行");
    	
    	QueryEngine engine = QueryEngine.getInstance();
    	String insertSql = "insert into u_message( id, ad_client_id, ad_org_id, msgtype, priorityrule, subject,body_html, body_text, attachurl, attachfilename, attachcontype, recipient_cnt, success_cnt, state, errmsg, ad_monitor_id, eventinfo, scheduletime, handletime, ownerid, modifierid, creationdate, modifieddate, isactive)SELECT ?, ad_client_id, ad_org_id, msgtype, priorityrule, subject,body_html, body_text, attachurl, attachfilename, attachcontype,recipient_cnt, 0, '1', '', ad_monitor_id, eventinfo, sysdate, null, ?, ?, sysdate, sysdate, 'Y' from u_message where id=?";
    	String insertAddrSql = "insert into u_message_addr( id, ad_client_id, ad_org_id, u_message_id, u_recipient_id,description, addr, rectype, state, ownerid, modifierid,creationdate, modifieddate, isactive)select get_sequences('u_message_addr'), ad_client_id, ad_org_id, ?, u_recipient_id, description, addr, rectype, '1', ?, ?, sysdate, sysdate, 'Y' from u_message_addr where u_message_id=?";
	
    	// Each selected message gets a fresh id from the U_MESSAGE sequence. The copy resets
    	// success_cnt to 0, state to '1' and scheduletime to now, with uid as owner and modifier,
    	// and its addresses are copied with new ids and state '1'. Selecting ids 5 and 8 thus
    	// sends two new messages and leaves the originals unchanged.
    	int[] ids = new int[jsArr.length()];
    	for(int i = 0; i < ids.length; i++){
    		ids[i] = engine.getSequence("U_MESSAGE");
    		engine.executeUpdate(insertSql, new Object[]{ids[i], uid, uid, jsArr.getInt(i)}, con);
    		engine.executeUpdate(insertAddrSql, new Object[]{ids[i], uid, uid, jsArr.getInt(i)}, con);
    	}
    	
    	// The client id comes from the user's row, or -1 when none is found. Dispatch then runs in
    	// external mode on the caller's connection, which stays open and uncommitted; the result
    	// map holds code 1 and the dispatch summary.
    	int clientId = Tools.getInt(engine.doQueryOne("select ad_client_id from users where id=?", new Object[]{uid}, con), -1);
    	MessageDispatcher md = new MessageDispatcher();
    	md.setupForMessages(ids, clientId, con);
    	String status = md.dispatch(true);
    	HashMap hm = new HashMap();
    	hm.put("code", 1);
    	hm.put("message", status);
    	return hm;
    }

    /**
     * Maps one locked message row and its address rows into a Message; the column positions must
     * match the select lists in dispatch.
     */
    private static Message buildMessage(ResultSet messageRs, ResultSet addressRs) throws Exception
    {
        Message message = new Message();
        message.setId(messageRs.getInt(1));
        message.setAdClientId(messageRs.getInt(2));
        message.setOwnerId(messageRs.getInt(3));
        message.setType(MessageType.parse(messageRs.getString(4)));
        message.setSubject(messageRs.getString(5));
        Clob clob;
        // Text and HTML bodies are CLOBs read whole from position 1; a null column leaves that
        // body unset.
        if ((clob = messageRs.getClob(6)) != null)
            message.setBodyText(new StringBuffer(clob.getSubString(1L, (int) clob.length())));
        if ((clob = messageRs.getClob(7)) != null)
            message.setBodyHTML(new StringBuffer(clob.getSubString(1L, (int) clob.length())));
        message.setAttachURL(messageRs.getString(8));
        message.setAttachFileName(messageRs.getString(9));
        message.setAttachContentType(messageRs.getString(10));
        message.setRecipientCount(messageRs.getInt(11));
        message.setCreationDate(messageRs.getTimestamp(12));
        message.setScheduleTime(messageRs.getTimestamp(13));
        message.setState(messageRs.getString(14));
        message.setActive(Tools.getYesNo(messageRs.getString(15), true));
        message.setAdMonitorId(messageRs.getInt(16));
        message.setEventInfo(messageRs.getString(17));
        message.setOwnerEmail(messageRs.getString(18));
        message.setPriorityRule(messageRs.getString(19));
        message.setOwnerDesc(messageRs.getString(20));
        
        // Each address is built from u_recipient_id, description, addr and rectype, in that order.
        while (addressRs.next())
            message.addAddress(new RecipientAddress(addressRs.getInt(5), addressRs.getString(3), addressRs.getString(2), addressRs.getInt(4)));

        return message;
    }
}
