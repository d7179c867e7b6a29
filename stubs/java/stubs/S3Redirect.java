package stubs;

import com.amazonaws.Request;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;

/**
 * Stand-in for the Amazon S3 address: a global request handler of the S3 SDK (listed in
 * com/amazonaws/global/handlers/request.handler2s) that sends each request for s3.amazonaws.com
 * or BUCKET.s3.amazonaws.com, path-style, to the endpoint named by the system property
 * s3.endpoint, such as the S3Proxy that S3Stand starts. With the property unset it changes
 * nothing.
 */
public class S3Redirect extends RequestHandler2 {
	private static final String S3_HOST = "s3.amazonaws.com";

	@Override
	public void beforeRequest(Request<?> request) {
		String endpoint = System.getProperty("s3.endpoint");
		String host = request.getEndpoint().getHost();
		if (endpoint == null || !(host.equals(S3_HOST) || host.endsWith("." + S3_HOST)))
			return;
		if (!host.equals(S3_HOST)) {
			String bucket = host.substring(0, host.length() - S3_HOST.length() - 1);
			// Host-style, a key that starts with "/" gets one more "/" in front. The SDK signs a
			// "//" as it is but sends it as "/%2F", and S3Proxy checks the signature against the
			// path as sent, so it is written as sent here.
			String key = request.getResourcePath() == null ? "" : request.getResourcePath();
			if (key.startsWith("/"))
				key = key.substring(1);
			request.setResourcePath((bucket + "/" + key).replace("//", "/%2F"));
		}
		request.setEndpoint(URI.create(endpoint));
	}
}
