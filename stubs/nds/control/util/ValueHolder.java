package nds.control.util;

import java.util.HashMap;

import nds.util.Tools;

/**
 * Stand-in for the Portal's command result: named values; a negative "code" means failure.
 */
public class ValueHolder extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public boolean isOK() {
		return Tools.getInt(get("code"), 0) >= 0;
	}

	public String toDebugString() {
		return toString();
	}
}
