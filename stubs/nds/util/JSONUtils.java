package nds.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for the Portal's JSON helpers.
 */
public class JSONUtils {
	/**
	 * @return the members of json as a URL query: name=value joined by &amp;, UTF-8 encoded
	 */
	public static String toURLQuery(JSONObject json) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(json.get(key)), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
