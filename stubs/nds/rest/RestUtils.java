package nds.rest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the Portal's REST helpers.
 */
public class RestUtils {
	/**
	 * @return name=value pairs joined by &amp;, values URL encoded (UTF-8) when encode is true
	 */
	public static String delimit(Collection<Map.Entry<String, String>> entries, boolean encode) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : entries) {
			String value = e.getValue() == null ? "" : e.getValue();
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
		}
		return sb.toString();
	}

	/**
	 * @return the charset a Content-Type names, UTF-8 when it names none
	 */
	public static String getChareset(String contentType) {
		int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		return i < 0 ? "UTF-8" : contentType.substring(i + 8).replaceAll("[\";].*", "").trim();
	}
}
