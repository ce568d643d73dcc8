package nds.monitor;

import nds.query.SPResult;

/**
 * Stand-in for the Portal's monitor trigger: its result decides whether the monitor goes on.
 */
public interface MonitorTrigger {
	SPResult onAction(ObjectActionEvent event) throws Exception;
}
