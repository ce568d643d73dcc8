package nds.control.ejb;

import java.rmi.RemoteException;

import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.log.Logger;
import nds.log.LoggerManager;
import nds.util.NDSException;

/**
 * Stand-in for the Portal's command: StateMachine runs it, inside a transaction of its own unless
 * internalTransaction says the command keeps its own.
 */
public abstract class Command {
	protected Logger logger = LoggerManager.getInstance().getLogger(getClass().getName());
	protected CommandHelper helper = new CommandHelper();

	public boolean internalTransaction(DefaultWebEvent event) {
		return false;
	}

	public abstract ValueHolder execute(DefaultWebEvent event) throws NDSException, RemoteException;
}
