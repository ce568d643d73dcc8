package nds.query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the Oracle stand-in: a thin wrapper of Connection and Statement that rewrites the Oracle forms H2 can
 * not parse (a.x(+)=b.y outer joins become left joins, rowid becomes _rowid_) and cuts timestamps set on statements
 * to whole seconds as an Oracle date does (H2 would round them), and the Java bodies of the
 * database functions and procedures that portal.sql declares.
 */
public class OracleSQL implements InvocationHandler {
	private static final Pattern OUTER_JOIN = Pattern.compile("(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*([\\w.]+)");
	private static final Pattern FROM_WHERE = Pattern.compile("(?is)\\bfrom\\s+(.*?)\\s+where\\b");
	private static final Pattern ROWID = Pattern.compile("(?i)\\browid\\b");

	private final Object target;
	private final boolean closes;

	private OracleSQL(Object target, boolean closes) {
		this.target = target;
		this.closes = closes;
	}

	/**
	 * @param closes false for a connection of a transaction: its close waits for the transaction's end
	 */
	static Connection wrap(Connection conn, boolean closes) {
		return (Connection) Proxy.newProxyInstance(OracleSQL.class.getClassLoader(), new Class[] { Connection.class }, new OracleSQL(conn, closes));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("close") && target instanceof Connection && !closes) {
			return null;
		}
		if (args != null && args.length > 0 && args[0] instanceof String
				&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
			args[0] = rewrite((String) args[0]);
		}
		if (name.equals("setTimestamp") && args[1] != null) {
			args[1] = new Timestamp(Math.floorDiv(((Timestamp) args[1]).getTime(), 1000) * 1000); // an Oracle date keeps whole seconds
		}
		try {
			Object result = method.invoke(target, args);
			Class<?> type = name.equals("createStatement") ? Statement.class : name.equals("prepareStatement") ? PreparedStatement.class : null;
			return type == null ? result : Proxy.newProxyInstance(OracleSQL.class.getClassLoader(), new Class[] { type }, new OracleSQL(result, true));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * @return sql with its Oracle outer joins as left joins of the first from clause, and rowid as _rowid_
	 */
	public static String rewrite(String sql) {
		Map<String, String> joins = new LinkedHashMap<String, String>();
		Matcher m = OUTER_JOIN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String alias = m.group(1).toLowerCase();
			String on = m.group(1) + "." + m.group(2) + "=" + m.group(3);
			joins.put(alias, joins.containsKey(alias) ? joins.get(alias) + " and " + on : on);
			m.appendReplacement(sb, "1=1");
		}
		sql = m.appendTail(sb).toString();
		Matcher from = FROM_WHERE.matcher(sql);
		if (!joins.isEmpty() && from.find()) {
			StringBuilder inner = new StringBuilder(), outer = new StringBuilder();
			for (String table : from.group(1).split(",")) {
				String[] words = table.trim().split("\\s+");
				String on = joins.get(words[words.length - 1].toLowerCase());
				if (on == null) {
					inner.append(inner.length() > 0 ? ", " : "").append(table.trim());
				} else {
					outer.append(" left join ").append(table.trim()).append(" on ").append(on);
				}
			}
			sql = sql.substring(0, from.start(1)) + inner + outer + sql.substring(from.end(1));
		}
		return ROWID.matcher(sql).replaceAll("_rowid_");
	}

	/** get_sequences(name): the next value of the one sequence all tables share. */
	public static long getSequences(Connection conn, String name) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select next value for seq_portal")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** to_number(text) */
	public static BigDecimal toNumber(String text) {
		return text == null ? null : new BigDecimal(text.trim());
	}

	/**
	 * u_message_check(ad_client_id): sets recipient_cnt of the client's queued messages to the count of their
	 * queued addresses.
	 */
	public static String[] uMessageCheck(Connection conn, int clientId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("update u_message m set recipient_cnt=(select count(*) from u_message_addr a "
				+ "where a.u_message_id=m.id and a.state='1') where ad_client_id=? and state='1' and isactive='Y'")) {
			ps.setInt(1, clientId);
			return new String[] { "0", ps.executeUpdate() + " queued messages checked" };
		}
	}
}
