package example;

import ISPack.CPISClient;
import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;
import NSMS.SMSVolumeInfo;
import amazon.AmazonClient;
import com.garlevel.omni.jts.amazon.ISRVRAmazonClient;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

/**
 * The project's start. It does the part of the two servers that load the plug-ins: opens the
 * JDBC connection (setting jdbc.url), creates the two clients and the join between them, and
 * runs one command:
 * <pre>
 * register CABINET SITE ACCESSKEY SECRET
 * details  CABINET SITE [Y]
 * change   CABINET SITE ACCESSKEY SECRET          (a blank "" keeps its value)
 * labels   CABINET SITE
 * add      CABINET SITE LABEL NAME FILE HEADERNAME HEADER
 * addbytes CABINET SITE LABEL NAME FILE HEADERNAME HEADER
 * get      CABINET SITE LABEL NAME SIZE           (to standard output)
 * delete   CABINET SITE LABEL NAME
 * deleteblock CABINET SITE LABEL PREFIX
 * </pre>
 * LABEL is bucket or bucket:folder.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String url = System.getProperty("jdbc.url", "jdbc:postgresql://localhost:5432/test");
		// One connection serves both the site registry and, through imageServer, the storage's
		// credential lookup.
		try (Connection connection = DriverManager.getConnection(url)) {
			ISRVRClient database = new ISRVRAmazonClient();
			JtsImgSrvr imageServer = new JtsImgSrvr(connection, database);
			CPISClient storage = new AmazonClient();
			// These are read before the switch, so every command, even an unknown one, needs a
			// cabinet and a numeric site.
			String cabinet = args[1];
			short site = Short.parseShort(args[2]);
			switch (args[0]) {
			case "register":
				database.registerSite(cabinet, credentials(args[3], args[4]), site, connection);
				System.out.println(database.getSMSClientDetails(cabinet, "", site, connection, false));
				break;
			case "details":
				// Only an exact "Y" prints the secret.
				System.out.println(database.getSMSClientDetails(cabinet, "", site, connection, args.length > 3 && args[3].equals("Y")));
				break;
			case "change":
				database.changeSiteProperty(cabinet, credentials(args[3], args[4]), site, connection);
				System.out.println(database.getSMSClientDetails(cabinet, "", site, connection, false));
				break;
			case "labels":
				Vector<SMSVolumeInfo> volumes = new Vector<>();
				storage.getSMSLabel(site, cabinet, imageServer, new JPDBShort(), volumes);
				for (SMSVolumeInfo volume : volumes) System.out.println(volume.label);
				break;
			case "add":
			case "addbytes":
				int size = (int) Files.size(Path.of(args[5]));
				byte[] header = args[7].getBytes(StandardCharsets.UTF_8);
				if (args[0].equals("add"))
					storage.addDocument(args[5], site, header, args[4], args[6], args[3], cabinet, imageServer, (short) 0, 0, size, 0);
				else
					storage.addDocument(Files.readAllBytes(Path.of(args[5])), site, header, args[4], args[6], args[3], cabinet, imageServer, (short) 0, 0, size, 0);
				System.out.println("stored " + args[4] + " (" + size + " bytes) and " + args[6] + " (" + header.length + " bytes)");
				break;
			case "get":
				// The body goes straight to standard output; SIZE must not exceed the stored
				// length, or the read fails.
				storage.getDocument(args[4], System.out, site, args[3], cabinet, imageServer, 0, 0, 0, Integer.parseInt(args[5]));
				break;
			case "delete":
				storage.deleteDocument(args[4], args[3], cabinet, site, imageServer, (short) 0, 0);
				System.out.println("deleted " + args[4]);
				break;
			case "deleteblock":
				storage.deleteVolBlock(args[3], cabinet, args[4], site, imageServer, (short) 0, 0);
				// Every name starting with PREFIX under LABEL is removed, hence the "*".
				System.out.println("deleted " + args[4] + "*");
				break;
			default:
				// This exception is not caught, so main ends with a stack trace.
				throw new IllegalArgumentException("unknown command " + args[0]);
			}
		} catch (JTSException e) {
			// Catch blocks of try-with-resources run after the connection closes, so System.exit
			// leaves nothing open.
			fail(e.getErrorCode(), e.getMessage());
		} catch (JPISException e) {
			fail(e.getErrorCode(), e.getMessage());
		}
	}

	private static String credentials(String accessKey, String secret) {
		// Values are not escaped, so neither may contain its own closing tag; the parser stops at
		// the first one.
		return "<UserName>" + accessKey + "</UserName><Password>" + secret + "</Password>";
	}

	private static void fail(int code, String message) {
		System.err.println("error " + code + ": " + message);
		System.exit(1);
	}
}
