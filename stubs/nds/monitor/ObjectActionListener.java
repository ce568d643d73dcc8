package nds.monitor;

/**
 * Stand-in for the Portal's listener of actions on objects (records).
 */
public interface ObjectActionListener {
	void onAction(ObjectActionEvent event) throws Exception;
}
