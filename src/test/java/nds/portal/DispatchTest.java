/*
 * Queues messages with the shared helpers, runs the dispatcher through Launcher.process, and then
 * checks the states it left in u_message, u_message_addr and u_note. In these tests state 2
 * follows a delivery, 3 a timeout, 4 a failure and 6 a duplicate address. The last test checks the
 * SQL rewriting that the queries depend on.
 */
package nds.portal;

import static org.junit.Assert.assertEquals;

import nds.query.OracleSQL;

import org.junit.Test;

/**
 * MessageDispatcher as the scheduler runs it, and the rules it rests on.
 */
public class DispatchTest extends PortalTestCase {
	@Test
	public void dispatchesQueuedNoticesAndFailsChat() throws Exception {
		// User addresses 1 and 2 are active but 3 is not, so success_cnt ends at 2 of 3 while the
		// message still reaches state 2.
		message(1, "notice", "Stock low", "1", "2", "3");
		message(2, "chat", "hello", "1");
		String summary = dispatch("notice,chat");
		// The summary counts both messages as handled but only one as sent, because the chat
		// message fails.
		assertEquals("\u5b8c\u6210 2\u6761\u4fe1\u606f\u5904\u7406,1\u6761\u53d1\u9001\u6210\u529f(N)", text(summary));
		assertEquals("[[1, 2, 2, null], [2, 4, 0, No chat server]]",
				rows("select id,state,success_cnt,errmsg from u_message order by id"));
		assertEquals("[[1, MSG1, Subject 1], [2, MSG1, Subject 1]]",
				rows("select user_id,no,title from u_note order by user_id"));
		assertEquals("[4]", rows("select state from u_message_addr where u_message_id=2"));
	}

	@Test
	public void timesOutMessagesScheduledBeforeTheTimeout() throws Exception {
		message(1, "notice", "old", "1");
		message(2, "notice", "new", "1");
		// Message 1 was scheduled 1.1 days ago, which is 26.4 hours and past the 24 passed by
		// dispatch; message 2, at 0.05 day (72 minutes), is still in time.
		sql("update u_message set scheduletime=sysdate-1.1 where id=1");
		dispatch("*");
		assertEquals("[[1, 3], [2, 2]]", rows("select id,state from u_message order by id"));
		assertEquals("[3]", rows("select state from u_message_addr where u_message_id=1"));
		message(3, "notice", "a week old", "1");
		sql("update u_message set scheduletime=sysdate-7 where id=3");
		// Seven days is 168 hours, inside a timeout of 700, so message 3 is sent instead of timing
		// out, which fits a timeout counted in hours.
		Launcher.process("nds.monitor.ext.MessageDispatcher", named("client=37", "typefilter=notice", "timeout=700"));
		assertEquals("[2]", rows("select state from u_message where id=3"));
	}

	@Test
	public void marksDuplicateAddressesOnce() throws Exception {
		// Addresses get ids 100 to 103; the first "2" and the "1" are delivered, and the two
		// repeats of "2" are marked 6.
		message(1, "notice", "dup", "2", "2", "1", "2");
		dispatch("notice");
		assertEquals("[2, 6, 2, 6]", rows("select state from u_message_addr order by id"));
		assertEquals("[1, 2]", rows("select user_id from u_note order by user_id"));
	}

	@Test
	public void failedMessageDoesNotStopTheOthers() throws Exception {
		// With no addresses this message fails with "No recipients", and messages 2 and 3 are
		// still processed.
		message(1, "notice", "nobody");
		message(2, "notice", "inactive only", "3");
		message(3, "notice", "ok", "1");
		dispatch("notice");
		assertEquals("[[1, 4, No recipients], [2, 2, null], [3, 2, null]]",
				rows("select id,state,errmsg from u_message order by id"));
		// Message 2 ends in state 2 even though its only user is inactive, with success_cnt 0 of
		// 1.
		assertEquals("[[2, 1, 0], [3, 1, 1]]", rows("select id,recipient_cnt,success_cnt from u_message where id>1 order by id"));
	}

	@Test
	public void rewritesOracleOuterJoinsAndRowid() throws Exception {
		// The (+) side becomes a left join on that condition, and the condition is replaced in the
		// where clause by 1=1 so the surrounding and-chain stays valid.
		assertEquals("select m.id, u.name from u_message m left join users u on u.id=m.ownerid where m.state='1' and 1=1 order by m.id",
				OracleSQL.rewrite("select m.id, u.name from u_message m, users u where m.state='1' and u.id(+)=m.ownerid order by m.id"));
		// Both spellings of rowid are rewritten, whatever their case.
		assertEquals("delete from t a where _rowid_ !=(select min(_rowid_) from t b)", OracleSQL.rewrite("delete from t a where rowid !=(select min(ROWID) from t b)"));
		message(1, "notice", "x", "1");
		sql("update u_message set ownerid=99");
		// ownerid 99 matches no user, so the outer join still returns the message with a null
		// name.
		assertEquals("[[1, null]]", rows("select m.id, u.name from u_message m, users u where u.id(+)=m.ownerid"));
	}
}
