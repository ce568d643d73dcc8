package nds.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * Stand-in for the Portal's Velocity setup: the engine starts once, logging nowhere.
 */
public class VelocityUtils {
	private static boolean started;

	public static synchronized VelocityContext createContext() throws Exception {
		if (!started) {
			Velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
			Velocity.init();
			started = true;
		}
		return new VelocityContext();
	}
}
