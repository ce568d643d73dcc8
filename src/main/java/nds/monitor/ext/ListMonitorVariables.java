/*
 * Keeps a per-object parameter map and reads single column values of the U_RECIPIENT row whose
 * primary key is objectId. The connection and query session given to the constructor are reused
 * for every lookup. Callers obtain the inner MonitorRecipient through getAddr and call
 * get(column), which goes through addr and queryColumn and runs a fresh query each time. The
 * parameter map is separate from these lookups and is filled by setParams or set.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.util.HashMap;

import nds.log.Logger;
import nds.log.LoggerManager;
import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryException;
import nds.query.QueryRequestImpl;
import nds.query.QueryResult;
import nds.query.QuerySession;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.Validator;

/**
 * A Java helper to get varaibles used by its owner object.
 */
public class ListMonitorVariables
{
	private final static Logger logger = LoggerManager.getInstance()
			.getLogger(ListMonitorVariables.class.getName());
	/**
	 * Connection and session are shared by every queryColumn call; objectId is the primary key
	 * value matched.
	 */
	private Connection connection;
	private QuerySession session;
	private int objectId;
	/**
	 * Created lazily by set; setParams replaces the field with the caller's map reference.
	 */
	private HashMap params;
	private MonitorRecipient recipient;

	/**
	 * Adapter whose get(column) delegates to addr, so each call queries the database again and
	 * nothing is cached.
	 */
	public class MonitorRecipient
	{
		private ListMonitorVariables outer;

		public MonitorRecipient(ListMonitorVariables x)
		{
			this.outer = x;
		}

		public String get(String column)
		{
			return outer.addr(column);
		}
	}

	public ListMonitorVariables(Table table, int objectId,
			QuerySession session, Connection conn) throws Exception
	{
		this.connection = conn;
		this.objectId = objectId;
		this.session = session;

		this.recipient = new MonitorRecipient(this);
	}

	public MonitorRecipient getAddr()
	{
		return recipient;
	}

	public void setParams(HashMap p)
	{
		params = p;
	}

	public void set(String key, Object value)
	{
		if (params == null)
			params = new HashMap();
		params.put(key, value);
	}

	public Object get(String column)
	{
		// Returns null both before any parameter has been set and when the key is absent.
		if (params == null)
			return null;

		return params.get(column);
	}

	/**
	 * Reads the given column of the table's row whose primary key is objectId
	 */
	private String queryColumn(Table table, int objectId, String column)
	{
		String result;

		// Guard: a negative id, a null column or a missing table gives "" without querying.
		if (objectId < 0 || Validator.isNull(column) || table == null)
			return "";
		else
			try
			{
				ColumnLink link = new ColumnLink(table.getName() + "." + column);
				QueryRequestImpl request = QueryEngine.getInstance()
						.createRequest(session);
				request.setMainTable(table.getId());
				request.addSelection(link.getColumnIDs(), false, null);
				// Filters on the table's primary key; for objectId 42 the expression text is
				// "=42", and the selection holds just the requested column.
				request.addParam(new Expression(new ColumnLink(new int[]
				{ table.getPrimaryKey().getId() }), "=" + objectId, null));

				QueryResult rs = QueryEngine.getInstance().doQuery(request,
						connection);
				// Only the first row's first column is read, and no matching row yields "".
				if (rs.next())
				{
					result = rs.getString(1);
				}
				else
				{
					result = "";
				}
			}
			catch (QueryException e)
			{
				logger.error("fail to parse obj(" + column
						+ ") according to object " + objectId + ", and table "
						+ table, e);
				// A QueryException is logged and turned into "N/A", so callers get text instead of
				// an exception.
				result = "N/A";
			}

		return result;
	}

	public String addr(String column)
	{
		// The table is looked up by name on every call.
		Table addrTable = TableManager.getInstance().getTable("U_RECIPIENT");
		return queryColumn(addrTable, objectId, column);
	}
}
