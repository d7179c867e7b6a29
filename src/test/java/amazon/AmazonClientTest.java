/*
 * Runs AmazonClient end to end. A PostgreSQL schema made fresh for the class holds one registered
 * site, and S3Proxy holds the buckets docs and archive. The s3.endpoint property is set before the
 * tests and cleared after, and S3Redirect sends the SDK's requests to that endpoint. The database,
 * the proxy and the stored objects live for the whole class, and most tests write under a folder
 * of their own. The labels test is ordered first because it must be the process's first S3 client.
 */
package amazon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;
import NSMS.SMSVolumeInfo;
import com.garlevel.omni.jts.amazon.ISRVRAmazonClient;
import com.garlevel.omni.jts.amazon.TestDatabase;
import com.garlevel.omni.jts.isrvr.ISRVRClient;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.S3Stand;

/**
 * The storage jobs as the example joins them: a site registered in PostgreSQL, its credentials
 * fetched through JtsImgSrvr, against the S3 stand-in that knows the same access key and secret.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AmazonClientTest {
	/**
	 * The cabinet and site registered in start; the tests pass them to every call so the client
	 * finds that site's credentials.
	 */
	private static final String CABINET = "cab";
	private static final short SITE = 1;
	private static Connection connection;
	private static ISRVRClient database;
	private static JtsImgSrvr imageServer;
	private static S3Proxy proxy;
	/**
	 * A new AmazonClient for each test method, under JUnit's default per-method lifecycle.
	 */
	private final AmazonClient client = new AmazonClient();

	@BeforeAll
	static void start() throws Exception {
		connection = TestDatabase.open();
		database = new ISRVRAmazonClient();
		// The access key is given in lower case while the proxy expects it upper-cased;
		// registerSite trims and upper-cases it, as ISRVRAmazonClientTest checks.
		database.registerSite(CABINET, "<UserName>akiastand</UserName><Password>stand secret</Password>", SITE, connection);
		imageServer = new JtsImgSrvr(connection, database);
		proxy = S3Stand.start("AKIASTAND", "stand secret", "docs", "archive");
		// The proxy was started on port 0, so its real port, and with it the endpoint, is known
		// only after start.
		System.setProperty("s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("s3.endpoint");
		proxy.stop();
		connection.close();
	}

	private void add(String label, String name, byte[] body) throws JPISException {
		// The header holds the name plus " header" and is stored as the name plus ".h", so reading
		// that second name returns the header; all ids are 0.
		client.addDocument(body, SITE, (name + " header").getBytes(StandardCharsets.UTF_8), name, name + ".h", label, CABINET, imageServer, (short) 0, 0, body.length, 0);
	}

	private byte[] read(String label, String name, int size) throws JPISException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The three zeros are the document index, volume and volume block, and size is the number
		// of bytes requested.
		client.getDocument(name, out, SITE, label, CABINET, imageServer, 0, 0, 0, size);
		return out.toByteArray();
	}

	@Test
	@Order(1)
	void labelsAreTheBucketsAtTheFirstAttemptOfTheProcess() throws Exception {
		// the first S3 client of the process, with no second attempt to hide a refusal
		client.NO_OF_RETRYS = 1;
		Vector<SMSVolumeInfo> volumes = new Vector<>();
		client.getSMSLabel(SITE, CABINET, imageServer, new JPDBShort(), volumes);
		// The comparison is ordered: archive comes before docs, the reverse of the order start
		// created them in.
		assertEquals(List.of("archive", "docs"), volumes.stream().map(volume -> volume.label).toList());
	}

	@ParameterizedTest
	@ValueSource(strings = { "docs:stored", "docs" })
	void documentsStoredFromFileAndFromBytesAreReadBackWhole(String label, @TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("body.txt"), "body from a file");
		// 16 is the byte length of "body from a file" written just above.
		client.addDocument(file.toString(), SITE, "file header".getBytes(StandardCharsets.UTF_8), "fromFile", "fromFile.h", label, CABINET, imageServer, (short) 0, 0, 16, 0);
		// larger than one read chunk of getDocument
		byte[] body = new byte[700000];
		// A fixed seed gives the same 700000 bytes on every run.
		new Random(7).nextBytes(body);
		add(label, "fromBytes", body);

		assertEquals("body from a file", new String(read(label, "fromFile", 16), StandardCharsets.UTF_8));
		// "file header" is 11 bytes, and "fromBytes header" below is 16.
		assertEquals("file header", new String(read(label, "fromFile.h", 11), StandardCharsets.UTF_8));
		assertArrayEquals(body, read(label, "fromBytes", body.length));
		assertEquals("fromBytes header", new String(read(label, "fromBytes.h", 16), StandardCharsets.UTF_8));
	}

	@Test
	void moreReadsThanTheClientHasConnectionsAllComeBack() throws Exception {
		add("docs:many", "many", "many".getBytes(StandardCharsets.UTF_8));
		// the S3 client holds at most 50 connections; no second attempt with a new client
		client.NO_OF_RETRYS = 1;
		// Sixty reads against at most fifty connections pass only if each read gives its
		// connection back before the next one starts.
		for (int i = 0; i < 60; i++)
			assertEquals("many", new String(read("docs:many", "many", 4), StandardCharsets.UTF_8));
	}

	@Test
	void aReadRetriedAfterAFailedWriteHoldsTheDocumentOnce() throws Exception {
		byte[] body = new byte[700000];
		new Random(5).nextBytes(body);
		add("docs:retried", "retried", body);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// takes the first chunk, refuses the second once
		OutputStream failingOnce = new FilterOutputStream(written) {
			private boolean failed;

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				// A non-empty buffer means the first chunk already went through, so the refusal
				// falls on the second write, and failed limits it to one refusal.
				if (written.size() > 0 && !failed) {
					failed = true;
					throw new IOException("disk full");
				}
				written.write(bytes, offset, length);
			}
		};
		client.getDocument("retried", failingOnce, SITE, "docs:retried", CABINET, imageServer, 0, 0, 0, body.length);
		// Equality with body shows that the retry neither wrote the first chunk twice nor dropped
		// the refused one.
		assertArrayEquals(body, written.toByteArray());
	}

	@Test
	void readingMoreThanIsStoredFails() throws Exception {
		add("docs:short", "short", "12345".getBytes(StandardCharsets.UTF_8));
		// Asking for 6 bytes of a 5-byte document must fail rather than return the 5 that exist.
		assertThrows(JPISException.class, () -> read("docs:short", "short", 6));
	}

	@Test
	void deletedDocumentIsGoneAndItsNeighbourStays() throws Exception {
		add("docs:deleted", "gone", "gone".getBytes(StandardCharsets.UTF_8));
		add("docs:deleted", "kept", "kept".getBytes(StandardCharsets.UTF_8));
		client.deleteDocument("gone", "docs:deleted", CABINET, SITE, imageServer, (short) 0, 0);
		// The neighbour in the same folder checks that the delete removed exactly one name.
		assertThrows(JPISException.class, () -> read("docs:deleted", "gone", 4));
		assertEquals("kept", new String(read("docs:deleted", "kept", 4), StandardCharsets.UTF_8));
	}

	@ParameterizedTest
	@ValueSource(strings = { "docs:block", "archive" })
	void volumeBlockDeletesItsPrefixInItsFolderOnly(String label) throws Exception {
		// For "archive" the split yields "archive", so otherFolder becomes archive:other; for
		// docs:block it becomes docs:other.
		String otherFolder = label.split(":")[0] + ":other";
		byte[] body = "body".getBytes(StandardCharsets.UTF_8);
		for (String name : List.of("V1_a", "V1_b", "V2_a"))
			add(label, name, body);
		add(otherFolder, "V1_a", body);

		// The prefix V1_ matches V1_a and V1_b but not V2_a, and V1_a in otherFolder lies outside
		// the label's folder.
		client.deleteVolBlock(label, CABINET, "V1_", SITE, imageServer, (short) 0, 0);

		assertThrows(JPISException.class, () -> read(label, "V1_a", 4));
		assertThrows(JPISException.class, () -> read(label, "V1_b", 4));
		assertArrayEquals(body, read(label, "V2_a", 4));
		assertArrayEquals(body, read(otherFolder, "V1_a", 4));
	}

	@Test
	void siteWhoseSecretDiffersIsRefusedAfterTheRetries() throws Exception {
		// A blank UserName keeps the stored access key, so only the secret changes.
		database.changeSiteProperty(CABINET, "<UserName></UserName><Password>other secret</Password>", SITE, connection);
		try {
			// another cabinet, so that no cached client of the right secret is used
			assertThrows(JPISException.class, () -> client.getSMSLabel(SITE, "other cabinet", imageServer, new JPDBShort(), new Vector<>()));
		} finally {
			// The secret is restored so the tests that run later in the class still pass the
			// proxy's check.
			database.changeSiteProperty(CABINET, "<UserName></UserName><Password>stand secret</Password>", SITE, connection);
		}
	}
}
