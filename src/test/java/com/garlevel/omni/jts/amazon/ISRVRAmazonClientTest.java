/*
 * Checks ISRVRAmazonClient against a schema rebuilt for each test. It covers how registerSite and
 * changeSiteProperty normalise the UserName and Password in their XML, and what
 * getSMSClientDetails returns with and without fetchAllDetails.
 */
package com.garlevel.omni.jts.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.omni.jts.excp.JTSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ISRVRAmazonClientTest
{
	private final ISRVRAmazonClient client = new ISRVRAmazonClient();
	private Connection connection;

	@BeforeEach
	void openDatabase() throws Exception
	{
		// TestDatabase.open drops and recreates the schema, so a site registered in one test is
		// gone in the next.
		connection = TestDatabase.open();
	}

	@AfterEach
	void closeDatabase() throws Exception
	{
		connection.close();
	}

	private String details(int siteId, boolean fetchAllDetails) throws Exception
	{
		return client.getSMSClientDetails("cab", "", (short) siteId, connection, fetchAllDetails);
	}

	@Test
	void registeredSiteIsReadAndChangedFieldByField() throws Exception
	{
		client.registerSite("cab", "<UserName> akiaOne </UserName><Password> first secret </Password>", (short) 1, connection);
		// Registration trims both values and upper-cases the key; without fetchAllDetails, only
		// UserName comes back.
		assertEquals("<UserName>AKIAONE</UserName>", details(1, false));
		assertEquals("<UserName>AKIAONE</UserName><Password>first secret</Password>", details(1, true));

		// An empty UserName keeps the stored key, while Password replaces the secret.
		client.changeSiteProperty("cab", "<UserName></UserName><Password>second</Password>", (short) 1, connection);
		assertEquals("<UserName>AKIAONE</UserName><Password>second</Password>", details(1, true));

		// A new key here is kept as given, not upper-cased, and a Password of one space keeps the
		// old secret.
		client.changeSiteProperty("cab", "<UserName>akiaTwo</UserName><Password> </Password>", (short) 1, connection);
		assertEquals("<UserName>akiaTwo</UserName><Password>second</Password>", details(1, true));
	}

	@Test
	void accessKeyOfAnotherSiteInOtherCaseIsRefusedAndWritesNoRow() throws Exception
	{
		client.registerSite("cab", "<UserName>AKIADUP</UserName><Password>s</Password>", (short) 1, connection);
		JTSException refused = assertThrows(JTSException.class,
				() -> client.registerSite("cab", "<UserName>akiadup</UserName><Password>t</Password>", (short) 2, connection));
		// The lower-case key of site 2 clashes with site 1's AKIADUP, giving error 60062.
		assertEquals(60062, refused.getErrorCode());
		// Site 2 has no row, so its details come back empty.
		assertEquals("", details(2, false));
	}

	@Test
	void blankPasswordIsStoredAsNull() throws Exception
	{
		client.registerSite("cab", "<UserName>AKIANOSECRET</UserName><Password></Password>", (short) 3, connection);
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT SecretKey FROM ISAmazonS3 WHERE AS3SiteId = 3"))
		{
			assertTrue(rs.next());
			// An empty Password leaves SecretKey NULL rather than holding an encoded empty value.
			assertNull(rs.getBytes(1));
		}
	}
}
