package nds.query;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stand-in for the Portal's query helpers.
 */
public class QueryUtils {
	public static final ThreadLocal<SimpleDateFormat> dateTimeSecondsFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	public static QuerySession createQuerySession(int userId, int securityGrade, String name, Locale locale) {
		return new QuerySession(userId, securityGrade, name, locale);
	}

	public static String parseClobOrString(Object value) throws SQLException {
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		return value == null ? null : value.toString();
	}

	/**
	 * Writes the rows of sql to file as CSV (UTF-8), with a line of column names first when header is true.
	 */
	public static void queryToFile(String sql, String file, Connection conn, boolean header) throws Exception {
		File f = new File(file);
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql);
				PrintWriter out = new PrintWriter(f, StandardCharsets.UTF_8)) {
			int n = rs.getMetaData().getColumnCount();
			for (int row = header ? 0 : 1; row == 0 || rs.next(); row++) {
				for (int i = 1; i <= n; i++) {
					String v = row == 0 ? rs.getMetaData().getColumnLabel(i) : parseClobOrString(rs.getObject(i));
					out.print((i > 1 ? "," : "") + (v == null ? "" : "\"" + v.replace("\"", "\"\"") + "\""));
				}
				out.print("\r\n");
			}
		}
	}
}
