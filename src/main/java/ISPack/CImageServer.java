package ISPack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The image server's settings that its storage clients read: the debug log, off unless the
 * logging settings turn it on, and the proxy to reach the storage through. An empty host or
 * user name, or a port of -1, means no proxy.
 */
public class CImageServer {
	/**
	 * Public and static, so every storage client in the process shares this one log and one proxy
	 * setting.
	 */
	public static Log DebugLog = LogFactory.getLog(CImageServer.class);
	public static String ProxyHost = "";
	public static int ProxyPort = -1;
	public static String ProxyUserName = "";
	public static String proxySecretWord = "";
}
