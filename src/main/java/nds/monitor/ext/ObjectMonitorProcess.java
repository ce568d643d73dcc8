/*
 * Runs every active periodic object monitor of the current client whose queue matches this process
 * instance's queue, and passes each one the optional "debug" flag read in prepare(). Each monitor
 * is built, set up and processed on its own, so one failure is logged and recorded in the result
 * message while the rest still run.
 */
package nds.monitor.ext;

import java.util.List;

import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.util.Tools;

public class ObjectMonitorProcess extends SvrProcess {
	
	/**
	 * 如果为true表示调用一次则处理所有的monitor, 不在开始发起一个事务. 否则一个事务只能处理一个monitor.
	 */
	public boolean internalTransaction() {
		return true;
	}
	
	private boolean debug;

	@Override
	protected void prepare() {
		ProcessInfoParameter[] paraArray = getParameters();
		for (int i = 0; i < paraArray.length; i++) {
			String field_name = paraArray[i].getParameterName();
			log.debug("name=" + field_name + ",param=" + paraArray[i]);
			
			if (field_name.equals("debug")) {
				// The flag is true only for the exact, case-sensitive value "true"; any other
				// value leaves it false.
				debug = "true".equals(paraArray[i].getParameter());
			}
		}
	}	
	
	@Override
	protected String doIt() throws Exception {
		StringBuffer sb = new StringBuffer();
		QueryEngine engine = QueryEngine.getInstance();
		//取得所有monitor
		List list = engine.doQueryList("select id from ad_monitor where ad_client_id=? and isactive='Y' " +
			"and monitor_type='obj' and check_type='period' " + 
			"and ad_queue_id=(select AD_PROCESSQUEUE_ID from ad_pinstance where id=?)", 
			new Object[] {getAD_Client_ID(), getAD_PInstance_ID()});
		for (int i = 0; i < list.size(); i++) {
			// An id that cannot be read as an int becomes -1, which is logged at the else branch
			// and skipped.
			int monitorId = Tools.getInt(list.get(i), -1);
			if (monitorId != -1) {
				try {
					ObjectActionMonitor om = new ObjectActionMonitor();
					om.init(monitorId);
					om.setDebug(debug);
					om.process();
				}
				catch (Throwable t) {
					log.error("Fail to process with monitor id=" + monitorId, t);
					
					sb.append("Monitor Id=" + monitorId + ":" + t.getMessage());
				}
			}
			else {
				log.error("Could not parse monitor id:" + list.get(i));
			}			
		}
		
		// The message stays empty when every monitor succeeds; otherwise it holds each failure's
		// id and message.
		String msg = sb.toString();
		addLog(msg);
		return msg;
	}

}
