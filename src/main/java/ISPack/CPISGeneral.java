package ISPack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the image server's error log.
 */
public class CPISGeneral {
	private static final Log ErrorLog = LogFactory.getLog(CPISGeneral.class);

	/**
	 * Writes one entry: both codes, the place, the message and the throwable, if any. The flag
	 * and the detail object belong to the host's own log and are not used here.
	 */
	public static void ErrorLog_MT(int errorType, int errorCode, String place, String message,
			boolean flag, Object detail, Throwable throwable) {
		// The entry reads type : code : place : message, e.g. "2 : 17 : add : no bucket"; a null
		// throwable adds no trace.
		ErrorLog.error(errorType + " : " + errorCode + " : " + place + " : " + message, throwable);
	}
}
