package stubs;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.util.Arrays;

/**
 * Stand-in for Amazon S3, which cannot be had here: S3Proxy on 127.0.0.1, keeping objects in
 * memory, that accepts one identity and secret and holds the buckets named. Run as a program,
 * it takes IDENTITY SECRET BUCKET... and prints the s3.endpoint setting that reaches it.
 */
public class S3Stand {
	public static S3Proxy start(String identity, String secret, String... buckets) throws Exception {
		BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		for (String bucket : buckets)
			store.createContainerInLocation(null, bucket);
		S3Proxy proxy = S3Proxy.builder()
				.blobStore(store)
				.endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, secret)
				.ignoreUnknownHeaders(true)
				.build();
		proxy.start();
		return proxy;
	}

	public static void main(String[] args) throws Exception {
		S3Proxy proxy = start(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("-Ds3.endpoint=http://127.0.0.1:" + proxy.getPort());
	}
}
