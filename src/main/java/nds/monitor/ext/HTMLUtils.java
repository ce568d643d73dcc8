package nds.monitor.ext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain text of HTML fragments, for messages that can not carry markup (sms).
 */
public class HTMLUtils {
	private static final Pattern INVISIBLE = Pattern.compile("(?is)<(script|style)[^>]*>.*?</\\1\\s*>|<!--.*?-->");
	private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#[xX]?)?([0-9a-zA-Z]+);");

	/**
	 * @param html HTML fragment
	 * @return text without tags, entities decoded and whitespace runs folded to one space
	 */
	public static String extractText(String html) {
		if (html == null) {
			return null;
		}
		String text = TAG.matcher(INVISIBLE.matcher(html).replaceAll(" ")).replaceAll(" ");
		Matcher m = ENTITY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(decode(m.group(1), m.group(2), m.group())));
		}
		m.appendTail(sb);
		return sb.toString().replaceAll("[\\s\\u00a0]+", " ").trim();
	}

	private static String decode(String numeric, String name, String entity) {
		try {
			if (numeric != null) {
				int code = Integer.parseInt(name, numeric.length() > 1 ? 16 : 10);
				return new String(Character.toChars(code));
			}
		} catch (IllegalArgumentException e) {
			return entity;
		}
		switch (name) {
		case "nbsp": return " ";
		case "lt": return "<";
		case "gt": return ">";
		case "amp": return "&";
		case "quot": return "\"";
		case "apos": return "'";
		default: return entity;
		}
	}
}
