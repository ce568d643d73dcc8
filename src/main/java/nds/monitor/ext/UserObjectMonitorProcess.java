/*
 * Runs the active user-type monitors queued for the current process instance. Each selected
 * ad_monitor row is handled in its own UserTransaction: ObjectActionMonitor receives a TASK event,
 * the monitor is deactivated if its worktimes is positive, and the outcome is written to
 * ad_monitor_log. A failed row is rolled back and logged, and the loop moves on to the next row.
 * The count of committed monitors and the elapsed seconds form the summary, which is both logged
 * and returned.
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

public class UserObjectMonitorProcess extends SvrProcess {
	/**
	 * Returns true because doIt opens and commits its own transaction for each monitor.
	 */
	@Override
	public boolean internalTransaction() {
		return true;
	}

	/**
	 * Only logs the parameters; doIt reads none of them.
	 */
	@Override
	protected void prepare() {
		// 显示参数列表 用于调试
		ProcessInfoParameter[] parameters = this.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			String name = parameters[i].getParameterName();
			log.debug("name=" + name + ",param=" + parameters[i]);
		}
	}
	@Override
	protected String doIt() throws Exception {
		String summary;
		
		// Timeout in seconds. The configured value is taken as minutes: a setting of 10 becomes
		// 600 seconds. When getInt yields -1, the 1800 default stays.
		int transaction_timeout=1800;
		
		Configurations configs = (Configurations)WebUtils.getServletContextManager().getActor("nds.web.configs");
		int ttimeout = Tools.getInt(configs.getProperty("controller.transaction.timeout"),-1);
		if(ttimeout!=-1){
			transaction_timeout =60 * ttimeout;
		}

		
		ClientControllerWebImpl controller = (ClientControllerWebImpl)WebUtils.getServletContextManager().getActor("nds.web.webController");
		
		
		long beginTime = System.currentTimeMillis();

		int count = 0;
		// Opened before any transaction begins and kept for the whole run: it carries the select
		// cursor and every log insert.
		Connection qconn = QueryEngine.getInstance().getConnection();
		PreparedStatement ps = null;
		ResultSet rs =null;
		Connection conn =null;
		try {
			// lastdate is compared as an eight-digit year-month-day number, so only monitors whose
			// lastdate falls after today are run. The queue is the one recorded for this process
			// instance.
			ps = qconn
					.prepareStatement("select id, ad_table_id,record_id from ad_monitor where monitor_type='user' and isactive='Y' and ad_client_id=? and ad_queue_id =(select AD_PROCESSQUEUE_ID from ad_pinstance where id=?) and lastdate> to_number(to_char(sysdate,'YYYYMMDD'))");
			ps.setInt(1, this.getAD_Client_ID());
			ps.setInt(2, this.getAD_PInstance_ID());
			
			rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				int tableid = rs.getInt(2);
				int recordid = rs.getInt(3);

				UserTransaction ut = null;
				try {
					ut = EJBUtils.getUserTransaction();
					ut.setTransactionTimeout(transaction_timeout);
					ut.begin();
					try {
						// A fresh connection per monitor, opened after begin. The monitor (through
						// settings) and the deactivation update both use it.
						conn =  QueryEngine.getInstance().getConnection();
						ObjectActionMonitor oam = new ObjectActionMonitor();
						oam.init(id);
						JSONObject settings=new JSONObject();
						settings.put("source", this);
						settings.put("connection", conn);
						settings.put("statemachine", controller.getStateMachine());
						// The event carries the monitor's own client and owner. Settings pass this
						// process, the connection and the controller's state machine.
						oam.onAction(new ObjectActionEvent(tableid, recordid, oam.getAdClientId(), ObjectActionEvent.ActionType.TASK, oam.getOwner(),settings));
						
						// Only monitors with positive worktimes are switched off. Others stay
						// active and are selected again on later runs.
						QueryEngine.getInstance().executeUpdate("update ad_monitor set isactive='N' where id=? and worktimes>0", new Object[]{id}, conn);
					} finally {
						// The per-monitor connection is closed before commit whether or not the
						// work failed; close errors are ignored.
						try {
							conn.close();
						} catch (Throwable e1) {
						}
					}
					ut.commit();
					// Counts only monitors whose transaction committed.
					count++;
					// The success log is written after commit on qconn, so a logging failure is
					// only reported and never undoes the committed work.
					try {
						QueryEngine
								.getInstance()
								.executeUpdate(
										"insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)",
										new Object[] { "OK", getAD_Client_ID(), id, tableid, recordid }, qconn);
					} catch (Throwable e) {
						log.error("Fail to log for monitor id=" + id + ", table="
								+ tableid + ", objectid=" + recordid, e);
					}
				} catch (Throwable e) {
					log.error("fail to handle msg id=" + recordid
							+ ", table id=" + tableid + ", monitor id=" + id, e);
					try {
						ut.rollback();
					} catch (Throwable e2) {
						log.error("Could not rollback.", e2);
					}

					// Stores the exception message as the log message for this monitor.
					try {
						QueryEngine
								.getInstance()
								.executeUpdate(
										"insert into ad_monitor_log(id,message,ad_client_id,creationdate,ad_monitor_id,ad_table_id,record_id) values(get_sequences('ad_monitor_log'),?,?,sysdate,?,?,?)",
										new Object[] { e.getMessage(),
												getAD_Client_ID(), id, tableid,
												recordid }, qconn);
					} catch (Throwable e1) {
						log.error("Fail to log for monitor id=" + id + ", table="
								+ tableid + ", objectid=" + recordid, e1);
					}
				}
			}
			long endTime = System.currentTimeMillis();
			
			summary = count+" montiors handled ("+ (endTime-beginTime)/1000.0+" s).";
			
		} catch (Throwable e) {
			log.error("Fail to process",e);
			summary = e.getMessage();
		} finally{
			// Resources are closed in reverse order of opening, and close errors are ignored.
			if(rs!=null)
			{
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			
			if(ps!=null)
			{
				try {
					ps.close();
				} catch (Throwable e) {
				}
			}
			
			try {
				qconn.close();
			} catch (Throwable e) {
			}
		}
		
		addLog(summary);
		return summary;
	}
}
