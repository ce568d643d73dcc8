package nds.log;

import java.util.logging.Handler;
import java.util.logging.Level;

import nds.control.web.WebUtils;

/**
 * Stand-in for the Portal's logger registry; setting log.level (a java.util.logging level) sets how much is written.
 */
public class LoggerManager {
	private static LoggerManager instance;

	public static synchronized LoggerManager getInstance() {
		if (instance == null) {
			instance = new LoggerManager();
			Level level = Level.parse(WebUtils.getProperty("log.level", "INFO"));
			java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
			root.setLevel(level);
			for (Handler h : root.getHandlers()) {
				h.setLevel(level);
			}
		}
		return instance;
	}

	public Logger getLogger(String name) {
		return new Logger(name);
	}
}
