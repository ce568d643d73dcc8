package nds.query;

import java.util.Locale;

/**
 * Stand-in for the Portal's query session: who queries, at which security grade, in which locale.
 */
public class QuerySession {
	final int userId;
	final int securityGrade;
	final String name;
	final Locale locale;

	QuerySession(int userId, int securityGrade, String name, Locale locale) {
		this.userId = userId;
		this.securityGrade = securityGrade;
		this.name = name;
		this.locale = locale;
	}
}
