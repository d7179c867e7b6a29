package com.garlevel.omni.jts.amazon;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.ServerProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Locale;

public class ISRVRAmazonClient extends ISRVRClient
{
	
	/**
	 * This returns the fixed type code for the Amazon S3 client.
	 */
	public int getSMSType()
	{
		return 2;
	}
	/**
	 * This method makes entry into SMS Client(Amazon s3) specific tables that are used to store the site specific information
	 * for the given SMS Client(Amazon s3)
	 * 
	 * @param cabinetName
	 *            Name of the Cabinet
	 * @param inputXML
	 *            XML containing the Client specific details
	 * @param siteId
	 *            unique siteId of the site to which the client(Amazon s3) exists
	 * @param connection
	 *            Connection Object
	 * @exception Exception
	 */
	public void registerSite(String cabinetName,String inputXML, short siteId,Connection connection) throws Exception
	{
		String			strColumnValue		= null;
		XMLParser		parser				= new XMLParser(inputXML);
		PreparedStatement	pstmt				= null;
		ResultSet			rs					= null;
		int				status				= 0;
		try
		{
			// Reject an access key that is already registered
			String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);
			// On mssql the column is compared as stored. Other databases compare UPPER(AccessKey)
			// against the upper-cased input.
			if (strDBName.equals("mssql"))
			{
				pstmt = connection.prepareStatement("Select 1 From ISAmazonS3 WHERE AccessKey = ?");
			}
			else
			{
				pstmt = connection.prepareStatement("Select 1 From ISAmazonS3 WHERE UPPER(AccessKey) = ?");
			}
			// The key is trimmed and upper-cased with an English locale so the result does not
			// depend on the server's default locale. This same value is both checked for
			// duplicates and stored.
			String accessKey = parser.getValueOf("UserName").trim().toUpperCase(Locale.ENGLISH);
			pstmt.setString(1, accessKey);
			rs = pstmt.executeQuery();
			if (rs != null)
			{
				if (rs.next())
				{
					status = 60062;
				}
				rs.close();
				rs = null;
			}
			pstmt.close();
			pstmt = null;
			// A duplicate access key raises 60062 before any insert, so no row is written for this
			// site.
			if (status != 0) throw new JTSException(status, JTSDBError.getMessage(status));
			// Insert into ISAmazonS3 table
			pstmt = connection.prepareStatement("INSERT INTO ISAmazonS3(AS3SiteId, AccessKey,SecretKey) VALUES (?,?,?)");
			// AS3SiteId
			pstmt.setInt(1, siteId);
			// The stored access key is the upper-cased form, which keeps later duplicate checks
			// consistent with what was inserted.
			strColumnValue = accessKey;
			// AccessKey
			if (strColumnValue.equals("")) pstmt.setNull(2, Types.VARCHAR);
			else pstmt.setString(2, strColumnValue);
			// SecretKey
			strColumnValue = parser.getValueOf("Password");
			// An empty password is stored as NULL rather than as encoded empty bytes.
			if (strColumnValue.equals("")) pstmt.setNull(3, Types.VARBINARY);
			else
			{
				// The secret is trimmed, then encoded using the server character set.
				// getSMSClientDetails decodes with the same character set, so the two must stay in
				// step.
				byte[] encodedSecret = JTSSecurity.encode(strColumnValue.trim().getBytes(ServerProperty.getReference().getCharacterSet()));
				pstmt.setBytes(3, encodedSecret);
			}
			pstmt.execute();
		}
		finally
		{
			if (pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
		}
	}
	/**
	 * This method Retrieves SMS CLient(Amazon s3) Specific Details for given Site and returns them in XML format
	 * 
	 * @param cabinetName
	 *            Name of the Cabinet
	 * @param inputXML
	 *            XML containing the Client specific details
	 * @param siteId
	 *            unique siteId of the site to which the client(Amazon s3) exists
	 * @param connection
	 *            Connection Object
	 * @param fetchAllDetails
	 *            Also return the decoded secret key
	 * @exception Exception
	 */
	public String getSMSClientDetails( String cabinetName, String inputXML,short siteId, Connection connection, boolean fetchAllDetails ) throws Exception
	{
		StringBuilder strOutputXML = new StringBuilder();
		PreparedStatement	pstmt			= null;
		ResultSet			rs				= null;
		String  strAccessKey = null;  
		
		try
		{
			// AccessKey, SecretKey
			String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);

			// Postgres needs the explicit NUMERIC cast on the bound site id parameter.
			if (strDBName.equals("postgres"))
			{
				// Connected to Postgres database
				pstmt = connection.prepareStatement("SELECT AccessKey, SecretKey FROM ISAmazonS3 WHERE AS3SiteId =  ?::NUMERIC");
			}
			else
			{
				pstmt = connection.prepareStatement("SELECT AccessKey, SecretKey FROM ISAmazonS3 WHERE AS3SiteId =  ?");
			}
			pstmt.setShort(1, siteId);
			rs = pstmt.executeQuery();
			if (rs != null)
			{
				if (rs.next())
				{
					strAccessKey = rs.getString(1);
					// A null or blank access key leaves out the UserName element entirely.
					if (strAccessKey!= null && !strAccessKey.trim().isEmpty() )
					{
						strOutputXML.append("<UserName>").append(strAccessKey).append("</UserName>");
					}
					// The decoded secret is returned in clear text only when fetchAllDetails is
					// set.
					if ( fetchAllDetails ) {
						
							byte[] encodedSecretKey = rs.getBytes(2);
							String strSecretKey = new String(JTSSecurity.decode(encodedSecretKey),ServerProperty.getReference().getCharacterSet());
							strOutputXML.append("<Password>").append(strSecretKey).append("</Password>");
					}
				}
				rs.close();
				rs = null;
			}
			pstmt.close();
			pstmt = null;
		}
		finally
		{
			if (pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
		}
		// If no row exists for the site, this returns an empty string.
		return strOutputXML.toString();
	}
	/**
	 * This method updates SMS CLient(Amazon s3) Specific Details for given Site with provided Details
	 * 
	 * @param cabinetName
	 *            Name of the Cabinet
	 * @param inputXML
	 *            XML containing the Client specific details
	 * @param siteId
	 *            unique siteId of the site to which the client(Amazon s3) exists
	 * @param connection
	 *            Connection Object
	 * @exception Exception
	 */
	public void changeSiteProperty(String cabinetName,String inputXML, short siteId, Connection connection) throws Exception
	{
		PreparedStatement	pstmt				= null;
		XMLParser		parser				= new XMLParser(inputXML);
		try
		{
			StringBuilder queryString = new StringBuilder();
			// Unlike registerSite, the access key is only trimmed here, not upper-cased, and no
			// duplicate check is made.
			String strAccessKey = parser.getValueOf("UserName").trim();
			String strSecretKey = parser.getValueOf("Password").trim();
			// Each field left blank is omitted from the SET clause, so its column keeps its
			// current value.
			if (!("".equals(strAccessKey)))
			{
				queryString.append(" AccessKey = ?");
			}
			if (!("".equals(strSecretKey)))
			{
				if (queryString.length() > 0) queryString.append(" ,");
				queryString.append(" SecretKey = ?");
			}
			// When both fields are blank, no statement is built or run.
			if (queryString.length() > 0)
			{
				String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);
				if (strDBName.equals("postgres"))
				{
					// Connected to Postgres database
					pstmt = connection.prepareStatement("UPDATE ISAmazonS3 SET " + queryString.toString()
							+ " WHERE AS3SiteId = ?::numeric");
				}
				else
				{
								
					pstmt = connection.prepareStatement("UPDATE ISAmazonS3 SET " + queryString.toString() + " WHERE AS3SiteId = ?");
				}

				// Parameters must be bound in the same order the SET clause was built: AccessKey
				// first, then SecretKey, then the site id.
				int paramCounter = 1;
				if (!("".equals(strAccessKey)))
				{
					pstmt.setString(paramCounter++, strAccessKey);
				}
				if (!("".equals(strSecretKey)))
				{
					byte[] encodedSecret = JTSSecurity.encode(strSecretKey.trim().getBytes(ServerProperty.getReference().getCharacterSet()));
					pstmt.setBytes(paramCounter++, encodedSecret);
					
				}
				
				// The site id is always the last placeholder, after however many SET values were
				// bound.
				pstmt.setInt(paramCounter, siteId);
				pstmt.execute();
			}

		}
		finally
		{
			if (pstmt != null)
			{
				pstmt.close();
				pstmt = null;
			}
			
		}
	}

}//end of the class
