package nds.process;

import javax.transaction.UserTransaction;

import nds.control.util.EJBUtils;
import nds.log.Logger;
import nds.log.LoggerManager;

/**
 * Stand-in for the Portal's server process, which its scheduler starts for a client and a process instance
 * (a row of ad_pinstance naming the process queue): prepare reads the parameters, doIt works; unless
 * internalTransaction, doIt runs in one transaction.
 */
public abstract class SvrProcess {
	protected Logger log = LoggerManager.getInstance().getLogger(getClass().getName());
	private ProcessInfoParameter[] parameters = new ProcessInfoParameter[0];
	private int clientId;
	private int pinstanceId;

	public boolean internalTransaction() {
		return false;
	}

	protected abstract void prepare();

	protected abstract String doIt() throws Exception;

	public String startProcess(int clientId, int pinstanceId, ProcessInfoParameter[] parameters) throws Exception {
		this.clientId = clientId;
		this.pinstanceId = pinstanceId;
		this.parameters = parameters;
		prepare();
		if (internalTransaction()) {
			return doIt();
		}
		UserTransaction ut = EJBUtils.getUserTransaction();
		ut.begin();
		try {
			String result = doIt();
			ut.commit();
			return result;
		} catch (Exception e) {
			ut.rollback();
			throw e;
		}
	}

	protected ProcessInfoParameter[] getParameters() {
		return parameters;
	}

	public int getAD_Client_ID() {
		return clientId;
	}

	public int getAD_PInstance_ID() {
		return pinstanceId;
	}

	/**
	 * Logs a line for the process instance.
	 */
	public void addLog(String message) {
		log.info("ad_pinstance id=" + pinstanceId + ": " + message);
	}
}
