package ISPack.ISUtil;

/**
 * A failure of the image server or of one of its storage clients, with its error code.
 */
public class JPISException extends Exception {
	/**
	 * Example prints this code and exits with status 1.
	 */
	private final int errorCode;

	public JPISException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
