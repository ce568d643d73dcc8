package nds.control.event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nds.control.util.SecurityUtils;
import nds.query.QueryException;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.TableManager;
import nds.util.NDSRuntimeException;
import nds.util.Tools;

/**
 * Stand-in for the Portal's web event: named parameters and values ("command", "operatorid", "jsonObject", ...).
 */
public class DefaultWebEvent {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public DefaultWebEvent(String name) {
	}

	public void setParameter(String name, String value) {
		values.put(name, value);
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public Object getParameterValue(String name) {
		return values.get(name);
	}

	public Object getParameterValue(String name, boolean ignoreCase) {
		if (ignoreCase) {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
		}
		return values.get(name);
	}

	/**
	 * @return the query session of the operator ("operatorid"), null when the event has none
	 */
	public QuerySession getQuerySession() {
		int id = Tools.getInt(getParameterValue("operatorid", true), -1);
		try {
			return id == -1 ? null : QueryUtils.createQuerySession(id, SecurityUtils.getUser(id).getSecurityGrade(), "web", getLocale());
		} catch (QueryException e) {
			throw new NDSRuntimeException(e.getMessage(), e);
		}
	}

	public Locale getLocale() {
		return TableManager.getInstance().getDefaultLocale();
	}
}
