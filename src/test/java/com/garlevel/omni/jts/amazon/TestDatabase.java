package com.garlevel.omni.jts.amazon;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Opens a connection to the PostgreSQL database named by jdbc.url (the local database test by
 * default) whose search path is a schema of the tests' own, made anew from the shipped schema.
 */
public class TestDatabase
{
	public static Connection open() throws Exception
	{
		Connection connection = DriverManager.getConnection(System.getProperty("jdbc.url", "jdbc:postgresql://localhost:5432/test"));
		try (Statement statement = connection.createStatement(); InputStream schema = TestDatabase.class.getResourceAsStream("/ISAmazonS3.sql"))
		{
			// CASCADE drops every table from earlier runs. search_path puts the script's
			// unqualified names into amazon_tests.
			statement.execute("DROP SCHEMA IF EXISTS amazon_tests CASCADE; CREATE SCHEMA amazon_tests; SET search_path TO amazon_tests");
			// The whole script runs in one execute, which the PostgreSQL driver allows for several
			// statements.
			statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
		}
		return connection;
	}
}
