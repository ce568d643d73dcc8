package nds.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import nds.monitor.ObjectActionEvent.ActionType;
import nds.query.QueryEngine;

import org.junit.Before;
import org.junit.Test;

/**
 * Every monitor job through the Portal stand-in, and the rules they rest on. Monitor props are JSON
 * with single-quoted strings; the procedures of triggers and web actions are the static methods below.
 */
public class MonitorTest extends PortalTestCase {
	/**
	 * Recipient 501 becomes rectype 1 (to) and 502 rectype 2 (cc), as the address rows show.
	 */
	private static final String TO_ALICE_CC_BOB = "'recipient_to':[{'expr':'U_RECIPIENT.ID=501'}],'recipient_cc':[{'expr':'U_RECIPIENT.ID=502'}]";

	/**
	 * Pre-trigger procedure. It returns "0" to let a record through only when its amount exceeds
	 * 6000, and "1" otherwise.
	 */
	public static String[] big(Connection c, int id) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("select amount from c_order where id=" + id);
		rs.next();
		return new String[] { rs.getInt(1) > 6000 ? "0" : "1", "amount " + rs.getInt(1) };
	}

	/**
	 * Web action procedure. Adding 1 to amount shows exactly which orders it ran on.
	 */
	public static String[] approve(Connection c, int id) throws SQLException {
		c.createStatement().executeUpdate("update c_order set amount=amount+1 where id=" + id);
		return new String[] { "0", "approved" };
	}

	/**
	 * Post-trigger that always returns "1". Order 1 then ends with neither a message nor the
	 * approve action.
	 */
	public static String[] refuse(Connection c, int id) {
		return new String[] { "1", "refused" };
	}

	@Before
	public void procedures() throws Exception {
		// H2 aliases map each SQL name to a static method and pass the connection as the first
		// argument. "if not exists" lets this rerun before every test.
		for (String p : new String[] { "big", "approve", "refuse" }) {
			sql("create alias if not exists c_order_" + p + " for 'nds.portal.MonitorTest." + p + "'");
		}
	}

	private static void monitor(int id, String type, String check, String props) throws Exception {
		try (Connection conn = QueryEngine.getInstance().getConnection()) {
			// Every monitor gets table 100 in its props. Periodic ones also carry ad_queue_id 1
			// there.
			QueryEngine.getInstance().executeUpdate("insert into ad_monitor(id,ad_client_id,monitor_type,check_type,isactive,ownerid,ad_queue_id,props) values(?,37,?,?,'Y',1,1,?)",
					new Object[] { id, type, check, "{'ad_table_id':100," + ("period".equals(check) ? "'ad_queue_id':1," : "") + props + "}" }, conn);
		}
	}

	private static String runObjectMonitors() throws Exception {
		return Launcher.process("nds.monitor.ext.ObjectMonitorProcess", named("client=37", "queue=1", "debug=true"));
	}

	@Test
	public void objectMonitorProcessRunsPeriodicMonitors() throws Exception {
		monitor(801, "obj", "period", "'condition':'C_ORDER.AMOUNT>1000 and C_ORDER.STATUS=1','send_notice':true,'send_sms':true,'action':'S',"
				+ "'msg':{'subject':'Big order $obj.get(\"no\")','body_text':'$obj.get(\"no\") of $obj.get(\"ownerid;name\")'," + TO_ALICE_CC_BOB + "}");
		runObjectMonitors();
		// Orders 1 and 3 match, and each yields one sms and one notice message. eventinfo is the
		// table id and record id joined by an underscore.
		assertEquals("[[sms, Big order SO-1, SO-1 of root, 100_1, 801, 2], [notice, Big order SO-1, SO-1 of root, 100_1, 801, 2], "
				+ "[sms, Big order SO-3, SO-3 of bob, 100_3, 801, 2], [notice, Big order SO-3, SO-3 of bob, 100_3, 801, 2]]",
				rows("select msgtype,subject,cast(body_text as varchar2(99)),eventinfo,ad_monitor_id,recipient_cnt from u_message order by id"));
		// Sms rows hold the recipient's mobile number as addr, and notice rows the user id.
		assertEquals("[[501, 13800000011, 1], [502, 13800000012, 2], [501, 1, 1], [502, 2, 2]]",
				rows("select u_recipient_id,addr,rectype from u_message_addr where u_message_id in (select id from u_message where eventinfo='100_1') order by u_message_id,rectype"));
		// Action S set orders 1 and 3 to status 2. Order 2 never matched the condition.
		assertEquals("[[1, 2], [2, 1], [3, 2]]", rows("select id,status from c_order order by id"));
		assertEquals("[[OK. 1 messages created., 1], [OK. 1 messages created., 3]]", rows("select message,record_id from ad_monitor_log where record_id is not null order by id"));
	}

	@Test
	public void triggersDecideAndWebActionAndPrintFollow() throws Exception {
		sql("insert into ad_action(id,name,scripts) values(71,'Approve','c_order_approve')");
		// The pre-trigger passes only order 3 (9000 > 6000). Order 1 at 5000 is held back despite
		// matching the condition.
		monitor(802, "obj", "period", "'condition':'C_ORDER.AMOUNT>1000','preTrigger':'c_order_big','action':'71','printTemplate':'order','printFileType':'csv',"
				+ "'send_mail':true,'msg':{'subject':'Approved','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		monitor(803, "obj", "period", "'condition':'C_ORDER.ID=1','postTrigger':'c_order_refuse','action':'71','send_notice':true,'msg':{'subject':'x','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		runObjectMonitors();
		// Only order 3 is approved. The post-trigger's "1" leaves order 1 at 5000 and without a
		// message.
		assertEquals("[[1, 5000], [2, 50], [3, 9001]]", rows("select id,amount from c_order order by id"));
		assertEquals("[[100_3, csv]]", rows("select eventinfo,attachcontype from u_message"));
		String name = rows("select attachfilename from u_message").replaceAll("[\\[\\]]", "");
		assertTrue(name, name.matches("OrderSO-3_\\d{4}\\.csv"));
		// The printed file shows 9000, so it was written before the approve action added 1.
		assertTrue(new String(Files.readAllBytes(new File(root, "export/demo.com/monitor/802/" + name).toPath())).contains("\"SO-3\",\"9000\""));
	}

	@Test
	public void duplicateControlAndSchedule() throws Exception {
		monitor(804, "obj", "period", "'condition':'C_ORDER.ID=1','exectimeType':'spec','specHour':23,'specMinute':59,'action':'S','send_notice':true,'msg':{'subject':'x','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		monitor(805, "obj", "period", "'condition':'C_ORDER.ID=2','waitTime':40000,'ctrlDuplicate':700,'send_notice':true,'msg':{'subject':'y','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		runObjectMonitors();
		sql("update c_order set status=1");
		runObjectMonitors();
		// The second run still sets order 1 back to status 2, but adds no second message for
		// either monitor.
		assertEquals("[[804, 1], [805, 1]]", rows("select ad_monitor_id,count(*) from u_message group by ad_monitor_id order by 1"));
		assertEquals("[2]", rows("select status from c_order where id=1"));
		// A spec time puts scheduletime at 23:59. waitTime counts minutes, so 40000 gives 40000
		// minutes after creation.
		assertEquals("[[804, 23:59], [805, 40000]]", rows("select ad_monitor_id, decode(ad_monitor_id, 804, to_char(scheduletime,'HH24:MI'), "
				+ "to_char(round(datediff('SECOND', creationdate, scheduletime)/60.0))) from u_message order by 1"));
	}

	@Test
	public void objectActionReachesRealTimeMonitors() throws Exception {
		// Only index 5 is set, so MODIFY adds nothing. Of the two submits, only order 2 (amount
		// 50) meets amount<100.
		monitor(806, "obj", "action", "'condition':'C_ORDER.AMOUNT<100','checkActions':[false,false,false,false,false,true],'send_notice':true,"
				+ "'msg':{'subject':'Order $obj.get(\"no\") for $addr.get(\"description\")','recipient_to':[{'expr':'U_RECIPIENT.ID in (501,502)'}]}}");
		Launcher.action("C_ORDER", 2, ActionType.MODIFY, named("operator=1"));
		Launcher.action("C_ORDER", 1, ActionType.SUBMIT, named("operator=1"));
		Launcher.action("C_ORDER", 2, ActionType.SUBMIT, named("operator=1"));
		// The subject uses $addr, so order 2 yields one message per recipient.
		assertEquals("[Order SO-2 for Alice, Order SO-2 for Bob]", rows("select subject from u_message order by id"));
		// worktimes counts monitor runs, not messages: two messages, one increment.
		assertEquals("[1]", rows("select worktimes from ad_monitor"));
	}

	@Test
	public void fixtimeMonitorsRunOnceEachAndLog() throws Exception {
		monitor(807, "fixtime", null, "'checkActions':[true],'condition':'','send_notice':true,'msg':{'subject':'Remind $obj.get(\"no\")','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		// A bad column in the recipient expression fails monitor 808, which stays active and logs
		// the error. Only 807 counts as handled.
		monitor(808, "fixtime", null, "'checkActions':[true],'condition':'','send_notice':true,'msg':{'subject':'x','recipient_to':[{'expr':'U_RECIPIENT.NOPE=1'}]}");
		sql("update ad_monitor set ad_queue_id=null, ad_table_id=100, record_id=2, timeout=sysdate+1");
		assertTrue(Launcher.process("nds.monitor.ext.FixtimeMonitorProcess", named("client=37")).startsWith("1 montiors handled"));
		assertEquals("[Remind SO-2]", rows("select subject from u_message"));
		// A fixtime monitor that succeeds is deactivated after its single run.
		assertEquals("[[807, N, OK], [808, Y, Column]]", rows("select m.id, m.isactive, substr(l.message,1,6) from ad_monitor m, ad_monitor_log l where l.ad_monitor_id=m.id order by 1"));
	}

	@Test
	public void userMonitorsRunUntilTheirLastDate() throws Exception {
		monitor(809, "user", null, "'checkActions':[true],'condition':'','send_notice':true,'msg':{'subject':'Watch $obj.get(\"no\")','recipient_to':[{'expr':'U_RECIPIENT.ID=502'}]}");
		monitor(810, "user", null, "'checkActions':[true],'condition':'','send_notice':true,'msg':{'subject':'Too late','recipient_to':[{'expr':'U_RECIPIENT.ID=502'}]}");
		// lastdate compares as a number. 809's 20991231 lets it run, and 810's 20000101 keeps it
		// from running or logging.
		sql("update ad_monitor set ad_table_id=100, record_id=1, lastdate=decode(id, 809, 20991231, 20000101)");
		assertTrue(Launcher.process("nds.monitor.ext.UserObjectMonitorProcess", named("client=37", "queue=1")).startsWith("1 montiors handled"));
		assertEquals("[Watch SO-1]", rows("select subject from u_message"));
		// After running, a user monitor is deactivated with worktimes 1. The skipped one keeps
		// null.
		assertEquals("[[809, N, 1], [810, Y, null]]", rows("select id,isactive,worktimes from ad_monitor order by id"));
		assertEquals("[[809, OK]]", rows("select ad_monitor_id,message from ad_monitor_log"));
	}

	@Test
	public void listMonitorAttachesSqlListAndRunsWebAction() throws Exception {
		sql("insert into ad_action(id,name,scripts) values(72,'Approve','c_order_approve')");
		monitor(811, "list", "period", "'condition':'C_ORDER.STATUS=1','listType':'sql','listSQL':'select no, amount from c_order order by id','action':'72',"
				+ "'send_mail':true,'send_notice':true,'msg':{'subject':'Orders','body_html':'<p>Orders</p>'," + TO_ALICE_CC_BOB + "}");
		monitor(812, "list", "period", "'condition':'','listType':'sql','listSQL':'select no from c_order where ownerid=$addr.get(\"user_id\")','waitTime':40000,"
				+ "'send_notice':true,'msg':{'subject':'Yours $addr.get(\"description\")','recipient_to':[{'expr':'U_RECIPIENT.ID in (501,502)'}]}");
		// The list process returns an empty string even after creating messages.
		assertEquals("", Launcher.process("nds.monitor.ext.ListMonitorProcess", named("client=37", "queue=1")));
		// Monitor 811 sends one list to both recipients. 812's SQL uses $addr, so each recipient
		// gets a separate message with recipient_cnt 1.
		assertEquals("[[811, mail, Orders, 2], [811, notice, Orders, 2], [812, notice, Yours Alice, 1], [812, notice, Yours Bob, 1]]",
				rows("select ad_monitor_id,msgtype,subject,recipient_cnt from u_message order by id"));
		String[] files = rows("select attachurl from u_message order by id").replaceAll("[\\[\\] ]", "").split(",");
		// Attachments are CSV with every value quoted, an uppercase header row and CRLF line ends.
		assertEquals("\"NO\",\"AMOUNT\"\r\n\"SO-1\",\"5000\"\r\n\"SO-2\",\"50\"\r\n\"SO-3\",\"9000\"\r\n", read(files[0]));
		// files[3] is the second 812 message, and it lists only the orders owned by that
		// recipient's user.
		assertEquals("\"NO\"\r\n\"SO-2\"\r\n\"SO-3\"\r\n", read(files[3]));
		// The web action ran once on all three orders, not only on those with status 1.
		assertEquals("[5001, 51, 9001]", rows("select amount from c_order order by id"));
		assertEquals("[811, 812]", rows("select ad_monitor_id from ad_monitor_log order by 1"));
		assertEquals("[40000]", rows("select distinct round(datediff('SECOND', creationdate, scheduletime)/60.0) from u_message where ad_monitor_id=812"));
	}

	private static String read(String monitorFile) throws Exception {
		return new String(Files.readAllBytes(new File(root, "export/demo.com/monitor/" + monitorFile).toPath()));
	}

	@Test
	public void listMonitorAttachesCxtabReportsAndSkipsEmptyOnes() throws Exception {
		sql("insert into ad_cxtab(id,name,ad_table_id,ad_processqueue_id,isbackground) values(901,'Orders',100,1,'N')");
		monitor(813, "list", "period", "'condition':'','listType':'cxtab','cxtabId':901,'attachType':'xls','cxtabRunAsType':'owner','cxtabConditionInput':{'status':'1','amount':'>100'},"
				+ "'send_notice':true,'msg':{'subject':'Open','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		// With chkEmptyAttach set, a report that yields nothing creates no message at all.
		monitor(814, "list", "period", "'condition':'','listType':'cxtab','cxtabId':-1,'attachType':'cub','chkEmptyAttach':true,"
				+ "'send_notice':true,'msg':{'subject':'Nothing','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		monitor(815, "list", "period", "'condition':'','listType':'cxtab','cxtabId':901,'attachType':'cub','cxtabRunAsType':'recipient','cxtabConditionInput':{},"
				+ "'send_notice':true,'msg':{'subject':'Mine','recipient_to':[{'expr':'U_RECIPIENT.ID in (501,503)'}]}");
		monitor(816, "list", "period", "'condition':'','listType':'cxtab','cxtabId':901,'attachType':'pdf','cxtabRunAsType':'user','cxtabRunAsUser':'bob',"
				+ "'send_notice':true,'msg':{'subject':'Bob\\'s','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		Launcher.process("nds.monitor.ext.ListMonitorProcess", named("client=37", "queue=1"));
		// Run-as decides which id tags the file: owner gives _1, recipient _501, user bob _2.
		// Recipient 503 gets no attachment.
		assertEquals("[[Open, 501, _1.xls], [Mine, 501, _501.cub], [Mine, 503, null], [Bob's, 501, _2.pdf]]",
				rows("select subject,a.u_recipient_id,substr(attachfilename,15) from u_message m, u_message_addr a where a.u_message_id=m.id order by m.id"));
		String file = rows("select attachurl from u_message where ad_monitor_id=813").replaceAll("[\\[\\]]", "");
		// The owner run applies status=1 and amount>100, leaving orders 1 and 3. The xls file
		// holds CSV text.
		assertEquals("\"ID\",\"NO\",\"AMOUNT\",\"STATUS\",\"OWNERID\"\r\n\"1\",\"SO-1\",\"5000\",\"1\",\"1\"\r\n\"3\",\"SO-3\",\"9000\",\"1\",\"2\"\r\n", read(file));
	}

	@Test
	public void executeMonitorRunsAMonitorAndDispatchesItsMessages() throws Exception {
		monitor(815, "obj", "manual", "'condition':'C_ORDER.AMOUNT<100','send_notice':true,'msg':{'subject':'Small','recipient_to':[{'expr':'U_RECIPIENT.ID=502'}]}");
		String result = Launcher.command("nds.monitor.ext.ExecuteMonitor", named("operator=1", "json={'id':815}")).toString();
		// ExecuteMonitor creates the message and dispatches it in the same call. Its result
		// includes the dispatcher summary.
		assertTrue(result, result.contains("total:1, success:1") && result.contains("MessageDispatcher:\u5b8c\u6210 1\u6761"));
		assertEquals("[[2, 1]]", rows("select state,success_cnt from u_message"));
		assertEquals("[[2, Small]]", rows("select user_id,title from u_note"));
	}

	@Test
	public void sendMessagesSendsRecordsThroughAMonitor() throws Exception {
		monitor(816, "obj", "manual", "'checkActions':[true],'condition':'C_ORDER.AMOUNT>1000','action':'S','send_sms':true,'msg':{'subject':'About $obj.get(\"no\")'," + TO_ALICE_CC_BOB + "}");
		// usecondition drops order 2 (amount 50), so this call makes a single message.
		assertEquals("{message=@complete@}", Launcher.command("nds.monitor.ext.SendMessages", named("operator=1",
				"json={'table':'C_ORDER','records':[1,2],'ad_monitor_id':816,'msgtypes':['notice'],'recipients':'U_RECIPIENT.ID=501','usecondition':true}")).toString());
		// The table may be given by id as well as by name. Without usecondition, both orders 2 and
		// 3 get messages.
		Launcher.command("nds.monitor.ext.SendMessages", named("operator=1", "json={'table':100,'records':[2,3],'ad_monitor_id':816,'msgtypes':['notice']}"));
		assertEquals("[[notice, About SO-1], [notice, About SO-2], [notice, About SO-3]]", rows("select msgtype,subject from u_message order by id"));
		// Only order 3 ends at status 2, so action S reached neither order 1 nor order 2 here.
		assertEquals("[[1, 1], [2, 1], [3, 2]]", rows("select id,status from c_order order by id"));
	}

	@Test
	public void returnCxtabConditionDescribesTheQuery() throws Exception {
		sql("insert into ad_cxtab(id,name,ad_table_id,ad_processqueue_id,isbackground) values(901,'Orders',100,1,'N')",
				"insert into ad_cxtab(id,name,ad_table_id,ad_processqueue_id,isbackground,pre_procedure,ad_pi_column_id) values(902,'Pre',100,1,'Y','c_order_pre',104)",
				"insert into ad_process(id,classname,isactive) values(61,'nds.process.CxtabRunner','Y')",
				"insert into ad_process_para values(61,'status','N','N',1)", "insert into ad_process_para values(61,'no','S','Y',2)");
		// %% in the format becomes a single %, giving the input "like SO%".
		String json = "json={'cxtab':%d,'cxtabInput':{'status':'2','no':'like SO%%'}}";
		// For a foreground cxtab the input becomes SQL text with uppercase columns, NO before
		// STATUS.
		assertEquals("{restResult={\"cxtabConditionDesc\":\"NO like SO% AND STATUS ='2'\"}, cxtabConditionDesc=NO like SO% AND STATUS ='2'}",
				Launcher.command("nds.monitor.ext.ReturnCxtabCondition", named("operator=1", String.format(json, 901))).toString());
		// For a background cxtab with a process, the input is echoed as name=value pairs in input
		// order.
		assertEquals("{restResult={\"cxtabConditionDesc\":\"status=2, no=like SO%\"}, cxtabConditionDesc=status=2, no=like SO%}",
				Launcher.command("nds.monitor.ext.ReturnCxtabCondition", named("operator=1", String.format(json, 902))).toString());
	}

	@Test
	public void templatesReadObjectRecipientAndAuditors() throws Exception {
		// Phase instance 12 waits on users 1 and 3 ('W'). User 2 holds 'A' on instance 11.
		sql("insert into au_phase values(21,1,1)", "insert into au_phase values(22,1,2)", "insert into au_phaseinstance values(11,1,21,100,1)",
				"insert into au_phaseinstance values(12,1,22,100,1)", "insert into au_pi_user values(11,2,'A')", "insert into au_pi_user values(12,1,'W')",
				"insert into au_pi_user values(12,3,'W')");
		monitor(817, "obj", "action", "'checkActions':[false,false,false,false,false,false,false,true],'condition':'','send_mail':true,"
				+ "'msg':{'subject':'$obj.get(\"no\") to $addr.get(\"user_id;name\")','body_text':'wait $obj.auditors all $obj.allauditors','recipient_to':[{'expr':'U_RECIPIENT.ID=501'}]}");
		Launcher.action("C_ORDER", 1, ActionType.ACCEPT, named("operator=1", "phaseinstanceid=12"));
		// $obj.auditors lists the waiting users of the instance being accepted. allauditors adds
		// the users of every instance.
		assertEquals("[[SO-1 to root, wait 1,3 all 1,2,3]]", rows("select subject,cast(body_text as varchar2(99)) from u_message"));
	}
}
