package nds.control.web;

import nds.control.ejb.StateMachine;
import nds.control.event.DefaultWebEvent;
import nds.control.util.ValueHolder;
import nds.util.NDSException;

/**
 * Stand-in for the Portal's web controller (actor nds.web.webController): hands events to the state machine.
 */
public class ClientControllerWebImpl {
	private static final ClientControllerWebImpl instance = new ClientControllerWebImpl();
	private final StateMachine stateMachine = new StateMachine();

	public static ClientControllerWebImpl getInstance() {
		return instance;
	}

	public StateMachine getStateMachine() {
		return stateMachine;
	}

	public ValueHolder handleEvent(DefaultWebEvent event) throws NDSException {
		return stateMachine.handleEvent(event);
	}
}
