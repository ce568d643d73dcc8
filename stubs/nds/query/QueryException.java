package nds.query;

import nds.util.NDSException;

/**
 * Stand-in for the Portal's query error.
 */
public class QueryException extends NDSException {
	private static final long serialVersionUID = 1L;

	public QueryException(String msg) {
		super(msg);
	}

	public QueryException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
