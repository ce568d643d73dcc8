package nds.util;

/**
 * Stand-in for the Portal's checked error.
 */
public class NDSException extends Exception {
	private static final long serialVersionUID = 1L;

	public NDSException() {
	}

	public NDSException(String msg) {
		super(msg);
	}

	public NDSException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
