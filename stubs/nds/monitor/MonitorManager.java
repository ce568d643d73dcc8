package nds.monitor;

import java.io.File;

import nds.control.web.WebUtils;
import nds.monitor.ext.ObjectActionMonitor;
import nds.query.QueryEngine;

/**
 * Stand-in for the Portal's monitor manager: where monitors keep their files, and what it does on an action
 * (each active object monitor hears it).
 */
public class MonitorManager {
	private static final MonitorManager instance = new MonitorManager();

	public static MonitorManager getInstance() {
		return instance;
	}

	/**
	 * @return folder "monitor" in the client's folder under setting export.root.nds
	 */
	public String getMonitorRootFolder(String clientDomain) {
		return WebUtils.getProperty("export.root.nds", "data/export") + File.separator + clientDomain + File.separator + "monitor";
	}

	/**
	 * Hands the action to each active object monitor of the operator's client; each one checks table and action.
	 */
	public void dispatchAction(ObjectActionEvent event) throws Exception {
		for (Object id : QueryEngine.getInstance().doQueryList("select id from ad_monitor where monitor_type='obj' and isactive='Y' and ad_client_id=? order by id",
				new Object[] { event.getOperator().adClientId })) {
			ObjectActionMonitor monitor = new ObjectActionMonitor();
			monitor.init(((Number) id).intValue());
			monitor.onAction(event);
		}
	}
}
