package nds.control.event;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nds.query.QuerySession;
import nds.schema.TableManager;

/**
 * Stand-in for the Portal's web event: named parameters and values ("command", "operatorid", "jsonObject", ...).
 */
public class DefaultWebEvent {
	private final String name;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public DefaultWebEvent(String name) {
		this.name = name;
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
	 * @return the query session of the web session the event came from: none for events not from the web
	 */
	public QuerySession getQuerySession() {
		return null;
	}

	public Locale getLocale() {
		return TableManager.getInstance().getDefaultLocale();
	}

	public String toString() {
		return name + values;
	}
}
