/*
 * Declares the operations the image server calls on one kind of storage. Each call takes the
 * cabinet and the site, and a JtsImgSrvr through which the site's details are fetched. Failures
 * reach the caller as a JPISException.
 */
package ISPack;

import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBShort;

import java.io.OutputStream;
import java.util.Vector;

/**
 * A storage client, as the image server holds it: stores, lists, reads and deletes documents on
 * one kind of storage.
 */
public abstract class CPISClient {
	public abstract short getSMSType();

	/**
	 * Stores the file at sourceFileName under SMSLabel with the name strDestDocImageFileName, and
	 * stores docHeaderData beside it as strDestDocHeaderFileName.
	 */
	public abstract void addDocument(String sourceFileName, short HomeSite, byte[] docHeaderData,
			String strDestDocImageFileName, String strDestDocHeaderFileName,
			String SMSLabel, String cabinetName, JtsImgSrvr JtsIsrvr,
			short VolumeId, int VolBlockId, int lDocSize, int DocIndex) throws JPISException;

	/**
	 * Works like the file variant, but takes the document's bytes already held in memory.
	 */
	public abstract void addDocument(byte[] sourceFileByteData, short HomeSite,
			byte[] docHeaderData, String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName, JtsImgSrvr JtsIsrvr, short VolumeId,
			int VolBlockId, int lDocSize, int DocIndex) throws JPISException;

	/**
	 * Fills VolList with one SMSVolumeInfo for each volume the site's storage holds.
	 */
	public abstract void getSMSLabel(short SiteId, String CabinetName,
			JtsImgSrvr JtsIsrvr, JPDBShort NoOfVol, Vector VolList) throws JPISException;

	/**
	 * Writes ReadSize bytes of the named document to destinationStream.
	 */
	public abstract void getDocument(String sourceFileName, OutputStream destinationStream,
			short siteId, String SMSLabel, String cabinetName,
			JtsImgSrvr JtsIsrvr, int docIndex, int volumeId, int volBlockId, int ReadSize) throws JPISException;

	public abstract void deleteDocument(String sourceFileName, String SMSLabel, String cabinetName, short siteId,
			JtsImgSrvr JtsIsrvr, short VolumeId, int VolBlockId) throws JPISException;

	/**
	 * Removes the documents under SMSLabel whose names begin with strFileNamePrefix.
	 */
	public abstract void deleteVolBlock(String SMSLabel, String cabinetName, String strFileNamePrefix, short siteId,
			JtsImgSrvr JtsIsrvr, short VolumeId, int VolBlockId) throws JPISException;
}
