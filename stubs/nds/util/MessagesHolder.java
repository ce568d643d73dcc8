package nds.util;

import java.util.Locale;

/**
 * Stand-in for the Portal's message translation: messages of this extension are written in the default
 * locale's language, so they come back as they are.
 */
public class MessagesHolder {
	private static final MessagesHolder instance = new MessagesHolder();

	public static MessagesHolder getInstance() {
		return instance;
	}

	public String translateMessage(String message, Locale locale) {
		return message;
	}
}
