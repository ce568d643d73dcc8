/*
 * Runs one 'list' monitor: init loads its active ad_monitor row, reads the JSON props into fields
 * and resolves the owner, query session, run-as user and attachment folder. process then checks
 * that the monitor's condition still matches rows and writes attachment files to disk, either CSV
 * exports of a SQL list or cxtab reports made through controller commands. Inside a user
 * transaction it then turns the message template into u_message rows and addresses, optionally
 * fires a web action, and logs a row to ad_monitor_log. init must run before process. The
 * timestamp and folder it sets name every attachment, and createMessages finds those files again
 * by the same naming rule.
 */
package nds.monitor.ext;

import java.io.File;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.transaction.UserTransaction;

import nds.control.event.DefaultWebEvent;
import nds.control.util.EJBUtils;
import nds.control.util.SecurityUtils;
import nds.control.util.ValueHolder;
import nds.control.web.ClientControllerWebImpl;
import nds.control.web.WebUtils;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.MonitorManager;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.Configurations;
import nds.util.JSONUtils;
import nds.util.NDSException;
import nds.util.Tools;
import nds.util.Validator;
import nds.velocity.VelocityUtils;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 扩展监视器
 */
public class ListMonitor {
	/**
	 * Shared by all instances; evaluateTemplate is static and logs through it too.
	 */
	private static Logger logger = LoggerManager.getInstance().getLogger(
			ListMonitor.class.getName());
	/**
	 * Table whose rows the condition filters; templates resolve their variables against it.
	 */
	private int tableId;
	private int adClientId;
	/**
	 * Built from the props "condition" after default variable values are filled in; used for the
	 * row count check and passed as the query of the web action.
	 */
	private Expression condition;
	private QuerySession querySession;
	private int monitorId;
	private String priorityRule;
	/**
	 * Channels to send on, in the fixed order SMS, SMS2, MAIL, NOTICE, CHAT; createMessages pairs
	 * msgIds[i] with messageTypes[i].
	 */
	private MessageType[] messageTypes;
	/**
	 * -1 means no web action runs after the messages are created.
	 */
	private int action = -1;
	private MessageTemplate messageTemplate;
	/**
	 * "spec" schedules at specHour:specMinute; any other value schedules waitTime minutes from
	 * now.
	 */
	private String execTimeType;
	private int waitTime;
	private int specHour;
	private int specMinute;
	private int ownerId = -1;
	/**
	 * Either "cxtab" or "sql"; init rejects anything else.
	 */
	private String listType;
	private String listSql;
	/**
	 * True when listSql holds user variables, which makes one CSV and one message per recipient.
	 */
	private boolean sqlUserSpec;
	/**
	 * -1 means no cxtab report is generated.
	 */
	private int cxtabId = -1;
	private JSONObject cxtabCondition;
	private boolean cxtabConditionUserSpec;
	/**
	 * Controller command used to build the cxtab file: ExecuteJReport for xls or pdf, otherwise
	 * ExecuteCxtab.
	 */
	private String command;
	private String runAsType;
	private String runAsUser;
	/**
	 * Operator id for cxtab runs in owner or user mode; in recipient mode it is not set and each
	 * recipient's own user id is used.
	 */
	private int runAsId;
	private String attachType;
	private boolean checkEmptyAttach;
	/**
	 * Directory holding this monitor's attachment files: the client's monitor root plus the
	 * monitor id.
	 */
	private String folder;
	private User ownerUser;
	/**
	 * Set once per init as yyyyMMddHHmmss; every attachment name starts with it, so files from
	 * different runs do not collide.
	 */
	private  String timestamp; //时间戳

	public ListMonitor() {
	}

