package nds.query;

import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialClob;

import nds.control.util.EJBUtils;
import nds.control.web.WebUtils;
import nds.util.Tools;

/**
 * Stand-in for the Portal's QueryEngine over its Oracle database: H2 in Oracle mode (setting db.url), through
 * OracleSQL's rewrite of the few Oracle forms H2 can not parse. A new database gets schema.sql and portal.sql.
 * Inside a thread's UserTransaction (EJBUtils) every connection handed out is the transaction's one.
 */
public class QueryEngine {
	private static QueryEngine instance;
	private boolean ready;

	public static synchronized QueryEngine getInstance() {
		if (instance == null) {
			instance = new QueryEngine();
		}
		return instance;
	}

	/**
	 * @return a connection of its own, not wrapped, set up on the first call
	 */
	public synchronized Connection openConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(WebUtils.getProperty("db.url", null), WebUtils.getProperty("db.user", "sa"),
				WebUtils.getProperty("db.password", ""));
		if (!ready) {
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_name='AD_ACTION'")) {
				rs.next();
				if (rs.getInt(1) == 0) {
					st.execute("runscript from 'classpath:/schema.sql'");
					st.execute("runscript from 'classpath:/portal.sql'");
				}
			}
			ready = true;
		}
		return conn;
	}

	public Connection getConnection() throws QueryException {
		Connection tx = EJBUtils.getTransactionConnection();
		try {
			return OracleSQL.wrap(tx != null ? tx : openConnection(), tx == null);
		} catch (SQLException e) {
			throw new QueryException("Fail to connect: " + e.getMessage(), e);
		}
	}

	public QueryRequestImpl createRequest(QuerySession session) {
		return new QueryRequestImpl(session);
	}

	public QueryResult doQuery(QueryRequestImpl request, Connection conn) throws QueryException {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (Object row : doQueryList(request.toSQL(), (Object[]) null, conn)) {
			rows.add(row instanceof List ? (List<Object>) row : java.util.Collections.singletonList(row));
		}
		return new QueryResult(rows);
	}

	public List doQueryList(String sql, Object[] params) throws QueryException {
		Connection conn = getConnection();
		try {
			return doQueryList(sql, params, conn);
		} finally {
			close(conn);
		}
	}

	public List doQueryList(String sql, Connection conn) throws QueryException {
		return doQueryList(sql, (Object[]) null, conn);
	}

	/**
	 * @return a list of values when sql selects one column, else a list of row lists; CLOB values come back as Clob
	 */
	public List doQueryList(String sql, Object[] params, Connection conn) throws QueryException {
		try (PreparedStatement ps = prepare(sql, params, conn); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			List<Object> list = new ArrayList<Object>();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= n; i++) {
					Object v = rs.getObject(i);
					row.add(v instanceof Clob ? new SerialClob(((Clob) v).getSubString(1, (int) ((Clob) v).length()).toCharArray()) : v);
				}
				list.add(n == 1 ? row.get(0) : row);
			}
			return list;
		} catch (SQLException e) {
			throw new QueryException(e.getMessage() + " (" + sql + ")", e);
		}
	}

	public Object doQueryOne(String sql, Object[] params) throws QueryException {
		Connection conn = getConnection();
		try {
			return doQueryOne(sql, params, conn);
		} finally {
			close(conn);
		}
	}

	public Object doQueryOne(String sql, Connection conn) throws QueryException {
		return doQueryOne(sql, (Object[]) null, conn);
	}

	/**
	 * @return the first column of the first row, null when there is none
	 */
	public Object doQueryOne(String sql, Object[] params, Connection conn) throws QueryException {
		List list = doQueryList(sql, params, conn);
		Object first = list.isEmpty() ? null : list.get(0);
		return first instanceof List ? ((List) first).get(0) : first;
	}

	public int executeUpdate(String sql, Object[] params, Connection conn) throws QueryException {
		try (PreparedStatement ps = prepare(sql, params, conn)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new QueryException(e.getMessage() + " (" + sql + ")", e);
		}
	}

	/**
	 * Calls the H2 function that stands for the stored procedure; it returns an array {code, message} (String[]), or a code.
	 */
	public SPResult executeStoredProcedure(String name, List params, boolean hasReturnValue, Connection conn) throws QueryException {
		StringBuilder sql = new StringBuilder("call " + name + "(");
		for (int i = 0; i < params.size(); i++) {
			sql.append(i > 0 ? ",?" : "?");
		}
		Object result = doQueryOne(sql.append(")").toString(), params.toArray(), conn);
		try {
			Object[] values = result instanceof Array ? (Object[]) ((Array) result).getArray() : new Object[] { result };
			return new SPResult(Tools.getInt(values[0], 0), values.length > 1 && values[1] != null ? values[1].toString() : null);
		} catch (SQLException e) {
			throw new QueryException(e.getMessage(), e);
		}
	}

	public int getSequence(String name) throws QueryException {
		Connection conn = getConnection();
		try {
			return getSequence(name, conn);
		} finally {
			close(conn);
		}
	}

	/**
	 * @return the next value of the one sequence that all tables share
	 */
	public int getSequence(String name, Connection conn) throws QueryException {
		return Tools.getInt(doQueryOne("select get_sequences(?) from dual", new Object[] { name }, conn), -1);
	}

	public Clob getClob(StringBuffer text, Connection conn) throws SQLException {
		return text == null ? null : new SerialClob(text.toString().toCharArray());
	}

	private static PreparedStatement prepare(String sql, Object[] params, Connection conn) throws SQLException {
		PreparedStatement ps = OracleSQL.wrap(conn, false).prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Class) {
				ps.setNull(i + 1, p == Integer.class ? Types.INTEGER : p == String.class ? Types.VARCHAR : Types.OTHER);
			} else if (p instanceof java.util.Date) {
				ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) p).getTime()));
			} else {
				ps.setObject(i + 1, p);
			}
		}
		return ps;
	}

	private static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
		}
	}
}
