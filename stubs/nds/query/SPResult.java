package nds.query;

/**
 * Stand-in for the Portal's stored procedure result: code 0 is success.
 */
public class SPResult {
	private final int code;
	private final String message;

	public SPResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isSuccessful() {
		return code == 0;
	}

	public String getMessage() {
		return message;
	}
}
