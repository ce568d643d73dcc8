/*
 * Starts one shared environment for the portal tests: an H2 database in Oracle mode, the
 * SmsGateway and a GreenMail SMTP server, each on a free port, then seeds client 37 with its
 * users, recipients and order metadata. Before each test, reset() empties the message, notice,
 * monitor and workflow tables and reinserts the three orders. Subclasses then queue rows with
 * message(), run jobs through Launcher, and read results with rows() and text(). Everything is
 * kept in static fields because the database and servers outlive each test class.
 */
package nds.portal;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import nds.query.QueryEngine;

import org.junit.Before;
import org.junit.BeforeClass;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gateway.SmsGateway;

/**
 * Starts the Portal stand-in once per JVM on an in-memory database, with the gateway stand-in and GreenMail on
 * free ports; each test starts from the same client, users, recipients and three orders.
 */
public abstract class PortalTestCase {
	/**
	 * Also a once-only flag: a non-null value means startPortal has already run in this JVM.
	 */
	protected static SmsGateway gateway;
	protected static GreenMail mail;
	/**
	 * Temporary directory that holds the export and attachment roots; the tests place attachment
	 * files under it.
	 */
	protected static File root;
	/**
	 * Base URL of the gateway, kept so tests can point sms.url back at it after changing it.
	 */
	protected static String gatewayUrl;

