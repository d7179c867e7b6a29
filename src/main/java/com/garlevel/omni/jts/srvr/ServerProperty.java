package com.garlevel.omni.jts.srvr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The database server's settings, read once from server.properties.
 */
public class ServerProperty
{
	/**
	 * Loaded with the class. A missing server.properties makes load throw, and after that the
	 * class cannot be used.
	 */
	private static final ServerProperty reference = new ServerProperty();
	private final Properties properties = new Properties();

	private ServerProperty()
	{
		try (InputStream in = ServerProperty.class.getResourceAsStream("/server.properties"))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static ServerProperty getReference()
	{
		return reference;
	}

	/**
	 * The database type of a cabinet: DatabaseType.<cabinet name> where it is set, else
	 * DatabaseType.
	 */
	public String getDatabaseType(String cabinetName)
	{
		// E.g. cabinet "cab" reads DatabaseType.cab, then DatabaseType; null when neither is set.
		return properties.getProperty("DatabaseType." + cabinetName, properties.getProperty("DatabaseType"));
	}

	/**
	 * The character set of the stored secrets.
	 */
	public String getCharacterSet()
	{
		// Null when CharacterSet is not set.
		return properties.getProperty("CharacterSet");
	}
}
