/*
 * Checks each sending path end to end: SMS on two channels, mail, MMS, notices, the SendSMS and
 * channel-status commands, resend, and the senders' main methods. Each test queues rows or changes
 * settings, runs a job through Launcher, then compares the gateway's received log, GreenMail's
 * inbox and the table states. Channel settings are system properties read by SenderManager.init(),
 * so tests that change them must re-initialise, and restoreSettings resets them after every test.
 */
package nds.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import nds.monitor.ext.SenderManager;

import org.junit.After;
import org.junit.Test;

/**
 * Every sending job against the gateway stand-in and GreenMail, and the rules of the senders.
 */
public class SendingTest extends PortalTestCase {
	@After
	public void restoreSettings() {
		// Without this, a later test would inherit the poor account, a wrong password or the
		// alternate sms2 sender; the properties must be reset before init() rebuilds the senders.
		for (String key : new String[] { "sms.account", "sms.password", "sms2.sender", "mms.account", "mms.password" }) {
			System.clearProperty(key);
		}
		System.setProperty("sms.url", gatewayUrl + "/xcust");
		SenderManager.getInstance().init();
	}

	private static void useEachWe() {
		// Changes the sms2 sender class and URL, then re-initialises, because these properties
		// take effect only after init().
		System.setProperty("sms2.sender", "nds.monitor.ext.eachwe.EachWeSMSSender");
		System.setProperty("sms.url", gatewayUrl + "/eachwe/api.php");
		SenderManager.getInstance().init();
	}

	@Test
	public void smsGoesThroughDodocaWithPostfix() throws Exception {
		// The client's postfix parameter is added to the end of the text, so the gateway receives
		// "Order shipped[Demo]".
		sql("insert into ad_param values(37,'portal.sms.postfix','[Demo]')");
		message(1, "sms", "Order shipped", "13800000001", "13800000002");
		dispatch("sms");
		// Both numbers go out in one gateway call, in address order.
		assertEquals("[[dodoca] demo -> 13800000001,13800000002: Order shipped[Demo]]", gateway.received.toString());
		assertEquals("[[2, 2, 2]]", rows("select state,recipient_cnt,success_cnt from u_message"));
		assertEquals("[2, 2]", rows("select state from u_message_addr"));
	}

	@Test
	public void sms2GoesThroughXCustAndEachWe() throws Exception {
		message(1, "sms2", "Channel two", "13800000003");
		dispatch("sms2");
		useEachWe();
		// The empty second address is not delivered: recipient_cnt is 2 but success_cnt only 1,
		// and the gateway sees only the first number.
		message(2, "sms2", "Via EachWe", "13800000004", "");
		dispatch("sms2");
		assertEquals("[[xcust] demo -> 13800000003: Channel two, [eachwe] demo -> 13800000004: Via EachWe]", gateway.received.toString());
		assertEquals("[[1, 2, 1, 1], [2, 2, 2, 1]]", rows("select id,state,recipient_cnt,success_cnt from u_message order by id"));
	}

	@Test
	public void xcustSendsFiftyNumbersABatch() throws Exception {
		String[] phones = new String[51];
		for (int i = 0; i < phones.length; i++) {
			// Produces 13900000000 to 13900000050.
			phones[i] = String.format("139000000%02d", i);
		}
		message(1, "sms2", "Batch", phones);
		dispatch("sms2");
		// 51 numbers split into one call of 50 and one of a single number, the last one, with
		// index 50.
		assertEquals(2, gateway.received.size());
		assertEquals("[xcust] demo -> 13900000050: Batch", gateway.received.get(1));
		assertEquals("[[2, 51, 51]]", rows("select state,recipient_cnt,success_cnt from u_message"));
	}

	@Test
	public void smsChecksFailTheMessage() throws Exception {
		sql("insert into ad_param values(37,'portal.sms.forbidwords','gamble,fraud')", "insert into ad_param values(37,'portal.sms.length','20')");
		// The forbidden word sits after a newline and is still found.
		message(1, "sms", "Win a\ngamble now", "13900000000");
		// This body has 32 characters, over the limit of 20 set above.
		message(2, "sms", "This text is far too long for it", "13900000000");
		message(3, "sms", null, "13900000000");
		message(4, "sms", "Nobody");
		dispatch("sms");
		assertEquals("[[1, 4, \u542b\u6709\u7981\u7528\u8bcd], [2, 4, \u5185\u5bb9\u957f\u5ea6\u8d85\u8fc720], [3, 4, \u5185\u5bb9\u4e3a\u7a7a], [4, 4, \u65e0\u63a5\u6536\u4eba]]",
				rows("select id,state,errmsg from u_message order by id"));
		// All four fail before sending, so none of them reaches the gateway.
		assertEquals("[]", gateway.received.toString());
	}