	/**
	 * Throws NDSException when the monitor is missing, inactive or not of type 'list', when the
	 * owner is missing, or when the action or list type is not supported; JSON errors surface for
	 * required keys such as ad_table_id, condition, msg and listType.
	 */
	public void init(int monitorId) throws Exception {
		this.monitorId = monitorId;
		this.timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()); //时间戳
		// load props, ownerid, sgrade
		List rs = QueryEngine
				.getInstance()
				.doQueryList(
						"select m.props, m.ownerid, u.sgrade from ad_monitor m, users u where u.id=m.ownerid and m.monitor_type='list' and m.isactive='Y' and m.id=?",
						new Object[] { monitorId });
		// The join with users also makes a monitor whose owner row is gone look not found.
		if (rs.size() == 0)
			throw new NDSException("Not found active ad_monitor with id="
					+ monitorId);
		// A null ownerid becomes -1, which is rejected just below.
		ownerId = Tools.getInt(((List) rs.get(0)).get(1), -1);
		int sgrade = Tools.getInt(((List) rs.get(0)).get(2), 0);
		if (ownerId == -1) {
			throw new NDSException("Owner is not found for ad_monitor with id="
					+ monitorId);
		}
		// Session carrying the owner's id and security grade; the count query, message template
		// and variable resolution all run under it.
		querySession = QueryUtils.createQuerySession(ownerId, sgrade, "null", TableManager.getInstance().getDefaultLocale());
		ownerUser = SecurityUtils.getUser(ownerId);
		WebUtils.getServletContextManager().getActor("nds.web.configs");
		// For example a root of /data/mon and monitor 42 gives /data/mon/42 on a Unix file system.
		folder=MonitorManager.getInstance().getMonitorRootFolder(ownerUser.getClientDomain())+
				File.separator+monitorId; //监视器附件目录
		Clob propsClob = (Clob) ((List) rs.get(0)).get(0);
		// Clob.getSubString is 1-based, so this reads the whole CLOB.
		JSONObject clobJson = new JSONObject(propsClob.getSubString(1, (int)propsClob.length())); //CLOB转Json
		
		// json format
		this.tableId = clobJson.getInt("ad_table_id");
		this.adClientId = ownerUser.adClientId;
		String condition = clobJson.getString("condition");
		// Only default values are available here, because no recipient exists yet.
		if (MessageTemplate.isVariableSpec(condition)) {
			condition = evaluateTemplate(condition);
		}
		this.condition = new Expression(condition); // 预制条件

		String preTrigger = clobJson.optString("preTrigger");
		String postTrigger = clobJson.optString("postTrigger");
		if (Validator.isNotNull(preTrigger)) {
			// A name containing a dot is treated as a class name and instantiated; if that fails,
			// or the name has no dot, a DefaultDBMonitorTrigger is built from the name instead.
			if (preTrigger.contains(".")) {
				try {
					Class.forName(preTrigger).newInstance();
				} catch (Exception e) {
					logger.error("fail to laod " + preTrigger
							+ " as MonitorTrigger of ad_monitor id="
							+ monitorId + ":" + e.getMessage());
					// 当查找不到 preTrigger class，创建 DefaultTrigger
					new DefaultDBMonitorTrigger(preTrigger);
				}
			}else
				new DefaultDBMonitorTrigger(preTrigger);
		}
		if (Validator.isNotNull(postTrigger)) {
			if (postTrigger.contains(".")) {
				try {
					Class.forName(postTrigger).newInstance();
				} catch (Exception e) {
					logger.error("fail to laod " + postTrigger
							+ " as MonitorTrigger of ad_monitor id="
							+ monitorId + ":" + e.getMessage());
					// 当查找不到 postTrigger class，创建 DefaultTrigger
					new DefaultDBMonitorTrigger(postTrigger);
				}
			}else
				new DefaultDBMonitorTrigger(postTrigger);
		}

		// A missing flag reads as false, so a props object with no send_* keys yields an empty
		// messageTypes array.
		boolean sendSms = clobJson.optBoolean("send_sms");
		boolean sendSms2 = clobJson.optBoolean("send_sms2");
		boolean sendMail = clobJson.optBoolean("send_mail");
		boolean sendChat = clobJson.optBoolean("send_chat");
		boolean sendNotice = clobJson.optBoolean("send_notice");
		this.checkEmptyAttach = clobJson.optBoolean("chkEmptyAttach");
		
		// Adding in this fixed order is what gives messageTypes its order.
		List l = new ArrayList();
		if (sendSms)
			l.add(MessageType.SMS);
		if (sendSms2)
			l.add(MessageType.SMS2);
		if (sendMail)
			l.add(MessageType.MAIL);
		if (sendNotice)
			l.add(MessageType.NOTICE);
		if (sendChat)
			l.add(MessageType.CHAT);
		
		this.messageTypes = new MessageType[l.size()];
		for (int i = 0; i < this.messageTypes.length; i++)
			this.messageTypes[i] = (MessageType) l.get(i);

		// Must be an integer if present; for example "abc" raises an unsupported action error.
		String actionString = clobJson.optString("action"); //动作字段
		if (Validator.isNotNull(actionString))
			try {
				action = Integer.parseInt(actionString);
			} catch (Exception e) {
				throw new NDSException("unsupported action:" + actionString
						+ " for ad_monitor id=" + monitorId);
			}

		clobJson.optInt("ctrlDuplicate", 24);
		
		// Required; getJSONObject throws if "msg" is absent.
		JSONObject jsonTpl = clobJson.getJSONObject("msg"); //msg字段
		messageTemplate = new MessageTemplate(jsonTpl, querySession);

