package nds.log;

import java.util.logging.Level;

/**
 * Stand-in for the Portal's logger: writes through java.util.logging (debug is FINE).
 */
public class Logger {
	private final java.util.logging.Logger log;

	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String msg) {
		log.fine(msg);
	}

	public void debug(String msg, Throwable t) {
		log.log(Level.FINE, msg, t);
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void warning(String msg) {
		log.warning(msg);
	}

	public void error(String msg) {
		log.severe(msg);
	}

	public void error(String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}
}
