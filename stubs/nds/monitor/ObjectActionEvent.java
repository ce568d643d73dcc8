package nds.monitor;

import nds.security.User;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's action on an object (a record of a table), with its context: "connection",
 * "statemachine", and for some actions "webaction" (the web action id) or "phaseinstanceid".
 */
public class ObjectActionEvent {
	/**
	 * The kinds of action; getOrdinal indexes a monitor's checkActions.
	 */
	public enum ActionType {
		TASK, WEBACTION, CREATE, MODIFY, DELETE, SUBMIT, UNSUBMIT, ACCEPT, REJECT, PRINT;

		public int getOrdinal() {
			return ordinal();
		}
	}

	private final int tableId;
	private final int objId;
	private final ActionType actionType;
	private final User operator;
	private final JSONObject context;

	public ObjectActionEvent(int tableId, int objId, int clientId, ActionType actionType, User operator, JSONObject context) {
		this.tableId = tableId;
		this.objId = objId;
		this.actionType = actionType;
		this.operator = operator;
		this.context = context;
	}

	public int getTableId() {
		return tableId;
	}

	public int getObjId() {
		return objId;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public User getOperator() {
		return operator;
	}

	public JSONObject getContext() {
		return context;
	}

	public int getWebActionId() {
		return context.optInt("webaction", -1);
	}
}
