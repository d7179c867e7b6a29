package com.garlevel.omni.jts.isrvr;

import java.sql.Connection;

/**
 * A storage client, as the database server holds it: keeps each site's details for one kind of
 * storage.
 */
public abstract class ISRVRClient
{
	public abstract int getSMSType();

	/**
	 * inputXML holds <UserName> and <Password> tags, as Example and the tests build it.
	 */
	public abstract void registerSite(String cabinetName, String inputXML, short siteId, Connection connection) throws Exception;

	/**
	 * With fetchAllDetails true, the returned XML also holds <Password>.
	 */
	public abstract String getSMSClientDetails(String cabinetName, String inputXML, short siteId, Connection connection, boolean fetchAllDetails) throws Exception;

	public abstract void changeSiteProperty(String cabinetName, String inputXML, short siteId, Connection connection) throws Exception;
}
