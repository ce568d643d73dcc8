package nds.portal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.transaction.UserTransaction;

import nds.control.event.DefaultWebEvent;
import nds.control.util.EJBUtils;
import nds.control.util.SecurityUtils;
import nds.control.web.ClientControllerWebImpl;
import nds.control.web.WebUtils;
import nds.monitor.MonitorManager;
import nds.monitor.ObjectActionEvent;
import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.query.QueryUtils;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.Tools;

import org.directwebremoting.impl.DefaultWebContext;
import org.json.JSONObject;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gateway.SmsGateway;

/**
 * The Portal's part, as a command line: runs this extension's classes by the names the Portal uses, against the
 * Portal stand-in, and prints what came back.
 * 
 * <pre>
 * sql STATEMENT...                                   enter and read data, as the Portal's screens would
 * process CLASS [client=ID] [queue=ID] [NAME=VALUE...] a server process, for a client and process queue
 * command CLASS operator=ID [json=JSON] [NAME=VALUE...] a command, as the operator
 * action TABLE OBJECTID ACTIONTYPE operator=ID [NAME=VALUE...] an action on a record: each object monitor hears it
 * call CLASS.METHOD ARG...                           a static entry point of the Ajax controller
 * main CLASS ARG...                                  a class's main
 * servers                                            the gateway stand-in and the SMTP server, until stopped
 * </pre>
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		for (String key : new String[] { "http.proxyHost", "http.proxyPort" }) {
			if (System.getProperty(key) == null && WebUtils.getProperty(key, null) != null) {
				System.setProperty(key, WebUtils.getProperty(key, null));
			}
		}
		List<String> rest = new ArrayList<String>(Arrays.asList(args).subList(Math.min(2, args.length), args.length));
		Map<String, String> named = new HashMap<String, String>();
		for (String a : rest) {
			if (a.matches("[\\w.]+=.*")) {
				named.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			}
		}
		switch (args.length == 0 ? "" : args[0]) {
		case "sql":
			sql(Arrays.asList(args).subList(1, args.length));
			break;
		case "process":
			System.out.println(process(args[1], named));
			break;
		case "command":
			System.out.println(command(args[1], named));
			break;
		case "action":
			action(args[1], Integer.parseInt(args[2]), ObjectActionEvent.ActionType.valueOf(rest.get(1)), named);
			System.out.println("action done");
			break;
		case "call":
			System.out.println(call(args[1], rest));
			break;
		case "main":
			Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) rest.toArray(new String[0]));
			break;
		case "servers":
			servers();
			break;
		default:
			System.err.println("usage: sql|process|command|action|call|main|servers ... (see README.md)");
			System.exit(2);
		}
	}

	static void sql(List<String> statements) throws Exception {
		try (Connection conn = QueryEngine.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String sql : statements) {
				if (!st.execute(sql)) {
					System.out.println(st.getUpdateCount() + " row(s)");
					continue;
				}
				try (ResultSet rs = st.getResultSet()) {
					int n = rs.getMetaData().getColumnCount();
					StringBuilder line = new StringBuilder();
					for (int i = 1; i <= n; i++) {
						line.append(i > 1 ? " | " : "").append(rs.getMetaData().getColumnLabel(i));
					}
					System.out.println(line);
					while (rs.next()) {
						line.setLength(0);
						for (int i = 1; i <= n; i++) {
							line.append(i > 1 ? " | " : "").append(QueryUtils.parseClobOrString(rs.getObject(i)));
						}
						System.out.println(line);
					}
				}
			}
		}
	}

	/**
	 * Runs a process as the Portal's scheduler does: a new ad_pinstance row of the queue, the other named values as
	 * parameters.
	 */
	static String process(String className, Map<String, String> named) throws Exception {
		QueryEngine engine = QueryEngine.getInstance();
		int pinstance = engine.getSequence("ad_pinstance");
		try (Connection conn = engine.getConnection()) {
			engine.executeUpdate("insert into ad_pinstance(id, ad_processqueue_id) values(?,?)",
					new Object[] { pinstance, named.containsKey("queue") ? (Object) Integer.valueOf(named.get("queue")) : Integer.class }, conn);
		}
		List<ProcessInfoParameter> params = new ArrayList<ProcessInfoParameter>();
		for (Map.Entry<String, String> e : named.entrySet()) {
			if (!e.getKey().equals("client") && !e.getKey().equals("queue")) {
				params.add(new ProcessInfoParameter(e.getKey(), e.getValue()));
			}
		}
		SvrProcess p = (SvrProcess) Class.forName(className).getDeclaredConstructor().newInstance();
		return p.startProcess(Tools.getInt(named.get("client"), -1), pinstance, params.toArray(new ProcessInfoParameter[0]));
	}

	/**
	 * Runs a command as the Portal's Ajax controller does: named values as parameters, json as "jsonObject", which
	 * also gets the DWR web context.
	 */
	static Object command(String className, Map<String, String> named) throws Exception {
		DefaultWebEvent event = new DefaultWebEvent("CommandEvent");
		event.setParameter("command", className);
		event.setParameter("operatorid", named.get("operator"));
		for (Map.Entry<String, String> e : named.entrySet()) {
			if (!e.getKey().equals("json") && !e.getKey().equals("operator")) {
				event.setParameter(e.getKey(), e.getValue());
			}
		}
		JSONObject json = new JSONObject(named.getOrDefault("json", "{}"));
		json.put("org.directwebremoting.WebContext", new DefaultWebContext(null, null, null, null, null));
		event.put("jsonObject", json);
		return ClientControllerWebImpl.getInstance().handleEvent(event);
	}

	/**
	 * An action on a record, in one transaction, as the Portal's MonitorManager hands it on; named values other than
	 * operator go into the event's context (webaction, phaseinstanceid).
	 */
	static void action(String table, int objectId, ObjectActionEvent.ActionType type, Map<String, String> named) throws Exception {
		User operator = SecurityUtils.getUser(Integer.parseInt(named.get("operator")));
		UserTransaction ut = EJBUtils.getUserTransaction();
		ut.begin();
		try {
			JSONObject context = new JSONObject();
			for (Map.Entry<String, String> e : named.entrySet()) {
				if (!e.getKey().equals("operator")) {
					context.put(e.getKey(), Integer.parseInt(e.getValue()));
				}
			}
			context.put("connection", QueryEngine.getInstance().getConnection());
			context.put("statemachine", ClientControllerWebImpl.getInstance().getStateMachine());
			MonitorManager.getInstance().dispatchAction(new ObjectActionEvent(TableManager.getInstance().getTable(table).getId(), objectId,
					operator.adClientId, type, operator, context));
			ut.commit();
		} catch (Exception e) {
			ut.rollback();
			throw e;
		}
	}

	/**
	 * Calls a static entry point in one transaction: int and JSONObject arguments from the text given, the
	 * Connection argument is the transaction's.
	 */
	static Object call(String target, List<String> args) throws Exception {
		int dot = target.lastIndexOf('.');
		Method method = null;
		for (Method m : Class.forName(target.substring(0, dot)).getMethods()) {
			method = m.getName().equals(target.substring(dot + 1)) ? m : method;
		}
		UserTransaction ut = EJBUtils.getUserTransaction();
		ut.begin();
		try {
			Object[] values = new Object[method.getParameterCount()];
			for (int i = 0, arg = 0; i < values.length; i++) {
				Class<?> type = method.getParameterTypes()[i];
				values[i] = type == Connection.class ? QueryEngine.getInstance().getConnection()
						: type == int.class ? (Object) Integer.valueOf(args.get(arg++)) : type == JSONObject.class ? new JSONObject(args.get(arg++)) : args.get(arg++);
			}
			Object result = method.invoke(null, values);
			ut.commit();
			return result;
		} catch (InvocationTargetException e) {
			ut.rollback();
			throw (Exception) e.getCause();
		} catch (Exception e) {
			ut.rollback();
			throw e;
		}
	}

	/**
	 * Starts the gateway stand-in (gateway.port) and GreenMail's SMTP server (mail.smtp.port), and prints each mail
	 * received.
	 */
	static void servers() throws Exception {
		int port = new SmsGateway(WebUtils.getProperty("gateway.accounts", ""), System.out).start(Integer.parseInt(WebUtils.getProperty("gateway.port", "8089")));
		GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(WebUtils.getProperty("mail.smtp.port", "3025")), WebUtils.getProperty("mail.smtp.host", "127.0.0.1"), "smtp"));
		mail.start();
		System.out.println("gateway on 127.0.0.1:" + port + ", SMTP on " + WebUtils.getProperty("mail.smtp.host", "127.0.0.1") + ":" + mail.getSmtp().getPort());
		for (int seen = 0;; Thread.sleep(500)) {
			MimeMessage[] mails = mail.getReceivedMessages();
			for (; seen < mails.length; seen++) {
				MimeMessage m = mails[seen];
				System.out.println("[mail] from " + Arrays.toString(m.getFrom()) + " to " + Arrays.toString(m.getRecipients(RecipientType.TO)) + " cc "
						+ Arrays.toString(m.getRecipients(RecipientType.CC)) + " priority " + m.getHeader("X-Priority", ",") + ": " + m.getSubject()
						+ " (" + m.getContentType() + ")");
			}
		}
	}
}
