package Jdts.Client;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;

import java.sql.Connection;

/**
 * The image server's way to the database server: it answers from the storage client of the
 * database server on the connection that its creator hands it.
 */
public class JtsImgSrvr {
	private final Connection connection;
	private final ISRVRClient smsClient;

	public JtsImgSrvr(Connection connection, ISRVRClient smsClient) {
		this.connection = connection;
		this.smsClient = smsClient;
	}

	/**
	 * Sets outputXML to the site's details, with the secret when fetchAllDetails is 'Y', and
	 * status to 0. A failure reaches the caller as a JtsException.
	 */
	public void NGOISGetSMSClientDetails(String cabinetName, short siteId, char fetchAllDetails,
			JPDBInteger status, JPDBString outputXML) throws JtsException {
		try {
			// An empty inputXML is passed. Only an exact 'Y' adds the secret; 'y' or anything else
			// leaves it out.
			outputXML.value = smsClient.getSMSClientDetails(cabinetName, "", siteId, connection, fetchAllDetails == 'Y');
			status.value = 0;
		} catch (JTSException e) {
			// The database server's code and message pass through unchanged. Any other exception
			// becomes code -1 with its toString. status is set only on success.
			throw new JtsException(e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			throw new JtsException(-1, e.toString());
		}
	}
}