	@Test
	public void gatewayErrorsFailTheMessageOrStopTheRun() throws Exception {
		// The poor account cannot cover two numbers; on the sms2 channel this fails only this
		// message and leaves the run going.
		System.setProperty("sms.account", "poor");
		System.setProperty("sms.password", "poor1");
		useEachWe();
		message(1, "sms2", "Too many", "13800000001", "13800000002");
		dispatch("sms2");
		assertEquals("[[4, \u989d\u5ea6\u5df2\u7528\u5b8c]]", rows("select state,errmsg from u_message"));
		System.setProperty("mms.account", "poor");
		System.setProperty("mms.password", "poor1");
		sql("insert into u_mms(id,ad_client_id,no,title,recipients,status,ownerid,txt1) values(601,37,'M1','Promo','U_RECIPIENT.ID in (501,502)',1,1,'one')");
		Launcher.call("nds.monitor.ext.MMSService.createMessageAndSend", Arrays.asList("601", "1"));
		// On MMS the same account makes the created message fail with success_cnt 0, and the error
		// text carries the gateway's code.
		assertEquals("[[4, 0, \u5f69\u4fe1\u53d1\u9001\u5931\u8d25:-2]]", rows("select state,success_cnt,errmsg from u_message where msgtype='mms'"));
		message(2, "sms", "Too many", "13800000001", "13800000002");
		// On the sms channel the same shortage throws out of the dispatch run, and message 2 stays
		// queued in state 1.
		try {
			dispatch("sms");
			fail();
		} catch (Exception e) {
			assertEquals("\u4f59\u989d\u4e0d\u8db3", e.getMessage());
		}
		assertEquals("[1]", rows("select state from u_message where id=2"));
	}

	@Test
	public void dodocaRetriesWithTheDecryptedPassword() throws Exception {
		// An encoded form of a password; the message still reaches the gateway under account demo.
		System.setProperty("sms.password", "ZGVtbzEyMw==");
		message(1, "sms", "Encrypted", "13800000001");
		dispatch("sms");
		assertEquals("[[dodoca] demo -> 13800000001: Encrypted]", gateway.received.toString());
	}

	@Test
	public void mailGoesToAndCcWithPriorityHtmlAndAttachment() throws Exception {
		// The file lives at the export root, then the client domain, then monitor, then the
		// message's attachurl.
		File attach = new File(root, "export/demo.com/monitor/5/report.csv");
		attach.getParentFile().mkdirs();
		Files.write(attach.toPath(), "a,b".getBytes());
		message(1, "mail", null, "alice@demo.com", "carol@demo.com");
		// User 2 has no email, so the From address falls back to portal@localhost; priorityrule
		// '1' becomes X-Priority 1.
		sql("update u_message set ownerid=2, priorityrule='1', body_html='<p>See <b>report</b></p>', ad_monitor_id=5, attachurl='5/report.csv', attachfilename='report.csv'");
		dispatch("mail");
		MimeMessage[] mails = mail.getReceivedMessages();
		// GreenMail stores one copy per recipient, so one To and one Cc give two messages.
		assertEquals(2, mails.length);
		assertEquals("[\"portal@localhost\" <portal@localhost>]", Arrays.toString(mails[0].getFrom()));
		assertEquals("[R0 <alice@demo.com>]", Arrays.toString(mails[0].getRecipients(MimeMessage.RecipientType.TO)));
		assertEquals("[R1 <carol@demo.com>]", Arrays.toString(mails[0].getRecipients(MimeMessage.RecipientType.CC)));
		assertEquals("1", mails[0].getHeader("X-Priority", null));
		String raw = new String(mails[0].getInputStream().readAllBytes());
		assertTrue(raw, raw.contains("<p>See <b>report</b></p>") && raw.contains("filename=report.csv"));
		assertEquals("[[2, 2]]", rows("select state,success_cnt from u_message"));
	}

