/*
 * Applies one ad_monitor record to one table: init reads the monitor's JSON props and its owner,
 * then process or onAction uses the fields it fills, so init must run first. process scans every
 * record that matches the stored condition and handles each in its own UserTransaction with a
 * fresh connection. onAction reacts to a single ObjectActionEvent on the caller's connection after
 * filtering by table, action type and web action id. For a record that passes, a pre-trigger may
 * stop it, messages go to u_message and u_message_addr unless a recent duplicate exists, a report
 * may be printed as an attachment, a web action or table command runs through the StateMachine,
 * and a post-trigger may stop it last. Velocity renders the condition SQL, the recipient SQL and
 * the message texts.
 */
package nds.monitor.ext;

import java.io.File;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.transaction.UserTransaction;

import nds.control.ejb.StateMachine;
import nds.control.event.DefaultWebEvent;
import nds.control.util.EJBUtils;
import nds.control.util.SecurityUtils;
import nds.control.util.ValueHolder;
import nds.control.web.ClientControllerWebImpl;
import nds.control.web.WebUtils;
import nds.io.AliasPlugin;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.MonitorManager;
import nds.monitor.MonitorTrigger;
import nds.monitor.ObjectActionEvent;
import nds.monitor.ObjectActionListener;
import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.query.SPResult;
import nds.schema.Filter;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.Configurations;
import nds.util.NDSException;
import nds.util.StringUtils;
import nds.util.Tools;
import nds.util.Validator;
import nds.velocity.VelocityUtils;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectActionMonitor implements AliasPlugin, ObjectActionListener{
    private static Logger logger = LoggerManager.getInstance().getLogger(ObjectActionMonitor.class.getName());

    /**
     * indexed by action type ordinal
     */
    private boolean[] checkActions;
    /**
     * Web action ids that a WEBACTION event must carry for onAction to react; filled from
     * checkWebActionIds in props and left empty when that entry is absent.
     */
    private ArrayList<Integer> checkWebActionIds;

    private int tableId;

    /**
     * Taken from the owner's adClientId in init and written on every message and log row.
     */
    private int adClientId;
    /**
     * Filter on the monitored table, already rendered once by Velocity in init when it held
     * variables; process selects by it and onAction counts against it.
     */
    private Expression condition;
    /**
     * Session built in init for the owner and the owner's sgrade; condition queries and message
     * rendering run under it.
     */
    private QuerySession querySession;

    /**
     * Optional hooks run before and after the per-record work; a result that is not successful
     * stops that record.
     */
    private MonitorTrigger preTrigger;
    private MonitorTrigger postTrigger;
    private int monitorId;

    /**
     * Copied onto every message; it is "3" when props have no priorityRule.
     */
    private String priorityRule;

    /**
     * Channels to create messages for, appended by init in the order SMS, SMS2, MAIL, NOTICE,
     * CHAT. createMessages pairs the message ids from saveNew with this array by index. An empty
     * array turns message creation off.
     */
    private MessageType[] senderTypes;

    /**
     * -1-no webaction.
     */
    private int webActionId=-1;

    /**
     * null-no action;
     */

    private String actionCommand;

    /**
     * Look-back window in hours for hasDuplicate; init sets it from ctrlDuplicate, with 24 when
     * absent.
     */
    private int ctrlDuplicateHours = -1;

    /**
     * Subject, body and recipient SQL templates, built from the msg object of props.
     */
    private MessageTemplate messageTemplate;
    /**
     * The value spec schedules messages at specHour:specMinute; any other value schedules them
     * waitTime minutes after creation.
     */
    private String exectimeType;
    private int waitTime;
    private int specHour;
    private int specMinute;
    /**
     * Stays -1 until init reads the owner; printReport sends its print command as this user.
     */
    private int ownerId=-1;
    private User owner;
    /**
     * When set, each handled record gets a report printed and attached to its messages.
     */
    private String printTemplate;
    private String printFileType;

    /**
     * When true, onAction skips the condition check, pre-trigger, action and post-trigger, and
     * neither path checks for duplicates; process still runs its triggers and action.
     */
    private boolean omitConditionTriggers=false;

    /**
     * Replaces the template's recipient SQL once setRecipientSql has run; null means the
     * template's SQL is used.
     */
    private String recipientSql=null;
    private boolean debug=false;

    /**
     * set debug mode on, ObjectActionMonitor will saved log message for each successful / failed message.
     * @param debug
     */
    public void setDebug(boolean debug){
    	this.debug=debug;
    }
    /**
     * Set true if omit pre/post trigger condition(spec sql) and action.
     * @param omitConditionTriggers
     */
    public void setOmitConditionTriggers(boolean omitConditionTriggers){
    	this.omitConditionTriggers=omitConditionTriggers;
    }
    /**
     * @param monitorId
     * @throws Exception
     */
    public void init(int monitorId) throws Exception{
        // Eleven slots, one per action type ordinal; entry i of props fills slot i, and entries
        // not given stay false.
        this.checkActions = new boolean[11];
        this.monitorId=monitorId;

        // Only active monitors of type obj, fixtime or user qualify, and the join with users also
        // needs the owner row to exist; an empty result raises the not-found error below.
        List list = QueryEngine.getInstance().doQueryList("select m.props, m.ownerid, u.sgrade from ad_monitor m, users u where u.id=m.ownerid and m.monitor_type in ('obj','fixtime','user') and m.isactive='Y' and m.id=?",
                new Object[]{monitorId});
        if(list.size()==0){
            throw new NDSException("Not found active ad_monitor with id="+monitorId);
        }
        // Columns come in select order: props, ownerid, sgrade; ownerid and sgrade are read with
        // -1 and 0 as fallbacks.
        ownerId=Tools.getInt(((List)list.get(0)).get(1), -1);
        int sgrade=Tools.getInt(((List)list.get(0)).get(2), 0);
        if(ownerId == -1){
            throw new NDSException("Owner is not found for  ad_monitor with id="+monitorId);
        }
        this.owner = SecurityUtils.getUser(ownerId);
        // Condition, recipient and template queries for this monitor later run under this owner
        // session.
        this.querySession = QueryUtils.createQuerySession(ownerId, sgrade, "null", TableManager.getInstance().getDefaultLocale());

        // props holds the JSON configuration as a CLOB that is read whole; Clob positions start at
        // 1.
        Clob clob = (Clob)((List)list.get(0)).get(0);
        JSONObject json = new JSONObject(clob.getSubString(1, (int)clob.length()));
        tableId = json.getInt("ad_table_id");
        Table table = TableManager.getInstance().getTable(tableId);

        adClientId = owner.adClientId;

        JSONArray checkActionsJson = json.optJSONArray("checkActions");
        if( checkActionsJson != null){
	        for(int i=0;i<checkActionsJson.length();i++){
	        	checkActions[i]=checkActionsJson.getBoolean(i);
	        }
        }
        checkWebActionIds = new ArrayList<Integer>();
        JSONArray checkWebActionIdsJson = json.optJSONArray("checkWebActionIds");
        if( checkWebActionIdsJson != null){
	        for(int i=0;i<checkWebActionIdsJson.length();i++){
	        	checkWebActionIds.add(checkWebActionIdsJson.getInt(i));
	        }
        }


        Expression condition;
        // condition is required, because getString throws when it is missing. A Velocity spec is
        // evaluated here once, so its values are fixed at init time rather than per run.
        String cstr = json.getString("condition");
        if(MessageTemplate.isVariableSpec(cstr)){
            cstr = evaluateVelocity(cstr);
        }

        this.condition = condition = new Expression(cstr);

        // An empty condition is accepted unless the props carry an ad_queue_id, in which case init
        // fails.
        if(condition == null || condition.isEmpty()){
        	if(json.optInt("ad_queue_id", -1)!=-1){
                throw new NDSException("Not allow empty condition set on scheduled object monitor id="+this.monitorId);
        	}
        }

        String ptName = json.optString("preTrigger");
        String otName = json.optString("postTrigger");

        // A name containing a dot is loaded as a MonitorTrigger class with a no-argument
        // constructor; when loading fails, or the name has no dot, the name is handed to
        // DefaultDBMonitorTrigger instead.
        if(Validator.isNotNull(ptName)){
            if(ptName.contains(".")){
	            try{
	                this.preTrigger = (MonitorTrigger)Class.forName(ptName).newInstance();
	            }
	            catch(Exception e){
	            	logger.error("fail to laod "+ptName+" as MonitorTrigger of ad_monitor id="+monitorId+":"+e.getMessage());
	                preTrigger = new DefaultDBMonitorTrigger(ptName);
	            }

            }
            else{
                preTrigger = new DefaultDBMonitorTrigger(ptName);
            }
        }
        if(Validator.isNotNull(otName)){
            if(otName.contains(".")){
	            try{
	                this.postTrigger = (MonitorTrigger)Class.forName(otName).newInstance();
	            }
	            catch(Exception e){
	            	logger.error("fail to laod "+otName+" as MonitorTrigger of ad_monitor id="+monitorId+":"+e.getMessage());
	                postTrigger = new DefaultDBMonitorTrigger(otName);
	            }

            }
            else{
                postTrigger = new DefaultDBMonitorTrigger(otName);
            }
        }

        // Each enabled channel is appended in the order below, and that order becomes the index
        // order of senderTypes.
        boolean send_sms = json.optBoolean("send_sms");
        boolean send_sms2 = json.optBoolean("send_sms2");
        boolean send_mail = json.optBoolean("send_mail");
        boolean send_chat = json.optBoolean("send_chat");
        boolean send_notice = json.optBoolean("send_notice");
        ArrayList<MessageType> metypes = new ArrayList<MessageType>();

        if(send_sms){
            metypes.add(MessageType.SMS);
        }
        if(send_sms2){
            metypes.add(MessageType.SMS2);
        }
        if(send_mail){
            metypes.add(MessageType.MAIL);
        }
        if(send_notice){
            metypes.add(MessageType.NOTICE);
        }
        if(send_chat){
            metypes.add(MessageType.CHAT);
        }
        this.senderTypes = new MessageType[metypes.size()];
        for(int i=0;i<senderTypes.length;i++){
            this.senderTypes[i]=metypes.get(i);
        }

        String str;

        // A numeric action is a web action id. Otherwise S, D or U in any case select the table's
        // Submit, Delete or Unsubmit command; for example, table ORDERS with U gives
        // ORDERSUnsubmit. Any other value leaves both unset, so no action runs.
        if(Validator.isNotNull(str=json.optString("action"))){
            try{
                this.webActionId = Integer.parseInt(str);
            }
            catch(Exception e){
                if("S".equalsIgnoreCase(str)){
                    this.actionCommand=table.getName()+"Submit";
                }
                else if("D".equalsIgnoreCase(str)){
                    this.actionCommand=table.getName()+"Delete";
                }
                else if("U".equalsIgnoreCase(str)){
                    this.actionCommand=table.getName()+"Unsubmit";
                }
                else{
                    logger.warning("unsupported action:"+str+" for ad_monitor id="+monitorId);
                }
            }
        }
        this.ctrlDuplicateHours = json.optInt("ctrlDuplicate", 24);
        // msg is required, because getJSONObject throws when it is absent.
        this.messageTemplate = new MessageTemplate(json.getJSONObject("msg"), this.querySession);
        this.exectimeType = json.optString("exectimeType");
        // waitTime is in minutes, and specHour and specMinute are local clock time; all three
        // default to 0.
        this.waitTime = json.optInt("waitTime", 0);
        this.specHour = json.optInt("specHour", 0);
        this.specMinute = json.optInt("specMinute", 0);
        this.priorityRule = json.optString("priorityRule", "3");
        this.printTemplate = json.optString("printTemplate");
        this.printFileType = json.optString("printFileType");

        Configurations config = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
        String exportRoot = config.getProperty("export.root.nds", "/aic/home")+File.separator+owner.getClientDomain()+File.separator+owner.name+File.separator;
    }
    public User getOwner(){
    	return this.owner;
    }

	/**
	 * Writes one ad_monitor_log row through the insert prepared in process. The message is cut to
	 * 255 characters, and a non-positive objectid stores a null record_id. A failure here is only
	 * logged, so logging cannot abort a run.
	 */
	private void saveLog(String message, int objectid, PreparedStatement msgps){
		try {
			msgps.setString(1, StringUtils.shorten(message, 255));
			msgps.setInt(2, this.adClientId);
			msgps.setInt(3, this.monitorId);
			msgps.setInt(4, this.tableId);
			if(objectid>0)
				msgps.setInt(5, objectid);
			else
				msgps.setNull(5, Types.INTEGER);
			msgps.executeUpdate();
		} catch (Throwable e) {
			logger.error("fail to save log message for monitor id="+monitorId,e);
		}
	}
    /**
     * Handles every record that matches the condition, one UserTransaction per record. It returns
     * a summary such as "(3.0 s) total:5, success:4, ..." that is also logged and saved. A failure
     * on one record rolls back only that record's transaction, and the loop goes on.
     */
    public String process() throws Exception {

    	Configurations config = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
    	// controller.transaction.timeout is in minutes; for example, 10 gives 600 seconds, and an
    	// absent value keeps 30 minutes, or 1800 seconds.
    	int ts  = Tools.getInt(config.getProperty("controller.transaction.timeout"),-1);
    	int timeout = 30*60;
    	if(ts!=-1){
    		timeout=ts*60;
    	}
        Connection connection = null;
        PreparedStatement msgps = null;
        Statement stmt = null;
        ResultSet rs = null;
        long startinms = System.currentTimeMillis();
        try{
            int counter=0;
            int successcount=0;

	        // This connection only reads the record ids and writes log rows; per-record work uses
	        // conn2, which is opened after each transaction begins.
	        connection = QueryEngine.getInstance().getConnection();

	        msgps = connection.prepareStatement("insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)");
	        TableManager tm = TableManager.getInstance();
	        Table table = tm.getTable(tableId);
	        QueryRequestImpl query = (QueryRequestImpl)QueryEngine.getInstance().createRequest(querySession);
	        query.setMainTable(tableId);
	        query.addSelection(table.getPrimaryKey().getId());
	        query.addParam(condition);
	        // The query selects only the primary key, and the generated SQL passes through
	        // Velocity again before it runs.
	        String sql =  evaluateVelocity(query.toSQL());
	        logger.debug(sql);
	        stmt = connection.createStatement();
	        rs = stmt.executeQuery(sql);
	        User clientUser = owner;
	        ClientControllerWebImpl controller = (ClientControllerWebImpl)WebUtils.getServletContextManager().getActor("nds.web.webController");
	        StateMachine statemachine= controller.getStateMachine();
            Connection conn2 = null;
            while(rs.next()){
                counter++;
                int objid=rs.getInt(1);
	            UserTransaction userTransaction=null;
	            try{
                    // Each record gets its own transaction, begun before conn2 is opened. A
                    // trigger veto or any failure rolls it back, and the loop moves on to the next
                    // id.
                    userTransaction = EJBUtils.getUserTransaction();
	                userTransaction.setTransactionTimeout(timeout);
	                userTransaction.begin();
	                int messageCount=0;
	            	try{
		                conn2 = QueryEngine.getInstance().getConnection();
		                // The context carries this monitor, the record's connection and the
		                // StateMachine; executeWebAction, executeCommand and printReport read the
		                // StateMachine back from it.
		                JSONObject context = new JSONObject();
                        context.put("source", this);
		                context.put("connection", conn2);
		                context.put("statemachine", statemachine);
		                ObjectActionEvent event = new ObjectActionEvent(tableId, objid, getAdClientId(), ObjectActionEvent.ActionType.TASK, clientUser, context);
		                SPResult result;
		                // Unlike onAction, the pre-trigger runs here even when
		                // omitConditionTriggers is set. After a veto, continue still passes
		                // through the finally below that closes conn2.
		                if(preTrigger!=null && !(result=preTrigger.onAction(event)).isSuccessful()){
		                	logger.debug("pretrigger returned "+result.getMessage()+" for objectid="+objid+", ad_monitor_id="+monitorId);
		                	userTransaction.rollback();
		                	continue;
		                }

		                // Messages are made only when at least one channel is set and, unless
		                // omitConditionTriggers is true, no message for this record was created
		                // within ctrlDuplicateHours.
		                if(!(senderTypes.length == 0 || (!omitConditionTriggers && hasDuplicate(event.getObjId(),conn2)) )){ //check duplication
		                	messageCount=createMessages(event, printReport(event, conn2), conn2);
		                }

		                // A numeric web action id takes precedence over the Submit, Delete or
		                // Unsubmit command; when neither is set, no action runs.
		                if(webActionId!=-1)
		                	executeWebAction(event, conn2);
		                else if(Validator.isNotNull(actionCommand)){
		                	executeCommand(event, conn2);
		                }
		                SPResult result2;
		                if(this.postTrigger !=null && !(result2=postTrigger.onAction(event)).isSuccessful()){
		                	logger.debug("posttrigger returned "+result2.getMessage()+" for objectid="+objid+", ad_monitor_id="+monitorId);
		                	userTransaction.rollback();
		                	continue;
		                }

		            }
		            finally{
		            	try{
		            		conn2.close();
		            	}
		            	catch(Throwable e){}
		            }
	                // The commit comes only after the finally above has closed conn2.
	                userTransaction.commit();
	                successcount++;
	                if(debug){
	                	saveLog("OK. "+messageCount+" messages created.", objid, msgps);
	                }
	            }
	            catch (Throwable e) {
	                // Any failure, including a missing print file or an error from begin, is
	                // logged with the record id and saved to the log in debug mode. The
	                // transaction is then rolled back, and a failing rollback is only logged.
	                logger.error("fail to handle msg id="+objid+", table id="+tableId+", monitor id="+getId(),e);
	                if(debug){
	                	saveLog(e.getMessage(), objid, msgps);
	                }
	                try {
	                	userTransaction.rollback();
	                } catch (Throwable e1) {
	                    logger.error("Could not rollback.",e1);
	                }
	            }
	        }
	        // Elapsed time is truncated to whole seconds before it is shown as a double; for
	        // example, 2700 ms gives 2.0.
	        double time = (int)((System.currentTimeMillis()-startinms)/1000.0);

	        String result ="("+time+" s) total:"+counter+", success:"+successcount +", "+"for object cycle of ad_monitor_id="+monitorId;
            logger.info(result);
            // Passing -1 stores the summary row with a null record_id.
            saveLog("Finished. "+result, -1, msgps);
            return result;
        }
        finally{
        	// Resources close in reverse order of opening, and each close is guarded so that one
        	// failure does not skip the rest.
        	if(rs!=null)
        		try{
        			rs.close();
        		}
        		catch(Throwable e){

        		}
        	if(stmt!=null)
        		try{
        			stmt.close();
        		}
        		catch(Throwable e){

        		}
        	if(msgps!=null)
        		try{
        			msgps.close();
        		}
        		catch(Throwable e){

        		}
        	if(connection!=null)
        		try{
        			connection.close();
        		}
        		catch(Throwable e){

        		}

        }

    }
	/**
	 * Event hook for a single record, run on the caller's connection taken from the event context.
	 * It neither commits nor rolls back, and it returns quietly at the first filter that fails.
	 * ad_monitor.worktimes is raised only when the event gets through to the end.
	 */
	public void onAction(ObjectActionEvent e) throws Exception {
		if(e.getTableId()!=tableId)
			return;
        boolean validaction=false;
        // Only checkActions at this event's ordinal decides whether the event is of interest.
        int type = e.getActionType().getOrdinal();
        for(int i=0;i<checkActions.length;i++){
            if(checkActions[type]){
                validaction = true;
                break;
            }
        }
        if(!validaction)
            return;

        // WEBACTION events must also carry one of the configured web action ids; other action
        // types skip this test.
        if(e.getActionType() == ObjectActionEvent.ActionType.WEBACTION){
        	if(checkWebActionIds==null){
        		return;
        	}
			if(!checkWebActionIds.contains(e.getWebActionId())){
				return;
			}
        }
        // All queries, messages and actions below use the caller's connection.
        Connection conn = (Connection) e.getContext().get("connection");


        TableManager tm = TableManager.getInstance();
        Table table = tm.getTable(tableId);

        //skip trigger condition check when condition triggers are omitted
        if(!omitConditionTriggers){
	        QueryRequestImpl query = (QueryRequestImpl)QueryEngine.getInstance().createRequest(querySession);
	        query.setMainTable(tableId);
	        query.addSelection(table.getPrimaryKey().getId());
	        query.addParam(condition);
	        // Adds primary key = objId to the monitor condition; for example, objId 4021 gives the
	        // filter "=4021". The count is then 1 when this record still matches and 0 otherwise.
	        query.addParam(new Expression(new ColumnLink(new int[]{table.getPrimaryKey().getId()}), "="+e.getObjId() , null));

	        String sql = evaluateVelocity(query.toCountSQL());
	        // A count below 1, including the -1 fallback, means the record does not match, and the
	        // event is ignored.
	        int count = Tools.getInt(QueryEngine.getInstance().doQueryOne(sql, conn), -1);
	        if(count<1){
	        	return;
	        }

	        SPResult result;
	        if(preTrigger!=null && !(result=preTrigger.onAction(e)).isSuccessful()){
	        	logger.debug("pretrigger returned "+result.getMessage()+" for objectid="+e.getObjId()+", ad_monitor_id="+monitorId);
	        	return;
	        }
        }
        // Same rule as in process: there must be a channel, and when triggers are not omitted,
        // there must be no message for this record within the window.
        if(!(senderTypes.length == 0 || (!omitConditionTriggers && hasDuplicate(e.getObjId(),conn)) )){ //check duplication
	        createMessages(e, printReport(e, conn), conn);
        }

        // The action and the post-trigger are both skipped when omitConditionTriggers is set.
        if(!omitConditionTriggers){
	        if(webActionId!=-1)
	        	executeWebAction(e, conn);
	        else if(Validator.isNotNull(actionCommand)){
	        	executeCommand(e, conn);
	        }
	        SPResult result2;
	        if(this.postTrigger !=null && !(result2=postTrigger.onAction(e)).isSuccessful()){
	        	logger.debug("posttrigger returned "+result2.getMessage()+" for objectid="+e.getObjId()+", ad_monitor_id="+monitorId);
	        	return;
	        }
        }
        // nvl starts a null counter at 0, so null becomes 1. A post-trigger veto returns before
        // this line, so vetoed events are not counted.
        QueryEngine.getInstance().executeUpdate("update ad_monitor set worktimes=nvl(worktimes,0)+1 where id=?", new Object[]{this.getId()}, conn);
	}

	/**
	 * Builds a recipient SQL from the given filter and session, and resolveRecipientSql uses it
	 * from then on instead of the template's own.
	 */
	final void setRecipientSql(Filter filter,QuerySession session) throws Exception{
        this.recipientSql = this.messageTemplate.createRecipientSQL(filter,session);
	}
	/**
	 * Replaces the channels chosen in init; the same array drives saveNew, the address inserts and
	 * the CC rows.
	 */
	public void setSenderTypes(MessageType[] senderTypes){
		this.senderTypes=senderTypes;
	}
	/**
	 * Renders a template with the shared Velocity context only, without obj or addr, for SQL that
	 * does not depend on a record; input that Validator.isNull flags returns null.
	 */
	private static String evaluateVelocity(String template) throws Exception {

	    if(Validator.isNull(template)){
	        return null;
	    }
		logger.debug("parse: "+template);
        VelocityContext context = VelocityUtils.createContext();

        StringWriter writer = new StringWriter();

        Velocity.evaluate(context, writer, MonitorVariables.class.getName(), template);

        StringBuffer buf = writer.getBuffer();
        logger.debug("parse result: "+buf.toString());
        return buf.toString();
    }
    /**
     * Renders a template for one record and recipient, with obj and addr taken from
     * MonitorVariables built on the event, the recipientId and the owner session. Callers pass -1
     * where no single recipient applies. A template that Validator.isNull flags returns null.
     */
    private StringBuffer renderTemplate(String template,int recipientId,ObjectActionEvent event) throws Exception {
        if(Validator.isNull(template)){
            return null;
        }

        logger.debug("parse: "+template+", recipientId="+recipientId+", event objectid="+event.getObjId()+", tableId="+event.getTableId()+", monitorId="+monitorId);
        MonitorVariables variables = new MonitorVariables(event, recipientId, this.querySession);
        VelocityContext context = VelocityUtils.createContext();
        context.put("obj", variables.getObj());
        context.put("addr", variables.getAddr());
        StringWriter writer = new StringWriter();

        Velocity.evaluate(context, writer, MonitorVariables.class.getName(), template);

        StringBuffer buf = writer.getBuffer();
        logger.debug("parse result: "+buf.toString());
        return buf;
    }
    /**
     * Writes the messages for one record and returns how many Message objects were built: one per
     * recipient row when the subject or a body is recipient-specific, otherwise one shared
     * message. Each Message is saved once per channel by saveNew, and then its addresses, CC rows
     * and RECIPIENT_CNT follow.
     */
    private int createMessages(ObjectActionEvent event,String reportname,Connection connection) throws Exception{
    	String printurl=null;
    	int count=0;
    	if(Validator.isNotNull(this.printTemplate)){
    		// The attachment URL is the monitor id plus the report name; for example, monitor 12
    		// and report OrderA17_5500.pdf give 12/OrderA17_5500.pdf.
    		printurl= monitorId+"/"+reportname;
    	}
    	PreparedStatement msgps=null,addrps=null;
    	ResultSet rs=null;
        try {
            msgps = Message.getMsgInsertStatement(connection);
            addrps =Message.getAddrInsertStatement(connection);
            long now = System.currentTimeMillis();
            long schedulemillis;
            // For spec, the time is today at specHour:specMinute with seconds kept from now, moved
            // to tomorrow when it has already passed; at 15:00 with 09:30 it becomes tomorrow
            // 09:30. Otherwise it is now plus waitTime minutes, so 5 gives 300000 ms later.
            if("spec".equals(this.exectimeType)){
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, this.specHour);
                cal.set(Calendar.MINUTE, this.specMinute);
                if(cal.getTimeInMillis() < now){
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                schedulemillis = cal.getTimeInMillis();
            }
            else{
                schedulemillis = now+this.waitTime*1000L*60;
            }
            Date scheduletime = new Date(schedulemillis);

            // A recipient-specific subject or body means one Message, with its own ids, for each
            // recipient row.
            if(messageTemplate.isBodyTextUserSpec() || messageTemplate.isBodyHTMLUserSpec() || messageTemplate.isSubjectUserSpec()){//each message has different user
		        StringBuffer subject;
                String sql;

                // The recipient SQL is rendered with the record's variables only when it contains
                // Velocity markers.
                if(MessageTemplate.isVariableSpec(sql= resolveRecipientSql())){
                	logger.debug("Found object specific sql:"+sql);
                    sql = renderTemplate(sql,-1,event).toString();
                }
                logger.debug(sql);
                rs = connection.createStatement().executeQuery(sql);
		        while(rs.next()){

	                // The recipient SQL must supply at least the six columns read here, and the
	                // shared branch below also reads a seventh.
	                RecipientAddress receiver = new RecipientAddress(rs.getInt(1),rs.getString(2),rs.getString(4),rs.getString(5),rs.getInt(3),rs.getInt(6));

	                Message message = new Message();
	                message.setAdClientId(this.getAdClientId());
	                message.setActive(true);
	                message.setPriorityRule(this.priorityRule);
	                message.setAdMonitorId(this.getId());

	                subject= renderTemplate(messageTemplate.getSubject(), receiver.getRecipientId(), event);
	                message.setSubject(subject==null?null:subject.toString());

	                // The HTML body is rendered only when the template says a chosen channel needs
	                // it; the text body is always rendered.
	                if(messageTemplate.shouldPrepreHtmlBody(this.senderTypes))
	                	message.setBodyHTML(renderTemplate(messageTemplate.getBodyHTML(), receiver.getRecipientId(), event));


	                message.setBodyText(renderTemplate(messageTemplate.getBodyText(), receiver.getRecipientId(), event));

	                message.setCreationDate(new Date());
	                // hasDuplicate later matches this tableId_objId value; for example, table 15
	                // and record 4021 give 15_4021.
	                message.setEventInfo(event.getTableId()+"_"+event.getObjId());
	                message.setOwnerId(event.getOperator().id);
	                message.setRecipientCount(0);
	                message.setScheduleTime(scheduletime);
	                if(Validator.isNotNull(this.printTemplate)){
	                	message.setAttachContentType(this.printFileType);
	                	message.setAttachFileName(reportname);
	                	message.setAttachURL(printurl);
	                }
	                // saveNew yields one message id per channel, and the recipient address is
	                // inserted for every one of them.
	                int[] messageIds = message.saveNew(msgps, senderTypes);
                    message.insertAddress(addrps, messageIds, receiver, senderTypes);
                    count ++;

                    // For each channel's message, CC addresses are added and RECIPIENT_CNT is
                    // recounted from u_message_addr, which replaces the 0 set above.
                    for(int i=0;i<messageIds.length;i++){
                    	messageTemplate.insertMessageAddrCC(messageIds[i] , senderTypes[i], this.getAdClientId(),connection);
                        QueryEngine.getInstance().executeUpdate("update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?", new Object[]{messageIds[i]},connection);
                    }

		        }

		    }
            else{
                // one message shared by all recipients
                Message message = new Message();
                message.setAdClientId(this.getAdClientId());
                message.setActive(true);
                message.setAdMonitorId(this.getId());
                message.setPriorityRule(this.priorityRule);
                StringBuffer subject = renderTemplate(messageTemplate.getSubject(), -1, event);
                message.setSubject(subject==null?null:subject.toString());
                message.setBodyHTML(renderTemplate(messageTemplate.getBodyHTML(), -1, event));
                message.setBodyText(renderTemplate(messageTemplate.getBodyText(), -1, event));

                message.setCreationDate(new Date());
                message.setEventInfo(event.getTableId()+"_"+event.getObjId());
                message.setOwnerId(event.getOperator().id);
                message.setRecipientCount(0);
                message.setScheduleTime(scheduletime);
                if(Validator.isNotNull(this.printTemplate)){
                	message.setAttachContentType(this.printFileType);
                	message.setAttachFileName(reportname);
                	message.setAttachURL(printurl);
                }
                // The message ids are saved before the recipients are read, and every recipient
                // row is then attached to those same ids.
                int[] messageIds = message.saveNew(msgps, senderTypes);

                String sql;
               if(MessageTemplate.isVariableSpec(sql=resolveRecipientSql())){
               	logger.debug("Found object specific sql:"+sql);
               	sql = renderTemplate(sql,-1,event).toString();
                }
               logger.debug(sql);
               rs = connection.createStatement().executeQuery(sql);

	            while(rs.next()){
	                // Column 3 is passed only when column 7 is Y; otherwise -1 takes its place.
	                message.insertAddress(addrps, messageIds, new RecipientAddress(rs.getInt(1),rs.getString(2),rs.getString(4),rs.getString(5),
	                        ("Y".equals(rs.getString(7)))?rs.getInt(3):-1,rs.getInt(6)), senderTypes);
	            }
                // The shared case counts as one message, however many recipients were attached.
                count ++;

                for(int i=0;i<messageIds.length;i++){
                	messageTemplate.insertMessageAddrCC(messageIds[i] , senderTypes[i], this.getAdClientId(),connection);
                    QueryEngine.getInstance().executeUpdate("update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?", new Object[]{messageIds[i]},connection);
                }
            }
        }
        finally{
                if(rs!=null){
                    try{rs.getStatement().close();}catch(Throwable e){} // 连同结果集一起关闭
                }
            if(addrps!=null){
                try{addrps.close();}catch(Throwable e){}
            }
            if(msgps!=null){
                try{msgps.close();}catch(Throwable e){}
            }
        }

        return count;
    }
    /**
     * A recipient SQL set through setRecipientSql wins; otherwise the template's own SQL is used.
     */
    private String resolveRecipientSql(){
        if(recipientSql == null){
            return this.messageTemplate.getRecipientSQL();
        }
        return this.recipientSql;
    }

	/**
	 * Runs the configured web action for the record through the StateMachine from the event
	 * context, as the event's operator. The record's connection and any HttpServletRequest from
	 * the context travel in jsonObject, and the UserTransaction parameter is N.
	 */
	private void executeWebAction(ObjectActionEvent event,Connection conn) throws Exception{
		StateMachine statemachine = (StateMachine)event.getContext().get("statemachine");
		DefaultWebEvent e = new DefaultWebEvent("CommandEvent");
		e.setParameter("command", "ExecuteWebAction");
		e.setParameter("operatorid", String.valueOf(event.getOperator().id));
		e.setParameter("nds.control.ejb.UserTransaction", "N");

		JSONObject json = new JSONObject();
		json.put("webaction", String.valueOf(this.webActionId));
		json.put("objectid", String.valueOf(event.getObjId()));
		json.put("java.sql.Connection", conn);
		json.put("javax.servlet.http.HttpServletRequest", event.getContext().opt("javax.servlet.http.HttpServletRequest"));

		e.put("jsonObject", json);

        ValueHolder vh = statemachine.handleEvent(e);
        logger.debug(vh.toDebugString());
	}
	/**
	 * Runs the table command chosen in init, such as ORDERSSubmit, for the record as the event's
	 * operator. The record id is set both as a parameter and inside jsonObject, next to the
	 * record's connection.
	 */
	private void executeCommand(ObjectActionEvent event,Connection conn) throws Exception{
        StateMachine statemachine = (StateMachine)event.getContext().get("statemachine");
        DefaultWebEvent e = new DefaultWebEvent("CommandEvent");
        e.setParameter("command", this.actionCommand);
        e.setParameter("operatorid", String.valueOf(event.getOperator().id));
        e.setParameter("nds.control.ejb.UserTransaction", "N");
        e.setParameter("table", String.valueOf(this.tableId));
        e.setParameter("id", String.valueOf(event.getObjId()));

        JSONObject json = new JSONObject();
        json.put("id", String.valueOf(event.getObjId()));
        json.put("java.sql.Connection", conn);
		json.put("javax.servlet.http.HttpServletRequest", event.getContext().opt("javax.servlet.http.HttpServletRequest"));
        e.put("jsonObject", json);

        ValueHolder vh = statemachine.handleEvent(e);
        logger.debug(vh.toDebugString());
	}
	/**
	 * Prints the record with printTemplate through the PrintJasper command, run as the monitor
	 * owner. It returns the file name with its extension, or null when no template is set.
	 */
	private String printReport(ObjectActionEvent event, Connection conn) throws Exception{
		if(Validator.isNull(this.printTemplate)){
			return null;
		}
		// An empty printFileType is replaced by pdf on the field itself, so later records and
		// createMessages also use pdf.
		if(Validator.isNull(this.printFileType))
			this.printFileType="pdf";

		TableManager tm = TableManager.getInstance();
		Table table = tm.getTable(this.getTableId());
		// When the alternate key is the primary key, the id is used directly; otherwise the
		// alternate key value is read from the record on the same connection.
		String alternatekey;
		if(table.getPrimaryKey().equals(table.getAlternateKey()))
			alternatekey = String.valueOf(event.getObjId());
		else{
			Object value = QueryEngine.getInstance().doQueryOne("select "+table.getAlternateKey()+" from "+table.getRealTableName()+" "+table.getName()+" where id=?", new Object[]{event.getObjId()},conn);
			alternatekey = value.toString();
		}

		/**
		 * Report file name is like:
		 * 门磁事件43434_4567.pdf
		 *
		 */
		String destfile =table.getDescription(TableManager.getInstance().getDefaultLocale())+alternatekey+"_"+(1000+(int)(Math.round(Math.random()*8999)));
		// The file name above is the table description, then the alternate key, then a random
		// number from 1000 to 9999. Math.random()*8999 rounds to 0..8999; for example, 0.5 gives
		// 4500 and a suffix of 5500.
		StateMachine statemachine = (StateMachine)event.getContext().get("statemachine");
		DefaultWebEvent e = new DefaultWebEvent("CommandEvent");
		e.setParameter("command", "PrintJasper");
		e.setParameter("operatorid", String.valueOf(this.ownerId));
		MonitorManager mm = MonitorManager.getInstance();
		// Reports go under the owner's client monitor root, in a folder named after the monitor
		// id.
		String folder =mm.getMonitorRootFolder(owner.clientDomain)+File.separator+getId();

		JSONObject pjson = new JSONObject();
		JSONObject json = new JSONObject();
		pjson.put("table", getTableId());
		pjson.put("id",String.valueOf(event.getObjId()));
		pjson.put("destfile", destfile);
		pjson.put("folder", folder);
		pjson.put("template", this.printTemplate);
		pjson.put("fmt", this.printFileType);

		json.put("params", pjson);
		pjson.put("java.sql.Connection", conn);
		e.put("jsonObject", json);

        ValueHolder vh = statemachine.handleEvent(e);
        // The command's result is not inspected; success is judged only by the expected file
        // existing. A missing file throws, and in process that rolls back the record.
        File report = new File(folder+File.separator+destfile+"."+printFileType);
        if(!report.exists()){
			throw new NDSException("Print file "+report.getAbsolutePath()+" not created");
        }
        logger.debug(vh.toDebugString());
        return destfile+"."+printFileType;
	}
	/**
	 * True when this monitor already created a message for the same tableId_objId within
	 * ctrlDuplicateHours; for example, 24 hours looks back 86400000 ms. rownum<2 stops after one
	 * row, so the count is 0 or 1.
	 */
	private boolean hasDuplicate(int objid,Connection conn) throws Exception{
		Object args[]= new Object[]{
			this.monitorId,
			this.tableId+"_"+objid,
			new Date(System.currentTimeMillis()-ctrlDuplicateHours*60*60*1000L)
		};

		List list= QueryEngine.getInstance().doQueryList("select count(*) from u_message where ad_monitor_id=? and eventinfo=? and creationdate>? and rownum<2", args,conn);
		boolean duplicate = Tools.getInt(list.get(0),-1)>0;
		logger.debug((duplicate?"Found":"Not found")+ " duplicate message for table "+ TableManager.getInstance().getTable(this.tableId)+" of id="+objid+" on monitor id="+monitorId);
		return duplicate;
	}
	public int getId() {
		return monitorId;
	}
	public int getTableId(){
		return this.tableId;
	}
	public int getAdClientId(){
		return this.adClientId;
	}
	/**
	 * Fixed alias reported through AliasPlugin.
	 */
	public String getAlias() {
		return "default";
	}

}
