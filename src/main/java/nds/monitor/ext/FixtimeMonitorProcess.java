/*
 * Scans fixed-time monitors that are active, not queued and not yet timed out, and fires each one
 * as a TASK event. Each monitor runs in its own user transaction on a fresh connection; after the
 * action succeeds the monitor is deactivated and an OK row is logged. On failure the transaction
 * is rolled back and the exception message is logged instead. A separate query connection, open
 * for the whole scan, reads the monitor rows and writes every log row.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.transaction.UserTransaction;

import nds.control.util.EJBUtils;
import nds.control.web.ClientControllerWebImpl;
import nds.control.web.WebUtils;
import nds.monitor.ObjectActionEvent;
import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.util.Configurations;
import nds.util.Tools;

import org.json.JSONObject;

public class FixtimeMonitorProcess extends SvrProcess {

	public boolean internalTransaction() {

		return true;
	}

	protected void prepare() {
		ProcessInfoParameter[] paras = this.getParameters();
		for (int i = 0; i < paras.length; i++) {
			String name = paras[i].getParameterName();
			log.debug("name=" + name + ",param=" + paras[i]);
		}
	}

	protected String doIt() throws Exception {
		int timeoutMinutes;
		int timeout;
		Configurations cfgs = (Configurations) WebUtils.getServletContextManager().getActor("nds.web.configs");
		// The setting is in minutes and is turned into seconds for setTransactionTimeout, so 10
		// becomes 600; a value that Tools.getInt maps to -1 falls back to 1800 seconds.
		timeoutMinutes = Tools.getInt(cfgs.getProperty("controller.transaction.timeout"), -1);
		if (timeoutMinutes != -1) {
			timeout = timeoutMinutes * 60;
		} else {
			timeout = 1800;
		}

		ClientControllerWebImpl controller = (ClientControllerWebImpl) WebUtils.getServletContextManager()
				.getActor("nds.web.webController");

		long t = System.currentTimeMillis();
		int count = 0;
		// This connection stays open across the loop for the select and the log inserts and is
		// closed only in the outer finally.
		Connection queryConnection = QueryEngine.getInstance().getConnection();
		PreparedStatement st = null;
		ResultSet rs = null;
		Connection conn = null;
		String logInfo = null;
		try {

			// Only rows that are active, have no queue and whose timeout lies after the current
			// time are picked up.
			st = queryConnection.prepareStatement(
					"select id, ad_table_id,record_id from ad_monitor where monitor_type='fixtime' and isactive='Y' and ad_queue_id is null and timeout>sysdate");
			rs = st.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				int tableId = rs.getInt(2);
				int objId = rs.getInt(3);
				UserTransaction tx = null;
				try {
					tx = EJBUtils.getUserTransaction();
					tx.setTransactionTimeout(timeout);
					// One transaction per monitor, so a failure rolls back only that monitor's
					// work and the loop goes on with the next row.
					tx.begin();
					try {
						// Opened after begin and handed to the monitor under "connection", where
						// DefaultDBMonitorTrigger reads it.
						conn = QueryEngine.getInstance().getConnection();

						ObjectActionMonitor monitor = new ObjectActionMonitor();
						monitor.init(id);
						JSONObject context = new JSONObject();
						context.put("source", this);
						context.put("connection", conn);
						context.put("statemachine", controller.getStateMachine());
						monitor.onAction(new ObjectActionEvent(tableId, objId, monitor.getAdClientId(),
								ObjectActionEvent.ActionType.TASK, monitor.getOwner(), context));

						// Deactivating on the action's connection removes the monitor from the
						// next scan's select.
						QueryEngine.getInstance().executeUpdate("update ad_monitor set isactive='N' where id=?", new Object[]{id},conn);
					} finally {
						try {
							conn.close();
						} catch (Throwable e) {
						}
					}

					// The count rises only after commit returns; a commit failure goes to the
					// catch below.
					tx.commit();

					count++;
					// A logging failure is only logged, so it neither affects the committed
					// monitor nor stops the loop.
					try {
						QueryEngine.getInstance().executeUpdate(
								"insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)",
								new Object[] { "OK", getAD_Client_ID(), id, tableId, objId }, queryConnection);
					} catch (Throwable ee) {
						log.error("Fail to log for monitor id=" + id + ", table=" + tableId + ", objectid=" + objId,
								ee);
					}
				} catch (Throwable e) {
					// Failures from setup, the action, deactivation or commit all land here and
					// are recorded with the exception message.
					log.error("fail to handle msg id=" + objId + ", table id=" + tableId + ", monitor id=" + id, e);
					try {
						tx.rollback();
					} catch (Throwable ee) {
						log.error("Could not rollback.", ee);
					}
					try {
						QueryEngine.getInstance().executeUpdate(
								"insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)",
								new Object[] { e.getMessage(), getAD_Client_ID(), id, tableId, objId }, queryConnection);
					} catch (Throwable ee) {
						log.error("Fail to log for monitor id=" + id + ", table=" + tableId + ", objectid=" + objId,
								ee);
					}
				}
			}
			// For example, 3 monitors in 2500 ms give "3 montiors handled (2.5 s).".
			logInfo = count + " montiors handled (" + (System.currentTimeMillis() - t) / 1000.0 + " s).";
		} catch (Throwable e) {
			log.error("Fail to process", e);
			// A failure of the scan itself ends the loop, and its message becomes the result.
			logInfo = e.getMessage();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Throwable e) {
				}
			}
			try {
				queryConnection.close();
			} catch (Throwable e) {
			}
		}
		addLog(logInfo);
		return logInfo;
	}

}