	@Test
	public void mmsIsSentAndItsReportsRead() throws Exception {
		// The image path is the attachment root, then the client domain, the table, the column,
		// and the file name held in img1.
		File img = new File(root, "attach/demo.com/U_MMS/IMG1/601.png");
		img.getParentFile().mkdirs();
		Files.write(img.toPath(), new byte[] { 1, 2, 3 });
		sql("insert into u_mms(id,ad_client_id,no,priorityrule,title,recipients,status,ownerid,img1,txt1,txt2) values(601,37,'M1','3','Promo','U_RECIPIENT.ID in (501,502)',1,1,'601.png','one','two')");
		assertEquals("{code=1, message=\u5b8c\u6210 1\u6761\u4fe1\u606f\u5904\u7406,\u5168\u90e8\u53d1\u9001\u6210\u529f(N)}",
				text(Launcher.call("nds.monitor.ext.MMSService.createMessageAndSend", Arrays.asList("601", "1"))));
		// Two text fields make two pages, and img1 is the only image.
		assertEquals("[[sylazo mms] demo -> 13800000011,13800000012: Promo (2 pages, 1 images)]", gateway.received.toString());
		// The message links back to its source: eventinfo holds table and number, and body_text
		// the u_mms id.
		assertEquals("[[2, 2, 2, U_MMS.M1, 601]]", rows("select state,recipient_cnt,success_cnt,eventinfo,cast(body_text as varchar2(9)) from u_message"));
		assertEquals("[[2, 2]]", rows("select status,recipient_cnt from u_mms"));
		// Sets the addresses back to queued so that the report read below has something to
		// confirm.
		sql("update u_message_addr set state='1'");
		System.setProperty("mms.password", "wrong");
		// A wrong password makes the report read return null, and address states stay unchanged.
		assertNull(Launcher.process("nds.monitor.ext.MMSService", named("client=37")));
		System.clearProperty("mms.password");
		assertEquals("\u51711 \u6761\u6d88\u606f\u88ab\u66f4\u65b0\u72b6\u6001, 2 \u4e2a\u624b\u673a\u7684\u5b9e\u9645\u63a5\u6536\u60c5\u51b5\u88ab\u786e\u8ba4",
				Launcher.process("nds.monitor.ext.MMSService", named("client=37")));
		assertEquals("[2, 2]", rows("select state from u_message_addr"));
	}