	@BeforeClass
	public static void startPortal() throws Exception {
		// @BeforeClass runs again for every subclass, and this early return stops a second
		// gateway, mail server and seed insert from starting; a repeated insert would hit the
		// existing ids.
		if (gateway != null) {
			return;
		}
		root = Files.createTempDirectory("portal").toFile();
		// Named in-memory H2 database in Oracle mode; DB_CLOSE_DELAY=-1 keeps it alive between
		// connections, so the data survives each sql() call that closes its connection.
		System.setProperty("db.url", "jdbc:h2:mem:portal;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		System.setProperty("export.root.nds", root + "/export");
		System.setProperty("attachment.root", root + "/attach");
		System.setProperty("log.level", "WARNING");
		// Three colon-separated account entries; the poor entry, whose third field is 1, is the
		// account the gateway-error test logs in with.
		gateway = new SmsGateway("demo:demo123:1000:corp1,demo_user:PASSWORD:100,poor:poor1:1:corp2", System.out);
		// Port 0 lets the gateway bind any free port, and the port it actually got comes back for
		// the URLs below.
		int port = gateway.start(0);
		gatewayUrl = "http://127.0.0.1:" + port;
		// Java's standard HTTP proxy properties send plain-HTTP requests through the gateway
		// whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("sms.url", gatewayUrl + "/xcust");
		// dynamicPort lets GreenMail choose its own free SMTP port, which is then published as
		// mail.smtp.port for the mail sender.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		mail.start();
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		// Seeds client 37: users 1 and 2 are active and user 3 is not, and recipients 501 to 503
		// belong to users 1 to 3, with 503 having no email. It also creates c_order and registers
		// its columns in ad_table and ad_column, with NO as the isak column.
		sql("insert into ad_client(id,name,domain) values(37,'demo','demo.com')",
				"insert into users(id,ad_client_id,name,truename,emailuser,sgrade,isactive) values(1,37,'root','Root','root@demo.com',10,'Y')",
				"insert into users(id,ad_client_id,name,isactive) values(2,37,'bob','Y')", "insert into users(id,ad_client_id,name,isactive) values(3,37,'old','N')",
				"insert into u_recipient values(501,37,'Alice',1,'13800000011','alice@demo.com')", "insert into u_recipient values(502,37,'Bob',2,'13800000012','bob@demo.com')",
				"insert into u_recipient values(503,37,'Old',3,'13800000013',null)",
				"create table c_order(id number(10) primary key, ad_client_id number(10), no varchar2(20), amount number(12), status number(1), ownerid number(10))",
				"insert into ad_table(id,name,realname,description) values(100,'C_ORDER','C_ORDER','Order')",
				"insert into ad_column(id,ad_table_id,name,isak) values(101,100,'ID','N')", "insert into ad_column(id,ad_table_id,name,isak) values(102,100,'NO','Y')",
				"insert into ad_column(id,ad_table_id,name) values(103,100,'AMOUNT')", "insert into ad_column(id,ad_table_id,name) values(104,100,'STATUS')",
				"insert into ad_column(id,ad_table_id,name,ref_table_id) values(105,100,'OWNERID',1)", "insert into ad_processqueue(id,name) values(1,'q')");
	}

	@Before
	public void reset() throws Exception {
		// Only per-test tables are emptied; users, recipients and table metadata from startPortal
		// are kept.
		for (String table : new String[] { "u_message", "u_message_addr", "u_note", "u_notice2", "u_mms", "ad_monitor", "ad_monitor_log", "ad_param", "c_order",
				"ad_cxtab", "ad_action", "ad_process", "ad_process_para", "au_phase", "au_phaseinstance", "au_pi_user" }) {
			sql("delete from " + table);
		}
		// Orders 1 to 3 have amounts 5000, 50 and 9000; order 1 belongs to user 1 and the other
		// two to user 2.
		sql("insert into c_order values(1,37,'SO-1',5000,1,1)", "insert into c_order values(2,37,'SO-2',50,1,2)", "insert into c_order values(3,37,'SO-3',9000,1,2)");
		// Clears what the gateway logged, so each test's assertions on received see only its own
		// sends.
		gateway.received.clear();
		mail.purgeEmailFromAllMailboxes();
	}

	/**
	 * Runs each statement in turn on one connection that is closed at the end; this handles DDL as
	 * well as DML, and it takes no parameters.
	 */
	protected static void sql(String... statements) throws Exception {
		try (java.sql.Connection conn = QueryEngine.getInstance().getConnection()) {
			for (String s : statements) {
				QueryEngine.getInstance().executeUpdate(s, new Object[0], conn);
			}
		}
	}

	/** @return the rows of sql as text: [v, ...] for one column, else [[v, ...], ...] */
	protected static String rows(String sql) throws Exception {
		return QueryEngine.getInstance().doQueryList(sql, new Object[0]).toString();
	}

	/** A queued message of client 37 from user 1, scheduled 72 minutes (0.05 day) ago, with one address per addr. */
	protected static void message(int id, String type, String body, String... addrs) throws Exception {
		// Text is spliced into the SQL unescaped, so type and body must not contain a single
		// quote; a null body is written as SQL null. recipient_cnt is the number of addresses,
		// state '1' and priorityrule '3'.
		sql("insert into u_message(id,ad_client_id,msgtype,subject,body_text,recipient_cnt,state,isactive,scheduletime,ownerid,priorityrule) values(" + id
				+ ",37,'" + type + "','Subject " + id + "'," + (body == null ? "null" : "'" + body + "'") + "," + addrs.length + ",'1','Y',sysdate-0.05,1,'3')");
		// Address ids are id*100+i: message 2 with two addresses gets 200 and 201, which means at
		// most 100 addresses per message before ids clash with the next message.
		for (int i = 0; i < addrs.length; i++) {
			// The first address has rectype '1' and the rest '2', which is how the mail test gets
			// one To and one Cc; the description R0, R1, … becomes the display name.
			sql("insert into u_message_addr(id,ad_client_id,u_message_id,addr,description,rectype,state) values(" + (id * 100 + i) + ",37," + id + ",'" + addrs[i]
					+ "','R" + i + "','" + (i == 0 ? 1 : 2) + "','1')");
		}
	}

	/** @return the text of result with the seconds a dispatch took, "(N\u79d2)", as "(N)" */
	protected static String text(Object result) {
		// The digit count varies from run to run, so "(12" followed by that suffix and ")" turns
		// into "(N)" to give a stable comparison.
		return String.valueOf(result).replaceAll("\\(\\d+\u79d2\\)", "(N)");
	}

	protected static Map<String, String> named(String... nameValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (String nv : nameValues) {
			// Splits at the first '=', so a value may contain '='; every entry must contain one,
			// and a repeated key keeps its last value.
			map.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
		}
		return map;
	}

	protected static String dispatch(String types) throws Exception {
		// A 24-hour timeout means that messages from message(), scheduled 72 minutes ago, always
		// fall inside it.
		return Launcher.process("nds.monitor.ext.MessageDispatcher", named("client=37", "typefilter=" + types, "timeout=24"));
	}
}