		this.execTimeType = clobJson.optString("exectimeType");
		waitTime = clobJson.optInt("waitTime", 0);
		specHour = clobJson.optInt("specHour", 0);
		specMinute = clobJson.optInt("specMinute", 0);
		// Defaults to "3" when unset.
		priorityRule = clobJson.optString("priorityRule", "3"); // 发送消息的优先级别

		listType = clobJson.getString("listType");
		this.attachType = clobJson.optString("attachType");
		// For cxtab lists the attachment type comes from props; for SQL lists it is forced to csv
		// further down.
		if ("cxtab".equals(listType)) {
			cxtabId = clobJson.optInt("cxtabId", -1);

			this.cxtabCondition = clobJson.optJSONObject("cxtabConditionInput", new JSONObject()); // 数据透视表条件
			// Checking the serialized condition finds user variables at any nesting depth.
			this.cxtabConditionUserSpec = cxtabCondition == null ? false
					: MessageTemplate.isUserSpec(cxtabCondition.toString()); // 条件是否包含变量
			this.runAsType = clobJson.optString("cxtabRunAsType"); // runas type:
																	// owner,recipient,user
			this.runAsUser = clobJson.optString("cxtabRunAsUser"); // 用户名

			if ("xls".equals(attachType) || "pdf".equals(attachType))
				command="ExecuteJReport";
			else
				command="ExecuteCxtab";

			// Owner mode runs as the monitor owner; user mode looks up an active user by name in
			// the same client and fails if none exists; recipient mode leaves runAsId untouched.
			if ("owner".equals(runAsType)) {
				runAsId = ownerId;
			} else if ("user".equals(runAsType)) {
				Object runAsUserId = QueryEngine.getInstance().doQueryOne(
						"select id from users where isactive='Y' and ad_client_id=? and name=?",
						new Object[] { adClientId, runAsUser });
				runAsId = Tools.getInt(runAsUserId, -1);
				if (runAsId == -1)
					throw new NDSException("Cxtab run as " + runAsUser
							+ " not exists or inactive");
			}
			// Keeps buildRenderContext from adding a "sql" entry for cxtab lists.
			listSql = null;
		} else if ("sql".equals(listType)) {
			this.listSql = clobJson.getString("listSQL");
			this.sqlUserSpec = MessageTemplate.isUserSpec(listSql);
			// Overrides any attachType in props, so SQL lists always produce a CSV attachment.
			this.attachType = "csv";
		} else
			throw new NDSException("Unsupport list type:" + listType);
	}

	/**
	 * Wraps a resolved condition as a cxtab query: no saved query (qlcid -1), the cxtab's table,
	 * and the condition encoded as a URL query string.
	 */
	private static JSONObject buildQueryParam(JSONObject json, int tableId) throws Exception {		
		JSONObject r = new JSONObject();
		r.put("qlcid", -1);
		r.put("table", tableId);
		r.put("param_str", JSONUtils.toURLQuery(json)); //将JSONObject转换为查询参数
		return r;
	}

	/**
	 * 非string的对象原样返回（JSONObject和JSONArray递归处理），为String类型时，若包含用户变量则进行转换，不包含变量按String返回
	 */
	private JSONObject resolveJsonObject(JSONObject json, int recipientId,
			Connection conn) throws Exception {
		// Builds a new object instead of editing json, so the shared cxtabCondition can be
		// resolved again for each recipient.
		JSONObject r = new JSONObject();
		Iterator it = json.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value;
			// Only strings with user variables are rendered for the recipient; numbers, booleans
			// and other values are copied as they are.
			if ((value = json.get(key)) instanceof String) {
				if (MessageTemplate.isUserSpec((String) value)) {
					r.put(key, renderTemplate((String) value, recipientId,
							conn, null));
				} else
					r.put(key, value);
			} else if (value instanceof JSONObject) {
				r.put(key,
						resolveJsonObject((JSONObject) value, recipientId, conn));
			} else if (value instanceof JSONArray) {
				r.put(key,
						resolveJsonArray((JSONArray) value, recipientId, conn));
			} else
				r.put(key, value);
		}
		return r;
	}

	/**
	 * 与 resolveJsonObject 相同，处理 JSONArray 中的每个元素
	 */
	private JSONArray resolveJsonArray(JSONArray json, int recipientId,
			Connection conn) throws Exception {
		// Builds a new array, leaving the source untouched, and recurses into nested objects and
		// arrays in the same way.
		JSONArray r = new JSONArray();
		for (int i = 0; i < json.length(); i++) {
			Object value;
			if ((value = json.get(i)) instanceof String) {
				if (MessageTemplate.isUserSpec((String) value)) {
					r.put(renderTemplate((String) value, recipientId, conn,
							null));
				} else
					r.put(value);
			} else if (value instanceof JSONObject) {
				r.put(resolveJsonObject((JSONObject) value, recipientId, conn));
			} else if (value instanceof JSONArray) {
				r.put(resolveJsonArray((JSONArray) value, recipientId, conn));
			} else
				r.put(value);
		}
		return r;
	}
	
	/**
	 * 发送信息的函数。
	 * @return 处理日志
	 * @throws Exception
	 */
	public String process() throws Exception {
			//获取事务管理超时时间
		int transTimeout;
		Configurations configs = (Configurations) WebUtils.getServletContextManager()
				.getActor("nds.web.configs");
		// The setting is in minutes, so 30 becomes 1800 seconds; when it is missing the default is
		// also 1800 seconds.
		transTimeout = Tools.getInt(configs
				.getProperty("controller.transaction.timeout"), -1); //返回String转换为int
		if (transTimeout != -1)
			transTimeout *= 60;
		else
			transTimeout = 1800;

		// check condition, 如果符合查询条件的数据为0，则不做后续处理
		Connection con = null;
		// Start time for the duration written to the log.
		long begin = System.currentTimeMillis();
		try {
			con =  QueryEngine.getInstance().getConnection();
			// With no condition, attachments and messages are always produced; with one, a count
			// of zero ends the run early with no files, messages, action or log row.
			if (condition != null && !condition.isEmpty()) {
				TableManager tm = TableManager.getInstance();
				Table table = tm.getTable(tableId);
				QueryRequestImpl query = (QueryRequestImpl) QueryEngine
						.getInstance().createRequest(querySession);
				query.setMainTable(tableId);
				// Only the primary key is selected, since only the row count is needed.
				query.addSelection(table.getPrimaryKey().getId());

				query.addParam(condition);
				int count = Tools.getInt(QueryEngine.getInstance().doQueryOne(
						evaluateTemplate(query.toCountSQL()), con), -1);
				if (count < 1) {
					logger.debug("No records find according to condition");
					return "no records handled";
				}
			}
			// Files are written on this separate, non-transactional connection before the
			// transaction starts, so they are already on disk when createMessages looks for them.
			generateAttachFile(con);
		} finally {
			if (con != null)
				try {
					con.close();
				} catch (Throwable e) {
				}
		}
		UserTransaction ut = null;
		Connection connection = null;
		try {
			ut = EJBUtils.getUserTransaction();
			ut.setTransactionTimeout(transTimeout);
			// Message and address inserts either all commit or are rolled back together.
			ut.begin();
			try {
				connection = QueryEngine.getInstance().getConnection();
				createMessages(connection);// 创建消息至数据库
			} finally {
				try {
					// If getConnection failed, connection is null and the resulting exception is
					// swallowed here, so the original failure is what propagates.
					connection.close();
				} catch (Throwable e) {
				}
			}
			ut.commit();
		} catch (Throwable e) {
			try {
				// A failed rollback, including when no transaction was obtained, is only logged,
				// and the original error is rethrown wrapped.
				ut.rollback();
			} catch (Throwable ex) {
				logger.error("Could not rollback.", ex);
			}
			throw new NDSException("fail to create messages for monitor id="
					+ getId(), e);
		}

		// Runs only after the commit succeeds, with the owner as operator and the table plus
		// condition as the target query.
		if (action != -1) { // 当设置了执行 action 时
			ClientControllerWebImpl ctrl = (ClientControllerWebImpl) WebUtils
					.getServletContextManager().getActor(
							"nds.web.webController");
			DefaultWebEvent event = new DefaultWebEvent("CommandEvent");
			event.setParameter("command", "ExecuteWebAction");
			event.setParameter("operatorid", String
					.valueOf(ownerId));// 目前为发布人
			JSONObject object = new JSONObject();

			object.put("webaction", String.valueOf(action));

			JSONObject query = new JSONObject();
			query.put("table", tableId);
			query.put("query", condition);

			object.put("query", query);

			event.put("jsonObject", object);

			ValueHolder hd = ctrl.handleEvent(event);
			logger.debug(hd.toDebugString());
		}

		// The cast truncates to whole seconds: 2.7 s is logged as "2.0 s.".
		double duration = (int) ((System.currentTimeMillis() - begin) / 1000.0);
		String log = "Processed list monitor id=" + monitorId + " in "
				+ duration + " s. ";

		logger.info(log);
		Connection conn=null;
		try {
			conn=QueryEngine.getInstance().getConnection();
			// record_id -1 marks a log row for the whole run rather than for one record.
			QueryEngine.getInstance().executeUpdate(
					"insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)",
					new Object[] { log, adClientId, monitorId,
							tableId,-1},conn);
		} finally {
			try {
				conn.close();
			} catch (Throwable e) {
			}
		}

		return log;
	}

	// 生成附件文件：sql 列表导出为 csv，cxtab 通过命令生成报表文件
	private void generateAttachFile(Connection con) throws Exception {
		// SQL lists always have csv here, so this early return only applies to cxtab lists with no
		// attachment type.
		if (Validator.isNull(attachType))
			return;
		// File names follow timestamp_<recipientId>.csv, with -1 when the SQL is the same for
		// everyone; createMessages builds the same names.
		if ("sql".equals(listType)) {
			if (sqlUserSpec) {
				// Column 1 of the recipient SQL is the recipient id, and each row gets the SQL
				// rendered for it.
				ResultSet rs = con.createStatement().executeQuery(
						messageTemplate.getRecipientSQL());
				try {
					while (rs.next()) {
						int recipientId = rs.getInt(1);
						String sql = renderTemplate(listSql, recipientId, con,
								null).toString();
						String destFile = folder + File.separator + timestamp
								+ "_" + recipientId + ".csv";
						logger.debug("write sql=" + sql + ", dest file="
								+ destFile);
						QueryUtils.queryToFile(sql, destFile, con, true);
					}
				} finally {
					try {
						// Closing the statement also closes its result set.
						rs.getStatement().close(); // 连同结果集一起关闭
					} catch (Throwable e) {
					}
				}
			} else {
				QueryUtils.queryToFile(renderTemplate(listSql, -1, con, null)
						.toString(), folder + File.separator + timestamp
						+ "_-1.csv", con, true);
			}
		} else if ("cxtab".equals(listType)) {
			// Without a cxtab no file is written; createMessages then finds none and logs a
			// warning.
			if (cxtabId == -1) {
				logger.debug("cxtab id=-1, no file created");
				return;
			}
			// The cxtab's own table id goes into the query; if the cxtab row is missing it becomes
			// -1.
			int cxtabTableId = Tools.getInt(QueryEngine.getInstance()
					.doQueryOne("select ad_table_id from ad_cxtab where id=?",
							new Object[] { cxtabId }, con), -1);
			JSONObject jo = new JSONObject();
			// A condition with no user variables is resolved once with recipient -1 and reused for
			// every file.
			if (!cxtabConditionUserSpec) {
				jo.put("query", buildQueryParam(resolveJsonObject(
						cxtabCondition, -1, con), cxtabTableId));
			}
			// Tells the controller which report format to write into folder.
			jo.put("filetype", Validator.isNull(attachType) ? "cub"
					: attachType);
			jo.put("cxtab", cxtabId);
			jo.put("isrest", false);
			jo.put("forcerun", true);
			jo.put("folder", folder);
			ClientControllerWebImpl ctrl = (ClientControllerWebImpl) WebUtils
					.getServletContextManager().getActor(
							"nds.web.webController");
			// Owner or user mode with a fixed condition produces one shared file named
			// timestamp_<runAsId>.
			if (!"recipient".equals(runAsType) && !cxtabConditionUserSpec) {
				// 只生成一个文件
				DefaultWebEvent event = new DefaultWebEvent("CommandEvent");
				event.setParameter("operatorid", String.valueOf(runAsId));
				event.setParameter("command", command);
				// "N" is passed so the controller does not run a transaction of its own for the
				// command.
				event.setParameter("nds.control.ejb.UserTransaction", "N");
				jo.put("filename", timestamp + "_" + runAsId);
				event.put("JSONOBJECT", jo);
				ValueHolder hd = ctrl.handleEvent(event);
				// A failed report stops generation and makes process throw before any message is
				// created.
				if (!hd.isOK())
					throw new NDSException((String) hd.get("message"));
			} else {
				// 按每个接收人生成文件
				ResultSet rs = con.createStatement().executeQuery(
						messageTemplate.getRecipientSQL());
				try {
					while (rs.next()) {
						int operatorId;
						if ("recipient".equals(runAsType))
							operatorId = rs.getInt(3);
						else
							operatorId = runAsId;
						// Recipients without a positive user id get no file.
						if (operatorId > 0) {
							DefaultWebEvent event = new DefaultWebEvent(
									"CommandEvent");
							event.setParameter("operatorid", String
									.valueOf(operatorId));
							event.setParameter("command", command);
							event.setParameter(
									"nds.control.ejb.UserTransaction", "N");
							jo.put("filename", timestamp + "_" + rs.getInt(1));
							// jo is reused, so filename and query are overwritten for each
							// recipient before the event is sent.
							if (cxtabConditionUserSpec) {
								jo.put("query", buildQueryParam(
										resolveJsonObject(cxtabCondition, rs
												.getInt(1), con), cxtabTableId));
							}
							event.put("JSONOBJECT", jo);
							ValueHolder hd = ctrl.handleEvent(event);
							if (!hd.isOK())
								throw new NDSException((String) hd
										.get("message"));
						} else {
							logger.debug("Not found user for recipient id="
									+ rs.getInt(1) + ", and no cxtab created");
						}
					}
				} finally {
					try {
						rs.getStatement().close(); // 连同结果集一起关闭
					} catch (Throwable e) {
					}
				}
			}
		} else
			throw new NDSException("unsupported list type:" + listType);
	}

	// 解析模板中用变量的默认值
	private static String evaluateTemplate(String template) throws Exception {

		// Null or empty templates return null, and callers pass that null on.
		if (Validator.isNull(template))
			return null;
		logger.debug("parse: " + template);

		// The context has no recipient variables, so only default values resolve.
		VelocityContext ctx = VelocityUtils.createContext();
		StringWriter writer = new StringWriter();
		Velocity.evaluate(ctx, writer, MonitorVariables.class.getName(), template);
		StringBuffer buf = writer.getBuffer();
		logger.debug("parse result: " + buf.toString());
		return buf.toString();
	}

	// 解析模板中用户变量
	private StringBuffer renderTemplate(String template, int recipientId,
			Connection con, HashMap context) throws Exception {
		// Returns null for an empty template; callers map that to a null subject or body.
		if (Validator.isNull(template))
			return null;

		// A new variables object is made for each call, bound to the table, the recipient (-1 for
		// none), the owner's session and the caller's connection.
		ListMonitorVariables magicVars = new ListMonitorVariables(TableManager
				.getInstance().getTable(tableId), recipientId, querySession,
				con);

		VelocityContext ctx = VelocityUtils.createContext();
		// Extra entries are copied first, so "addr" set afterwards always wins over an "addr" key
		// in context.
		if (context != null) {
			for (Object key : context.keySet()) {
				ctx.put(key.toString(), context.get(key));
			}
		}
		ctx.put("addr", magicVars.getAddr());

		StringWriter writer = new StringWriter();
		Velocity.evaluate(ctx, writer, ListMonitorVariables.class.getName(),
				template);

		return writer.getBuffer();
	}

	/**
	 * For SQL lists, body templates get "sql" (the list SQL rendered for this recipient) and the
	 * open "connection"; for cxtab lists the map is empty.
	 */
	private HashMap buildRenderContext(int recipientId, Connection conn)
			throws Exception {
		HashMap context = new HashMap();
		if (listSql != null) {
			context.put("sql", renderTemplate(listSql, recipientId, conn, null)
					.toString());
			context.put("connection", conn);
		}
		return context;
	}
	/**
	 * 创建发送消息至数据库。
	 * @param con
	 * @throws Exception
	 */
	private void createMessages(Connection con) throws Exception {
		// Two paths: when no part of the template varies by recipient, one set of messages carries
		// every address; otherwise each recipient gets messages of its own.
		PreparedStatement msgStatement = null;
		PreparedStatement addrStatement = null;
		ResultSet rs = null;		
		try {
			String sql = messageTemplate.getRecipientSQL();
			msgStatement = Message.getMsgInsertStatement(con);
			addrStatement = Message.getAddrInsertStatement(con);
			boolean useCxtab = "cxtab".equals(listType); //用于数据透视表
			boolean subjectUserSpec = MessageTemplate.isUserSpec(messageTemplate.getSubject()); //标题是否包含用户变量

			long currentTimeMillis = System.currentTimeMillis(); //当前时间毫秒数
			// Example: waitTime 15 gives now plus 900000 ms; in "spec" mode at 10:00 with 08:30
			// set, the time moves to 08:30 the next day.
			long execTime = "spec".equals(execTimeType) ? Calendar
					.getInstance().getTimeInMillis()
					: currentTimeMillis + waitTime * 1000L * 60;
			Calendar c = Calendar.getInstance();
			if ("spec".equals(execTimeType)) {
				// Seconds and milliseconds are not reset, so the spec time keeps the current
				// second.
				c.set(Calendar.HOUR_OF_DAY, specHour);
				c.set(Calendar.MINUTE, specMinute);
				if (c.getTimeInMillis() < currentTimeMillis) {
					// add 1 day
					c.add(Calendar.DATE, 1);
				}
				execTime = c.getTimeInMillis();
			}
			Date scheduleTime = new Date(execTime); // 按指定执行的时间
			
			// 当 bodyHTML、bodyText、subject 和 listSql 都不包含用户变量，且不是 cxtab 时，只需生成一次message
			if (!messageTemplate.isBodyTextUserSpec()
					&& !messageTemplate.isBodyHTMLUserSpec() && !sqlUserSpec
					&& (!useCxtab) && (!subjectUserSpec)) {
				// 创建一条u_message
				Message msg = new Message();
				msg.setAdClientId(adClientId);
				msg.setActive(true);
				
				msg.setAdMonitorId(monitorId);

				// recipientId=-1表示附件不跟人有关
				File attachFile = new File(folder + File.separator
						+ timestamp + "_" + -1 + ".csv");
				if (attachFile.exists()) {
					msg.setAttachContentType(attachType);
					msg.setAttachFileName(timestamp + "_" + -1 + ".csv");
					msg.setAttachURL(monitorId + "/"
							+ attachFile.getName());
				} else {
					logger.warning("Not find sql attach file "
							+ attachFile.getAbsolutePath());
					// With checkEmptyAttach, a missing file means no message at all for this run.
					if (checkEmptyAttach) {
						return;
					}
				}
				StringBuffer subject = renderTemplate(messageTemplate
						.getSubject(), -1, con, null); // 标题中变量的替换
				msg.setSubject(subject == null ? null : subject.toString());
				msg.setBodyHTML(renderTemplate(messageTemplate.getBodyHTML(),
						-1, con, buildRenderContext(-1, con)));
				msg.setBodyText(renderTemplate(messageTemplate.getBodyText(),
						-1, con, buildRenderContext(-1, con)));

				msg.setCreationDate(new Date());
				msg.setEventInfo(null);
				msg.setOwnerId(ownerId);
				msg.setRecipientCount(0);
				msg.setScheduleTime(scheduleTime);
				msg.setPriorityRule(priorityRule);
				int[] msgIds;
				// 只生成相应的u_message 同时返回msgIds
				msgIds = msg.saveNew(msgStatement, messageTypes);

				// 为一个或多个msgId添加对应address
				String recipientSQL = messageTemplate.getRecipientSQL();
				rs = con.createStatement().executeQuery(recipientSQL); // 执行查询SQL

				while (rs.next()) {
					// Every recipient row is added to every message id; column 3 is passed as the
					// user id only when column 7 is "Y", otherwise -1.
					msg.insertAddress(addrStatement, msgIds,
							new RecipientAddress(rs.getInt(1), rs.getString(2),
									rs.getString(4), rs.getString(5),
									"Y".equals(rs.getString(7)) ? rs.getInt(3)
											: -1, rs.getInt(6)), messageTypes);
				}

				// 对每个Message 进行操作
				for (int i = 0; i < msgIds.length; i++) {
					// Adds CC addresses per channel, then sets RECIPIENT_CNT from the address rows
					// actually stored.
					messageTemplate.insertMessageAddrCC(msgIds[i],
							messageTypes[i], adClientId, con);
					QueryEngine
							.getInstance()
							.executeUpdate(
									"update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?",
									new Object[] { msgIds[i] }, con);
				}
			} else { // 包含某个变量
				StringBuffer bodyText = null;
				StringBuffer bodyHTML = null;
				String subject = null;
				// Parts without user variables are rendered once with recipient -1 and shared by
				// all recipients.
				HashMap renderContext = buildRenderContext(-1, con);
				if (!messageTemplate.isBodyHTMLUserSpec()) {
					bodyHTML = renderTemplate(
							messageTemplate.getBodyHTML(), -1, con,
							renderContext);
				}
				if (!messageTemplate.isBodyTextUserSpec()) {
					bodyText = renderTemplate(
							messageTemplate.getBodyText(), -1, con,
							renderContext);
				}
				if (!subjectUserSpec) {
					StringBuffer buf = renderTemplate(messageTemplate.getSubject(),
							-1, con, renderContext);
					subject = (buf == null ? null : buf.toString());
				}

				// The same recipient SQL that generateAttachFile used, so the recipient ids line
				// up with the file names.
				rs = con.createStatement().executeQuery(sql);
				while (rs.next()) {
					RecipientAddress r = new RecipientAddress(rs.getInt(1),
							rs.getString(2), rs.getString(4), rs.getString(5),
							Tools.getInt(rs.getObject(3), -1),
							rs.getInt(6));
					// Column 7 Y/N, default N; in recipient mode an attachment is attached only
					// when it is Y.
					boolean delay = Tools.getYesNo(rs.getString(7), false);
					
					rs.getString(8);

					Message msg = new Message();
					msg.setAdClientId(adClientId);
					msg.setActive(true);
					msg.setAdMonitorId(monitorId);
					msg.setPriorityRule(priorityRule);
					msg.setCreationDate(new Date());
					msg.setEventInfo(null);
					msg.setOwnerId(ownerId);
					msg.setRecipientCount(0);
					msg.setScheduleTime(scheduleTime);

					File attachFile = null;
					String attachName = null;
					// The file name is rebuilt by the same rule generateAttachFile used for each
					// case: recipient id, or runAsId for a shared cxtab file.
					if (!Validator.isNull(attachType)) {
						if (useCxtab) {		
							if ("recipient".equals(runAsType)) {
								if ( r.getUserId() != -1 && delay) {
									attachFile = new File(folder
											+ File.separator
											+ timestamp// 当次时间，防止被覆盖
											+ "_"
											+ r.getRecipientId() + "."
											+ attachType);
									attachName = timestamp
											+ "_" + r.getRecipientId() + "." + attachType;									
								} else {
									logger.debug("Find recipient "
											+ r.getRecipientId()
											+ " not a user or not active, no attachment set");
								}
							} else if (cxtabConditionUserSpec) {
								attachFile = new File(folder + File.separator + timestamp
										+ "_" + r.getRecipientId() + "." + attachType);
								attachName = timestamp + "_" + r.getRecipientId()
										+ "." + attachType;
							} else {
								attachFile = new File(folder + File.separator + timestamp
										+ "_" + runAsId + "." + attachType);
								attachName = timestamp + "_" + runAsId + "."
										+ attachType;
							}
							
							if (attachFile != null) {
								if (attachFile.exists()) {
									msg.setAttachContentType(attachType);
									msg.setAttachFileName(attachName);
									msg.setAttachURL(monitorId + "/"
											+ attachFile.getName());
								} else {
									logger
											.warning("Not find cxtab attach file "
													+ attachFile
															.getAbsolutePath());
									// Unlike the single-message path, only this recipient is
									// skipped.
									if (checkEmptyAttach) {
										continue;
									}
								}
							}
						} else {												
							// With no user variables in the SQL every recipient shares the
							// timestamp_-1.csv file.
							int csvName = sqlUserSpec ? r.getRecipientId() // 针对sqlUserSpec的
									: -1;
							attachFile = new File(folder + File.separator
									+ timestamp //防止时间被覆盖
									+ "_" + csvName + ".csv");
							if (attachFile.exists()) {
								msg.setAttachContentType(attachType);
								msg.setAttachFileName(timestamp + "_"
										+ csvName + ".csv");
								msg.setAttachURL(monitorId + "/"
										+ attachFile.getName());
							} else {
								logger.warning("Not find sql attach file "
										+ attachFile.getAbsolutePath());
								if (checkEmptyAttach) {
									continue;
								}
							}
						}
					}

					// A subject with user variables is rendered for this recipient with no extra
					// context.
					if (subjectUserSpec) {
						StringBuffer buf = renderTemplate(messageTemplate
								.getSubject(), r.getRecipientId(), con, null);
						if (buf != null) {
							msg.setSubject(buf.toString());
						} else
							msg.setSubject(null);
					} else
						msg.setSubject(subject);

					msg.setBodyHTML(messageTemplate.isBodyHTMLUserSpec() ? renderTemplate(
							messageTemplate.getBodyHTML(), r.getRecipientId(),
							con, buildRenderContext(r.getRecipientId(), con))
							: bodyHTML);

					msg.setBodyText(messageTemplate.isBodyTextUserSpec() ? renderTemplate(
							messageTemplate.getBodyText(), r.getRecipientId(),
							con, buildRenderContext(r.getRecipientId(), con))
							: bodyText);

					// Each recipient gets one message per channel, with itself as the only direct
					// address.
					int[] msgIds = msg.saveNew(msgStatement, messageTypes);
					msg.insertAddress(addrStatement, msgIds, r, messageTypes);
					// 对每个Message 进行操作
					for (int i = 0; i < msgIds.length; i++) {
						messageTemplate.insertMessageAddrCC(msgIds[i],
								messageTypes[i], adClientId, con);
						QueryEngine
								.getInstance()
								.executeUpdate(
										"update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?",
										new Object[] { msgIds[i] }, con);
					}
				}
			}
		} finally {
			// rs holds only the last result set opened on either path; closing its statement also
			// closes it.
			if (rs != null)
				try {
					rs.getStatement().close(); // 连同结果集一起关闭
				} catch (Throwable e) {
				}
			if (addrStatement != null)
				try {
					addrStatement.close();
				} catch (Throwable e) {
				}
			if (msgStatement != null)
				try {
					msgStatement.close();
				} catch (Throwable e) {
				}
		}
	}
	
	/**
	 * Monitor id set by init; process uses it in its failure message.
	 */
	public int getId() {
		return this.monitorId;
	}

	public int getTableId() {
		return this.tableId;
	}

	public int getAdClientId() {
		return this.adClientId;
	}	
}