	@Test
	public void mmsOverTheSizeLimitIsRefused() throws Exception {
		// The MMS size limit is set to 100 for the client, and with it this single text page is
		// refused.
		sql("insert into ad_param values(37,'portal.mms.length','100')",
				"insert into u_mms(id,ad_client_id,no,title,recipients,status,ownerid,txt1) values(602,37,'M2','Big','U_RECIPIENT.ID=501',1,1,'a long page of text')");
		try {
			Launcher.call("nds.monitor.ext.MMSService.createMessageAndSend", Arrays.asList("602", "1"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("\u5f69\u4fe1\u957f\u5ea6("));
		}
		// A refused MMS leaves its source row untouched and creates no message.
		assertEquals("[[1, null]]", rows("select status,handletime from u_mms"));
		assertEquals("[]", rows("select id from u_message"));
	}

	@Test
	public void sendSmsNowOrLater() throws Exception {
		// 13800000011 belongs to recipient 501; 13700000000 matches no recipient but is still
		// sent, and both count toward count 2.
		assertEquals("{restResult={\"result\":\"\u5b8c\u6210 1\u6761\u4fe1\u606f\u5904\u7406,\u5168\u90e8\u53d1\u9001\u6210\u529f(N)\",\"count\":2}, code=0}",
				text(Launcher.command("nds.monitor.ext.SendSMS", named("operator=1", "phone=13800000011,13700000000", "content=Meeting at 3"))));
		// A future sendtime with channel=2 only queues an sms2 message, shown below with state 1
		// and success 0, and it is not sent.
		Launcher.command("nds.monitor.ext.SendSMS", named("operator=1", "phone=13800000012", "content=Later", "sendtime=2030-01-01 10:00:00", "channel=2"));
		assertEquals("[[dodoca] demo -> 13800000011,13700000000: Meeting at 3]", gateway.received.toString());
		assertEquals("[[sms, 2, 2], [sms2, 1, 0]]", rows("select msgtype,state,success_cnt from u_message order by id"));
		// Numbers are matched to recipients, so matched addresses carry the recipient id and name,
		// and an unknown number carries nulls.
		assertEquals("[[501, Alice, 13800000011], [null, null, 13700000000], [502, Bob, 13800000012]]",
				rows("select u_recipient_id,description,addr from u_message_addr order by id"));
	}

	@Test
	public void channelStatusShowsAccountAndBalance() throws Exception {
		// Channels 1 and 2 report a short-message balance and channel m an MMS balance, for the
		// account demo.
		for (String channel : new String[] { "1", "2", "m" }) {
			String status = Launcher.command("nds.monitor.ext.SMSChannelStatus", named("operator=1", "channel=" + channel)).toString();
			assertTrue(status, status.matches("\\{code=0, message=\u8d26\u6237\u540d:demo,\u5269\u4f59(\u77ed|\u5f69)\u4fe1\u6570\u91cf:\\d+\\}"));
		}
	}

	@Test
	public void noticesBecomeMessages() throws Exception {
		// Notice 701 is sent straight away. Notice 702, with status 2, a schedule in the past and
		// a JSON expression naming user 2, is left for the periodic process to pick up.
		sql("insert into u_notice2(id,ad_client_id,no,msgtype,priorityrule,title,recipients,description,status,ownerid) values(701,37,'N1','sms','3','Holiday','U_RECIPIENT.ID in (501,502)','<p>Closed&nbsp;on <b>Friday</b> &amp; Monday</p>',1,1)",
				"insert into u_notice2(id,ad_client_id,no,msgtype,title,recipients,description,status,ownerid,scheduletime) values(702,37,'N2','notice','Party','{\"expr\":\"U_RECIPIENT.USER_ID=2\"}','<p>Tonight</p>',2,1,sysdate-1)");
		assertEquals("{code=1, message=\u5b8c\u6210 1\u6761\u4fe1\u606f\u5904\u7406,\u5168\u90e8\u53d1\u9001\u6210\u529f(N)}",
				text(Launcher.call("nds.monitor.ext.Notice2MessageProcess.createMessageAndSend", Arrays.asList("701", "1"))));
		assertTrue(Launcher.process("nds.monitor.ext.Notice2MessageProcess", named("client=37")).startsWith("\u51711\u4e2a"));
		// The HTML description arrives as the same plain text HTMLUtils.extractText gives for it:
		// tags dropped, &nbsp; and &amp; decoded, spaces folded.
		assertEquals("[[dodoca] demo -> 13800000011,13800000012: Closed on Friday & Monday]", gateway.received.toString());
		// The scheduled notice becomes a queued notice message with no body text; only the sms one
		// is sent.
		assertEquals("[[sms, 2, U_NOTICE2.N1, Closed on Friday & Monday], [notice, 1, U_NOTICE2.N2, null]]",
				rows("select msgtype,state,eventinfo,cast(body_text as varchar2(99)) from u_message order by id"));
		assertEquals("[[2, 2], [2, 1]]", rows("select status,recipient_cnt from u_notice2 order by id"));
	}

	@Test
	public void copyAndSendResendsSelectedMessages() throws Exception {
		message(1, "sms", "Again", "13800000001");
		// Only messages already in state 2 are picked for copying here.
		sql("update u_message set state='2'");
		assertEquals("{code=1, message=\u5b8c\u6210 1\u6761\u4fe1\u606f\u5904\u7406,\u5168\u90e8\u53d1\u9001\u6210\u529f(N)}",
				text(Launcher.call("nds.monitor.ext.MessageDispatcher.copyAndSend", Arrays.asList("{\"selection\":[1]}", "2"))));
		// The original is kept and a new row with owner 2 is created and sent.
		assertEquals("[[2, 1], [2, 2]]", rows("select state,ownerid from u_message order by id"));
		assertEquals("[[dodoca] demo -> 13800000001: Again]", gateway.received.toString());
	}

	@Test
	public void sendersMainsRunAgainstTheGateway() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The senders' main methods print to System.out, so their output is captured; the finally
		// block restores System.out even if a main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Launcher.main(new String[] { "main", "nds.monitor.ext.dodoca.DodocaSMSSender", "demo", "demo123" });
			Launcher.main(new String[] { "main", "nds.monitor.ext.sylazo.SylazoSender" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("result msg:13800000000:DELIVRD;1800000000:DELIVRD") && buf.toString().contains("balance: 100"));
	}
}
