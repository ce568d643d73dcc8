/*
 * Scheduled process that runs every active, period-checked list monitor of the client tied to this
 * process instance's queue. Each monitor is processed on its own. Failures are logged and gathered
 * into one text, which is added to the process log and returned.
 */
package nds.monitor.ext;

import java.util.List;

import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.util.Tools;

/**
 * 列表监视器处理
 * 
 *
 */
public class ListMonitorProcess extends SvrProcess {

	public boolean internalTransaction() {

		return true;
	}

	/**
	 * Parameters are only logged, and none are used.
	 */
	protected void prepare() {
		ProcessInfoParameter[] paras = this.getParameters();
		for (int i = 0; i < paras.length; i++) {
			String name = paras[i].getParameterName();
			log.debug("name=" + name + ",param=" + paras[i]);
		}
	}

	@Override
	protected String doIt() throws Exception {
		StringBuffer sb = new StringBuffer();
		List<Object> list = QueryEngine.getInstance().doQueryList(
				"select id from ad_monitor where ad_client_id=? and isactive='Y' and monitor_type='list' and check_type='period' and ad_queue_id=(select AD_PROCESSQUEUE_ID from ad_pinstance where id=?)",
				new Object[] {getAD_Client_ID(), getAD_PInstance_ID() });
		for(int i=0;i<list.size();i++){
			// -1 marks an id that cannot be read as an int, and that row is skipped with an error.
			int monitorId=Tools.getInt(list.get(i),-1);
			if(monitorId!=-1){
				try{
					ListMonitor monitor=new ListMonitor();
					monitor.init(monitorId);
					monitor.process();
				}
				catch(Throwable e){
					log.error("Fail to process with monitor id="+monitorId,e);
					sb.append("Monitor Id="+monitorId+":"+e.getMessage()).append(". ");
				}
			}
			else{
				log.error("Could not parse monitor id:"+list.get(i));
			}
		}
		// Empty when every monitor succeeded.
		String logInfo = sb.toString();
		addLog(logInfo);
		return logInfo;
	}

}
