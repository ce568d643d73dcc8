package nds.control.ejb;

import javax.transaction.UserTransaction;

import nds.control.event.DefaultWebEvent;
import nds.control.util.EJBUtils;
import nds.control.util.ValueHolder;
import nds.control.ejb.command.TableCommand;
import nds.util.NDSException;

/**
 * Stand-in for the Portal's state machine: runs the command an event names (a class name, a command of
 * nds.control.ejb.command, or TABLESubmit / TABLEUnsubmit / TABLEDelete), in a transaction unless the command
 * keeps its own or the event says "nds.control.ejb.UserTransaction"=N.
 */
public class StateMachine {
	public ValueHolder handleEvent(DefaultWebEvent event) throws NDSException {
		String name = (String) event.getParameterValue("command", true);
		Command command;
		try {
			command = (Command) Class.forName(name.contains(".") ? name : "nds.control.ejb.command." + name).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			if (!name.matches(".+(Submit|Unsubmit|Delete)")) {
				throw new NDSException("Command not found: " + name);
			}
			command = new TableCommand();
		} catch (Exception e) {
			throw new NDSException("Fail to create command " + name + ": " + e, e);
		}
		if (command.internalTransaction(event) || "N".equals(event.getParameterValue("nds.control.ejb.UserTransaction"))) {
			return execute(command, event);
		}
		UserTransaction ut = EJBUtils.getUserTransaction();
		try {
			ut.begin();
		} catch (Exception e) {
			throw new NDSException("Fail to begin transaction for " + name + ": " + e.getMessage(), e);
		}
		try {
			ValueHolder vh = execute(command, event);
			ut.commit();
			return vh;
		} catch (Exception e) {
			try {
				ut.rollback();
			} catch (Exception e2) {
			}
			throw e instanceof NDSException ? (NDSException) e : new NDSException(e.getMessage(), e);
		}
	}

	private static ValueHolder execute(Command command, DefaultWebEvent event) throws NDSException {
		try {
			return command.execute(event);
		} catch (java.rmi.RemoteException e) {
			throw new NDSException(e.getMessage(), e);
		}
	}
}
