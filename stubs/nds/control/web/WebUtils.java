package nds.control.web;

import nds.query.QueryException;
import nds.schema.ClientManager;

/**
 * Stand-in for the Portal's web helpers.
 */
public class WebUtils {
	public static ServletContextManager getServletContextManager() {
		return ServletContextManager.instance;
	}

	public static String getProperty(String name, String defaultValue) {
		return ServletContextManager.instance.configurations.getProperty(name, defaultValue);
	}

	public static String getClientDomain(int clientId) throws QueryException {
		return ClientManager.getInstance().getClient(clientId).getDomain();
	}
}
