package nds.util;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the Portal's settings (actor nds.web.configs): portal.properties on the class path;
 * a system property of the same name wins.
 */
public class Configurations {
	private final Properties props = new Properties();

	public Configurations(String resource) {
		try (Reader r = new InputStreamReader(Configurations.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			props.load(r);
		} catch (Exception e) {
			throw new NDSRuntimeException("Fail to load settings " + resource, e);
		}
	}

	public String getProperty(String name) {
		return getProperty(name, null);
	}

	public String getProperty(String name, String defaultValue) {
		String value = System.getProperty(name, props.getProperty(name));
		return value == null ? defaultValue : value;
	}
}
