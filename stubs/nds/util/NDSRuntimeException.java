package nds.util;

/**
 * Stand-in for the Portal's unchecked error.
 */
public class NDSRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NDSRuntimeException(String msg) {
		super(msg);
	}

	public NDSRuntimeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
