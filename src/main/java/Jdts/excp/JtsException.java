package Jdts.excp;

/**
 * A failure that the server reports to its client, with its error code and message.
 */
public class JtsException extends Exception {
	/**
	 * Holds the same text as getMessage().
	 */
	public String errorMsg;
	private final int errorCode;

	public JtsException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
