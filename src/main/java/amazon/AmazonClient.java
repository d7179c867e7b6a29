/*
 * Stores, reads, lists and deletes documents in Amazon S3 buckets for the image server, using one
 * cached AmazonS3 client per cabinet and site. Each public method that has an Intern counterpart
 * wraps it in a loop of NO_OF_RETRYS attempts and evicts the cached client between attempts
 * through JPISRemoveAS3Object. The next attempt's JPISGetAS3Object call then rebuilds the client
 * through JPISPutAS3Object. The SMS label given to each call is split at its first colon into a
 * bucket name and a folder, and object keys are built as folder, slash, file name. AWS exceptions
 * are logged and rethrown as JPISException, the only type the retry loops catch.
 */
package amazon;

import ISPack.CImageServer;
import ISPack.CPISClient;
import ISPack.CPISGeneral;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import com.garlevel.omni.jts.cmgr.XMLParser;
import Jdts.excp.JtsException;

import NSMS.SMSVolumeInfo;
import NSMS.SMSfOpenMode;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances hold only the retry count and a type code. The S3 clients live in the static AS3Map,
 * so two instances working on the same cabinet and site share one client and one cache entry.
 */
public class AmazonClient extends CPISClient implements JPISErrors, JPISConstants,SMSfOpenMode{

    /**
     * Error code attached to the S3 failures that this class logs and rethrows as JPISException,
     * and used when the client cannot be built.
     */
    public static final int JPIS_ERR_AS3_ERROR				    = -6026;
	/**
	 * Cache of S3 clients keyed by cabinetName + "_" + site id; cabinet "CAB" and site 3 give the
	 * key "CAB_3". It is static and concurrent, so the unsynchronized read in JPISGetAS3Object can
	 * run beside the synchronized put and remove methods.
	 */
	public static Map<String,AmazonS3> AS3Map = new ConcurrentHashMap<String, AmazonS3> ();
	/**
	 * Value returned by getSMSType; nothing in this class changes it after initialization.
	 */
	short smsType=2;
	/**
	 * Total number of attempts each retrying wrapper makes, not the number of retries after the
	 * first. With 2, a wrapper calls its Intern method at most twice and then throws the second
	 * failure.
	 */
	int NO_OF_RETRYS=2;
	public short getSMSType() {
        return smsType;
    }
	
	/**
	 * Uploads the header bytes and, when sourceFileName is not null, the file at that path,
	 * retrying through addDocumentIntern. The loop ends only by break on success or by rethrowing
	 * the last attempt's JPISException, so the caller never sees an earlier attempt's failure.
	 */
	public void addDocument(String sourceFileName, short HomeSite, byte[] docHeaderData,
			String strDestDocImageFileName, String strDestDocHeaderFileName,
			String SMSLabel, String cabinetName, JtsImgSrvr JtsIsrvr,
			short VolumeId, int VolBlockId, int lDocSize, int DocIndex) throws JPISException

	{
		// Each debug line is guarded by isDebugEnabled, so its long string concatenation is built
		// only when debug output is on.
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/addDocument(FileName) = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+
					" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
					" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		// count is the 1-based attempt number. The loop condition and the count >= NO_OF_RETRYS
		// test together cap the attempts at NO_OF_RETRYS; if that field were zero or less, no
		// attempt would run and the method would return without error.
		int count = 1;
		while(count <= NO_OF_RETRYS)
		{
			try {
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocument(FileName) = before calling addDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
				// Only JPISException is caught below. A runtime exception from addDocumentIntern,
				// such as a NullPointerException from a null SMSLabel or docHeaderData, passes
				// straight out without a retry or a client eviction.
				addDocumentIntern(sourceFileName,HomeSite,
						docHeaderData,strDestDocImageFileName,
						strDestDocHeaderFileName,SMSLabel,cabinetName,
						JtsIsrvr,VolumeId,VolBlockId,lDocSize,DocIndex);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocument(FileName) = after calling addDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
				break;
			}
			catch(JPISException e){
				// On the last attempt the exception is rethrown unchanged, so the caller gets the
				// code and message that addDocumentIntern set.
				if (count >= NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/addDocument(FileName) = after JPISException, returning:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
								" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName,e);
					throw e;
				}
				else{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/addDocument(FileName) = after JPISException, retrying:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
								" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
					
					// Evicting the cached client makes the next attempt's lookup build a new one,
					// with credentials fetched again from the image server. A failure during
					// eviction is only logged, so it cannot stop the retry.
					try{
						JPISRemoveAS3Object(cabinetName,HomeSite);
					}catch(Exception ignored){
						CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,JPIS_ERR_AS3_ERROR,"AmazonClient/addDocument(FileName)/Amazon S3",
								" Exception occured while removing S3 object fromm map : ignored exception : " + ignored.getMessage(),false,null,ignored);
					}
					
					// A retry writes the header again under the same key, which in S3 replaces any
					// header object the failed attempt had already stored.
					count++;
					continue;
				}

			}	
		}
	}

	/**
	 * Performs one upload attempt: the header object first, then the image object, both in the
	 * bucket and folder taken from SMSLabel. If the header put succeeds and the image put fails,
	 * the header object stays in S3 until the wrapper's retry writes it again.
	 */
	public void addDocumentIntern(String sourceFileName, short HomeSite, byte[] docHeaderData,
			String strDestDocImageFileName, String strDestDocHeaderFileName,
			String SMSLabel, String cabinetName, JtsImgSrvr JtsIsrvr,
			short VolumeId, int VolBlockId, int lDocSize, int DocIndex) throws JPISException
	{
		File				hFile				= null;
		AmazonS3			objS3				= null;
		String				smsName				= null;
		String				folderName			= null;
		String				message				= null;
		try{
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			// The label splits at its first colon. "docs:vol/a" gives bucket "docs" and folder
			// "vol/a"; a label with no colon gives folder "", so the keys start with a slash, as
			// in "/hdr1".
			int pos = SMSLabel.indexOf(":", 0);
			if(pos == -1){
				smsName			= SMSLabel;
				folderName		= "";
			}else{
				smsName			= SMSLabel.substring(0, pos);
				folderName		= SMSLabel.substring(pos+1);
			}
			// A failure to build the client throws JPISException, which the catches below do not
			// handle, so it goes straight to the retry loop.
			objS3	= JPISGetAS3Object(cabinetName,HomeSite,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = After fetching Amazon client:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		    ObjectMetadata objectMetadata = new ObjectMetadata();
		    // The content length comes from the array, so the SDK knows the stream size up front
		    // instead of buffering the stream to count it.
		    objectMetadata.setContentLength(docHeaderData.length);
		    // Asks S3 to store the header encrypted on the server side with AES-256; the image put
		    // below requests the same.
		    objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
		    
			objS3.putObject( smsName, folderName+"/"+strDestDocHeaderFileName,
			        new ByteArrayInputStream(docHeaderData),objectMetadata);
			
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = After adding header information:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			
			
			// With a null sourceFileName only the header object is written.
			if(sourceFileName != null){

				hFile = new File(sourceFileName);
				// With the File form the SDK reads the length and content from disk itself, so no
				// content length is set on this request's metadata.
				PutObjectRequest putRequest = new PutObjectRequest(smsName, folderName+"/"+strDestDocImageFileName, hFile); 
				// A fresh metadata object is needed because the previous one carries the header's
				// content length, which would not match the image file.
				objectMetadata = new ObjectMetadata();
				objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
				putRequest.setMetadata(objectMetadata);
				objS3.putObject(putRequest);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = After adding document:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			}

		}catch (AmazonServiceException e) {
			// AmazonServiceException, an error answer from S3, is caught before
			// AmazonClientException, a request or response that could not be handled, because it
			// is a subclass. Both become JPISException with the same code, so the wrapper retries
			// either kind.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocumentIntern(FileName)", " AmazonServiceException occured while adding to Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/addDocumentIntern(FileName) : AmazonServiceException occured while adding to Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = "+message+":\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}catch (AmazonClientException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocumentIntern(FileName)", " AmazonClientException occured while adding to Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/addDocumentIntern(FileName) : AmazonClientException occured while adding to Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = "+message+":\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(FileName) = before leaving the finally block:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+" : SourceFileName = "+sourceFileName+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		}
	}

	/**
	 * Same as the file overload, but the image comes from an in-memory array. The attempt limit,
	 * the eviction between attempts and the final rethrow behave the same way.
	 */
	public void addDocument(byte[] sourceFileByteData, short HomeSite,
			byte[] docHeaderData, String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName, JtsImgSrvr JtsIsrvr, short VolumeId,
			int VolBlockId, int lDocSize, int DocIndex) throws JPISException
	{
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/addDocument(byte) = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+
					" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
					" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		int count = 1;
		while(count <= NO_OF_RETRYS)
		{
			try {
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocument(byte) = before calling addDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
							" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
				// The same array is passed on every attempt, so each attempt uploads the whole
				// image from its first byte.
				addDocumentIntern(sourceFileByteData,HomeSite,
						docHeaderData,strDestDocImageFileName,
						strDestDocHeaderFileName,SMSLabel,cabinetName,
						JtsIsrvr,VolumeId,VolBlockId,lDocSize,DocIndex);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocument(byte) = after calling addDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+
							" : count = "+count+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
				break;
			}
			catch(JPISException e){
				if (count >= NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/addDocument(byte) = after JPISException, returning:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
								" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName,e);
					throw e;
				}
				else
				{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/addDocument(byte) = after JPISException, retrying:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
								" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
					
					try{
						// The site id is widened to int for the key, so HomeSite 3 and cabinet
						// "CAB" give "CAB_3", the same key JPISGetAS3Object built for this
						// attempt.
						JPISRemoveAS3Object(cabinetName,HomeSite);
					}catch(Exception ignored){
						CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocument(byte)/Amazon S3", " Exception occured while removing S3 object fromm map : ignored exception : " + ignored.getMessage(), false, null, ignored);
					}
					
					count++;
					continue;
				}
			}			
		}
	}	

	/**
	 * One attempt for the byte-array form: the header first, then the image, each as its own put
	 * with its own metadata.
	 */
	public void addDocumentIntern(byte[] sourceFileByteData, short HomeSite,
			byte[] docHeaderData, String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName, JtsImgSrvr JtsIsrvr, short VolumeId,
			int VolBlockId, int lDocSize, int DocIndex) throws JPISException
	{
		AmazonS3			objS3				= null;
		String				smsName				= null;
		String				folderName			= null;
		String				message				= null;
		try{
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			// Same first-colon split as the file overload, so both overloads address the same keys
			// for the same label and names.
			int pos = SMSLabel.indexOf(":", 0);
			if(pos == -1){
				smsName			= SMSLabel;
				folderName		= "";
			}else{
				smsName			= SMSLabel.substring(0, pos);
				folderName		= SMSLabel.substring(pos+1);
			}
			// As in the file overload, a JPISException from the client lookup is not caught here
			// and reaches the retry loop directly.
			objS3	= JPISGetAS3Object(cabinetName,HomeSite,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = After fetching Amazon client:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		    ObjectMetadata objectMetadata = new ObjectMetadata();
		    objectMetadata.setContentLength(docHeaderData.length);
		    objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
		    	    
			objS3.putObject( smsName, folderName+"/"+strDestDocHeaderFileName,
			        new ByteArrayInputStream(docHeaderData),objectMetadata);
			
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = After adding header information:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			
			
			// A null array stores only the header. A zero-length array is not null, so it still
			// stores an empty image object.
			if(sourceFileByteData != null){				
		        objectMetadata = new ObjectMetadata();
		        // The image length is set from the array so the SDK can stream it without
		        // buffering to find its size.
		        objectMetadata.setContentLength(sourceFileByteData.length);
		        objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
		        		      
				// ByteArrayInputStream holds no system resource, so no finally block is needed to
				// close these streams.
				objS3.putObject(smsName, folderName+"/"+strDestDocImageFileName,new ByteArrayInputStream(sourceFileByteData),objectMetadata);
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = After adding document:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
							" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);

			}

		}catch (AmazonServiceException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocumentIntern(byte)", " AmazonServiceException occured while adding to Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/addDocumentIntern(byte) : AmazonServiceException occured while adding to Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = "+message+":\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}catch (AmazonClientException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocumentIntern(byte)", " AmazonClientException occured while adding to Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/addDocumentIntern(byte) : AmazonClientException occured while adding to Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = "+message+":\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/addDocumentIntern(byte) = before leaving the finally block:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : VolumeId = "+VolumeId+" : VolBlockId = "+VolBlockId+" : HomeSite = "+HomeSite+
						" : DestDocHeaderFileName = "+strDestDocHeaderFileName+" : DestDocImageFileName = "+strDestDocImageFileName);
		}
	}

	/**
	 * Fills VolList with one SMSVolumeInfo per bucket visible to the cabinet's credentials,
	 * retrying through getSMSLabelIntern. The eviction between attempts works as in the other
	 * wrappers.
	 */
	public void getSMSLabel(short SiteId, String CabinetName,
			JtsImgSrvr JtsIsrvr, JPDBShort NoOfVol, Vector VolList)
			throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/getSMSLabel = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
		
		// Attempt counter with the same limit and final-rethrow rule as the upload wrappers.
		int count = 1;
		while(count <= NO_OF_RETRYS)
		{
			try {
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/getSMSLabel = before calling getSMSLabelIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
				
				//Do not delete this statement. It cleans the vector for all further try & catch statements.
				VolList.clear();
				// getSMSLabelIntern appends to VolList, so the clear just above keeps a failed
				// attempt's partial list from doubling up with the retry's entries.
				getSMSLabelIntern(SiteId, CabinetName, JtsIsrvr, NoOfVol, VolList);
				
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/getSMSLabel = after calling getSMSLabelIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
				break;
			}
			catch(JPISException e){
				if (count >= NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getSMSLabel = after JPISException, returning:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
					throw e;
				}
				else{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getSMSLabel = after JPISException, retrying:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
					try{
						// The retry gets a fresh client built from freshly fetched credentials; an
						// eviction failure is only logged.
						JPISRemoveAS3Object(CabinetName,SiteId);
					}catch(Exception ignored){
						CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/addDocument(byte)/Amazon S3", " Exception occured while removing S3 object fromm map : ignored exception : " + ignored.getMessage(), false, null, ignored);
					}
					count++;
					continue;
				}
			}
		}
	}

	/**
	 * Lists the buckets of the account behind the cached client and appends one SMSVolumeInfo per
	 * bucket, setting only its label to the bucket name. An account with no buckets leaves VolList
	 * unchanged.
	 */
	public void getSMSLabelIntern(short SiteId, String CabinetName,
			JtsImgSrvr JtsIsrvr, JPDBShort NoOfVol, Vector VolList)
			throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/getSMSLabelIntern = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);
		
		String message					= null;
		// The client lookup is outside the try, so a failure to build the client reaches the
		// caller as its own JPISException and never passes through the AWS catches below.
		AmazonS3 objS3	= JPISGetAS3Object(CabinetName,SiteId,JtsIsrvr);
		try{
			// listBuckets returns the account's buckets in one call, so no paging loop is needed
			// here.
			List<Bucket> buckets = objS3.listBuckets();
			for (Bucket bucket : buckets) {
				SMSVolumeInfo smsinfo		= new SMSVolumeInfo();
				smsinfo.label				= bucket.getName();
				VolList.addElement(smsinfo);
			}
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getSMSLabelIntern = end:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : SiteId = "+SiteId);

		}catch(AmazonServiceException e){
			// Both AWS failure kinds become JPISException with JPIS_ERR_AS3_ERROR, which makes
			// getSMSLabel retry after evicting the client.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,JPIS_ERR_AS3_ERROR,"AmazonClient/getSMSLabel/Amazon S3"," AmazonServiceException occured while fetching bucketlist from Amazon S3 : "+message+" : " + e.getMessage(),false,null,e);
			message = "AmazonClient/getSMSLabel/Amazon S3 : AmazonServiceException occured while fetching bucketlist from Amazon S3 : " + e.getMessage();
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}catch(AmazonClientException e){
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,JPIS_ERR_AS3_ERROR,"AmazonClient/getSMSLabel/Amazon S3"," AmazonClientException occured while fetching bucketlist from Amazon S3 : " + e.getMessage(),false,null,e);
			message = "AmazonClient/getSMSLabel/Amazon S3 : AmazonClientException occured while fetching bucketlist from Amazon S3 : " + e.getMessage();
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}
	}

	/**
	 * Copies ReadSize bytes of the stored object to destinationStream, retrying on failure. A
	 * retry reads again from the first byte and skips the bytes that a failed attempt already
	 * wrote, so each byte reaches the stream once.
	 */
	public void getDocument (String sourceFileName, OutputStream destinationStream,
			short siteId, String SMSLabel, String cabinetName, 
			JtsImgSrvr JtsIsrvr, int docIndex, int volumeId, int volBlockId,int ReadSize) throws JPISException{	

		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/getDocument = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
		
		// written[0] counts the bytes that reached destinationStream, written[1] the bytes of
		// the current attempt
		final long[] written = new long[2];
		// This wrapper makes retries resume. It counts every byte an attempt writes and passes on
		// only the part past the furthest byte that any earlier attempt delivered.
		// getDocumentIntern writes only through the three-argument write, which is why that is the
		// only override; a single-byte write(int) would skip the counters. resumedStream is never
		// closed here, so destinationStream stays open and remains the caller's to close.
		OutputStream resumedStream = new FilterOutputStream(destinationStream){
			public void write(byte[] b, int off, int len) throws IOException {
				// Example: the first attempt delivers 1000 bytes and fails, so written[0] is 1000.
				// On the retry, a 600-byte write gets skip = min(600, 1000 - 0) = 600 and sends
				// nothing. The next 600-byte write gets skip = min(600, 1000 - 600) = 400 and
				// sends its last 200 bytes.
				int skip = (int)Math.min(len, Math.max(0, written[0] - written[1]));
				out.write(b, off + skip, len - skip);
				// written[1] advances by the full len, skipped bytes included, because it tracks
				// the position in the object, not what reached the stream.
				written[1] += len;
				// written[0] only grows, so a retry that fails earlier than the one before it
				// never lowers the mark, and a later attempt still skips everything already
				// delivered.
				written[0] = Math.max(written[0], written[1]);
			}
		};
		int count = 1;
		while(count <= NO_OF_RETRYS)
		{
			try {
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/getDocument = before calling getDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
							" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
				
				// Each attempt rereads the object from its first byte, so its position count
				// restarts at zero while the delivered count carries over from earlier attempts.
				written[1] = 0;
				// The resuming wrapper goes in instead of destinationStream. The flush in
				// getDocumentIntern passes through FilterOutputStream to destinationStream.
				getDocumentIntern(sourceFileName,resumedStream,
						siteId, SMSLabel,cabinetName, 
						JtsIsrvr, docIndex,volumeId, volBlockId,ReadSize);

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/getDocument = after calling getDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
							" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
				break;
			}
			catch(JPISException e){
				// On the final attempt the exception is rethrown unchanged, and destinationStream
				// may already hold the bytes delivered before the failure.
				if (count >= NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getDocument = after JPISException, returning:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
					throw e;
				}
				else{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getDocument = after JPISException, retrying:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
					try {
						// Drops the cached client so the retry reads through a newly built one; an
						// eviction failure is only logged.
						JPISRemoveAS3Object(cabinetName,siteId);
					}catch(Exception ignored){
						CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/getDocument", " Exception occured while removing S3 object fromm map : ignored exception : " + ignored.getMessage(), false, null, ignored);
					}
					count++;
					continue;
				}
			}
		}
	}

	/**
	 * One read attempt: it fetches the object at folder/sourceFileName, copies exactly ReadSize
	 * bytes from its start into destinationStream in chunks, and then flushes. An object shorter
	 * than ReadSize fails the attempt; bytes past ReadSize are left unread. docIndex, volumeId and
	 * volBlockId serve only in log lines here.
	 */
	public void getDocumentIntern (String sourceFileName, OutputStream destinationStream,
			short siteId, String SMSLabel, String cabinetName, 
			JtsImgSrvr JtsIsrvr, int docIndex, int volumeId, int volBlockId,int ReadSize) throws JPISException{	

		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
		
		String message					= null;
		String smsName					= null;
		String folderName				= null;
		InputStream instream			= null;
		try{
			int pos = SMSLabel.indexOf(":", 0);
			if(pos == -1){
				smsName			= SMSLabel;
				folderName		= "";
			}else{
				smsName			= SMSLabel.substring(0, pos);
				folderName		= SMSLabel.substring(pos+1);
			}
			// Unlike the upload methods, this lookup sits inside the try. JPISException is not
			// among the caught types, though, so a lookup failure still propagates unchanged.
			AmazonS3 objS3	= JPISGetAS3Object(cabinetName,siteId,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = after fetching AmazonS3 object :\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			// A key that does not exist makes getObject throw an AmazonServiceException, which the
			// handler below turns into a retryable JPISException.
			S3Object object = objS3.getObject(smsName ,folderName+"/"+sourceFileName);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = after fetching S3Object object :\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			S3ObjectInputStream objectContent = object.getObjectContent();
			instream = objectContent;
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = Before reading from S3Object stream :\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			int  BytesToBeRead = ReadSize;
			// The buffer holds at most 634880 bytes, and less when ReadSize is smaller. For
			// ReadSize 1000000 the first pass reads up to 634880 bytes and the last pass at most
			// 365120. A ReadSize of zero allocates an empty buffer, skips the loop, passes the
			// length check and writes nothing.
			int  chkSize       = 634880;
			int  bytesRead     = 0;
			byte outData[]     = null;

			if(ReadSize < chkSize)
				outData			= new byte[ReadSize];
			else
				outData			= new byte[chkSize];
			while(BytesToBeRead > 0)
			{
				// On the last pass chkSize shrinks to the remainder, so the read never takes bytes
				// past ReadSize.
				if(chkSize > BytesToBeRead)
					chkSize = BytesToBeRead;
				// read may return fewer bytes than asked, which is normal for a network stream;
				// the loop goes round again for the rest.
				int actualBytesReadFromTheFile	= objectContent.read(outData,0,chkSize);
				// End of stream before ReadSize bytes means the object is shorter than requested.
				// The attempt fails with code -6012, and under getDocument the retry reads from
				// the start and skips the bytes already delivered.
				if(actualBytesReadFromTheFile == -1)
				{
					CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, -6012, "AmazonClient/getDocumentIntern", " Read not completed : ", false, null, null);
					message = "AmazonClient/getDocumentIntern : Read not completed : ";
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
					throw new JPISException(-6012, message);
				}
				else if(actualBytesReadFromTheFile == 0)
				{
					// A zero-byte read is only logged; BytesToBeRead is unchanged, so the loop
					// asks again for the same amount.
					CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, -6012, "AmazonClient/getDocumentIntern", " File Read returned 0 bytes : ", false, null, null);
					message = "AmazonClient/getDocumentIntern: File Read returned 0 bytes : ";
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
				}
				else{
					// Under getDocument this stream is the resuming wrapper, so these writes
					// update its counters.
					destinationStream.write(outData,0,actualBytesReadFromTheFile);
					BytesToBeRead = BytesToBeRead - actualBytesReadFromTheFile;
					bytesRead = bytesRead + actualBytesReadFromTheFile;
				}
			}
			// The check turns any difference between the bytes copied and ReadSize into a failure
			// of this attempt.
			if(bytesRead != ReadSize)
			{
				CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, -6012, "AmazonClient/getDocumentIntern", " Read not completed : ", false, null, null);
				message = "AmazonClient/getDocumentIntern : Read not completed : ";
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
				throw new JPISException(JPIS_ERR_AS3_ERROR, message);
			}
			// The flush is inside the try, so a flush failure is caught as an IOException and
			// retried like a read failure.
			destinationStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = After reading from S3Object stream :\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);

		}
		catch(FileNotFoundException e){
			// FileNotFoundException is a subclass of IOException, so it has to be caught before
			// the general IOException handler below to get its own message.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,-6004,"AmazonClient/getDocumentIntern","Exception occurred while fetching document from Amazon S3: " + e.getMessage(),false,null,e);
			message = "AmazonClient/getDocumentIntern: Exception occurred while fetching document from Amazon S3: " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}
		catch(IOException e){
			// IO failures from reading the S3 stream or from writing to destinationStream both
			// land here and become code -6012, which the wrapper retries.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,-6012,"AmazonClient/getDocumentIntern"," IOException occurred while fetching document from Amazon S3: " + e.getMessage(),false,null,e);
			message = "AmazonClient/getDocumentIntern: IOException occurred while fetching document from Amazon S3: " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			throw new JPISException(-6012,message);
		}
		catch(OutOfMemoryError e){
			// Catching OutOfMemoryError turns a failed allocation during the read into a
			// JPISException, so the wrapper retries it like any other read failure.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,-6018,"AmazonClient/getDocumentIntern"," OutOfMemoryError occurred while fetching document from Amazon S3 : " + e.getMessage(),false,null,e);
			message = "AmazonClient/getDocumentIntern : OutOfMemoryError occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			throw new JPISException(-6012,message);
		}
		catch (AmazonServiceException e) {
			// Service errors are caught before client errors because AmazonServiceException
			// extends AmazonClientException.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/getDocumentIntern", " AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/getDocumentIntern : AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}
		catch (AmazonClientException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/getDocumentIntern", " AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/getDocumentIntern : AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocumentIntern = "+message+" :\r\n\t\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+volumeId+" : volBlockId = "+volBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : docIndex = "+docIndex);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}
		finally{
			// Closing the content releases its HTTP connection back to the client's pool.
			try{
				// The close runs after both success and failure. A close error is ignored, so it
				// cannot replace an exception already on its way out.
				if(instream != null)
					instream.close();
			}catch(IOException ignored){
			}
		}
	}
	/**
	 * Removes one object, folder/sourceFileName in the label's bucket, retrying through
	 * deleteDocumentIntern and evicting the client between attempts like the other wrappers. S3
	 * accepts a delete of a key that does not exist, so a retry after a delete that did take
	 * effect does not fail for that reason.
	 */
	public void deleteDocument(String sourceFileName,String SMSLabel,String cabinetName,short siteId,
			JtsImgSrvr JtsIsrvr,short VolumeId,int VolBlockId)throws JPISException	{

		if(CImageServer.DebugLog.isDebugEnabled())
			CImageServer.DebugLog.debug("AmazonClient/deleteDocument = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
		
		// Attempt counter with the same limit and final-rethrow rule as the other wrappers.
		int count = 1;
		while(count <= NO_OF_RETRYS)
		{
			try {
				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/deleteDocument = before calling deleteDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
							" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
				
				deleteDocumentIntern(sourceFileName,SMSLabel,cabinetName,siteId,JtsIsrvr,VolumeId,VolBlockId);

				if(CImageServer.DebugLog.isDebugEnabled())
					CImageServer.DebugLog.debug("AmazonClient/deleteDocument = after calling deleteDocumentIntern:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
							" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
				break;
			}
			catch(JPISException e){
				if (count >= NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/deleteDocument = after JPISException, returning:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
					throw e;
				}
				else{
					if(CImageServer.DebugLog.isDebugEnabled())
						CImageServer.DebugLog.debug("AmazonClient/deleteDocument = after JPISException, retrying:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : count = "+count+
								" : volumeId = "+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
					try{
						// Evicts the client so the retry builds a new one; an eviction failure is
						// only logged.
						JPISRemoveAS3Object(cabinetName,siteId);
					}catch(Exception ignored){
						CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/deleteDocument", " Exception occured while removing Amazon object fromm map : ignored exception : "+ ignored.getMessage(), false, null, ignored);
					}
					count++;
					continue;
				}
			}
		}
	}

	/**
	 * One delete attempt. The key is built exactly as in the upload methods, so the same label and
	 * file name address the object that was stored.
	 */
	public void deleteDocumentIntern(String sourceFileName,String SMSLabel,String cabinetName,short siteId,
			JtsImgSrvr JtsIsrvr,short VolumeId,int VolBlockId)throws JPISException	{

		String			message					= null;
		try{
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocumentIntern = start:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
			String smsName = null;
			String folderName = null;
			// A null SMSLabel throws NullPointerException here, before any client is fetched, and
			// the retry loop does not catch it.
			int pos	= SMSLabel.indexOf(":", 0);
			if(pos == -1){
				smsName			= SMSLabel;
				folderName		= "";
			}else{
				smsName			= SMSLabel.substring(0, pos);
				folderName		= SMSLabel.substring(pos+1);
			}
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocumentIntern = after fetching Amazon client:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
			// A JPISException from the lookup is not among the caught types below, so it reaches
			// the wrapper unchanged.
			AmazonS3 objS3 = JPISGetAS3Object(cabinetName,siteId,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocumentIntern = before deleting:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
			// deleteObject removes only this exact key; other keys that merely start with it are
			// left in place.
			objS3.deleteObject(smsName, folderName+"/"+sourceFileName);
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocumentIntern = end:\t NO_OF_RETRYS = "+NO_OF_RETRYS+" : volumeId = "+VolumeId+" : volBlockId = "+VolBlockId+" : siteId = "+siteId+" : cabinetName = "+cabinetName+" : sourceFileName = "+sourceFileName);
		}
		catch(AmazonServiceException e){
			// Both AWS failure kinds become JPISException with the same code, which the wrapper
			// retries after evicting the client.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,JPIS_ERR_AS3_ERROR,"AmazonClient/deleteDocument/Amazon S3"," AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage(),false,null,e);
			message = "AmazonClient/deleteDocument/Amazon S3 : AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocument = "+message+":\r\n\t<VolumeId>"+VolumeId+
						"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+siteId+"</SiteId>");
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}catch (AmazonClientException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/getDocument/Amazon S3", " AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/getDocument/Amazon S3 : AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocument = "+message+":\r\n\t<VolumeId>"+VolumeId+
						"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+siteId+"</SiteId>");
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}
	}

	/**
	 * Deletes every object in the label's folder whose name starts with strFileNamePrefix. This
	 * method has no retry loop, so it makes only one attempt.
	 */
	public void deleteVolBlock(String SMSLabel,String cabinetName,String strFileNamePrefix,short siteId,
			JtsImgSrvr JtsIsrvr,short VolumeId,int VolBlockId) throws JPISException{

		String			message					= null;
		try{
			String smsName = null;
			String folderName = null;
			// Same first-colon split as the other methods, so the listing prefix lines up with the
			// keys the upload methods wrote.
			int pos	= SMSLabel.indexOf(":", 0);
			if(pos == -1){
				smsName			= SMSLabel;
				folderName		= "";
			}else{
				smsName			= SMSLabel.substring(0, pos);
				folderName		= SMSLabel.substring(pos+1);
			}
			// The lookup is inside the try, but a JPISException from it is not caught, so it
			// reaches the caller unchanged.
			AmazonS3 objS3 = JPISGetAS3Object(cabinetName,siteId,JtsIsrvr);
			ListObjectsRequest listreq = new ListObjectsRequest();
			listreq.setBucketName(smsName);
			// The listing prefix joins the folder and the file prefix, so label "docs:vol" with
			// prefix "B7_" lists keys starting with "vol/B7_". That covers "vol/B7_10" as well as
			// "vol/B7_1".
			listreq.setPrefix(folderName+"/"+strFileNamePrefix);
			// S3 returns at most one page of keys per listing call, so the loop below follows the
			// continuation until the listing is no longer truncated.
			ObjectListing objs = objS3.listObjects(listreq);
			// This first value is overwritten inside the loop before it is tested, so the first
			// page is always processed, even when it is empty.
			boolean isTruncated	= objs.isTruncated();
			do{
				List<S3ObjectSummary> objLists	= objs.getObjectSummaries();
				Iterator<S3ObjectSummary> iter	= objLists.iterator();
				while(iter.hasNext()){
					String strKey		= iter.next().getKey();
					// Each key is deleted by its own request. A failure partway through leaves the
					// keys deleted so far gone and the rest in place, and the caller gets the
					// JPISException with no retry.
					objS3.deleteObject(smsName, strKey);
				}
				isTruncated = objs.isTruncated();
				// listNextBatchOfObjects continues after the last key of the previous page.
				// Deleting that page's keys does not shift the next page, because continuation
				// follows key order, not position.
				if(isTruncated)
					objs = objS3.listNextBatchOfObjects(objs);
			}while(isTruncated);
		}
		catch(AmazonServiceException e){
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR,JPIS_ERR_AS3_ERROR,"AmazonClient/deleteDocument/Amazon S3"," AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage(),false,null,e);
			message = "AmazonClient/deleteDocument/Amazon S3 : AmazonServiceException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/deleteDocument = "+message+":\r\n\t<VolumeId>"+VolumeId+
						"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+siteId+"</SiteId>");
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}catch (AmazonClientException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/getDocument/Amazon S3", " AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage(), false, null, e);
			message = "AmazonClient/getDocument/Amazon S3 : AmazonClientException occurred while fetching document from Amazon S3 : " + e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled())
				CImageServer.DebugLog.debug("AmazonClient/getDocument = "+message+":\r\n\t<VolumeId>"+VolumeId+
						"</VolumeId> <VolBlockId>"+VolBlockId+"</VolBlockId> <SiteId>"+siteId+"</SiteId>");
			throw new JPISException(JPIS_ERR_AS3_ERROR,message);
		}
	}

	/**
	 * Returns the cached client for cabinetName + "_" + SiteId and builds one on a miss. The read
	 * itself is not synchronized; on a miss JPISPutAS3Object checks the map again under the class
	 * lock, so two threads that miss together still create only one client.
	 */
	public static AmazonS3 JPISGetAS3Object(String cabinetName,int SiteId,JtsImgSrvr JtsIsrvr)throws JPISException{

		String	Key			= cabinetName+"_"+SiteId;
		AmazonS3 objS3		= AS3Map.get(Key);
		if(objS3 == null){
			// Any failure to build the client comes back from here as a JPISException.
			objS3			= JPISPutAS3Object(cabinetName,SiteId,JtsIsrvr);
		}		
		return objS3;
	}

	/**
	 * Builds and caches an S3 client for a cabinet and site, reading the access credentials from
	 * the image server. As a static synchronized method it holds the AmazonClient class lock,
	 * which JPISRemoveAS3Object also takes, so a put and a remove never interleave.
	 */
	public static synchronized AmazonS3 JPISPutAS3Object(String cabinetName,int SiteId,JtsImgSrvr JtsIsrvr)throws JPISException	{
		String	message		= null;
		try	{
			String	Key			= cabinetName+"_"+SiteId;
			// Second check under the lock: a thread that waited while another built the client
			// finds it here and returns it without a second server call.
			AmazonS3 client			= AS3Map.get(Key);
			if(client == null){
				JPDBInteger oSQLStat			= new JPDBInteger();
				JPDBString oSMSTypeXML			= new JPDBString();
	
				// The access key and secret key come from the SMS client details, which are
				// returned as XML with "UserName" and "Password" elements.
				JtsIsrvr.NGOISGetSMSClientDetails(cabinetName, (short) SiteId, 'Y', oSQLStat, oSMSTypeXML);
				// The XML text returned through oSMSTypeXML is parsed here, and the two credential
				// elements are read from it below.
				XMLParser parser			= new XMLParser(oSMSTypeXML.value);

				String accessKey		= parser.getValueOf("UserName");
				String secretKey		= parser.getValueOf("Password");
				BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);

				// A proxy is configured only when host, port, user name and password are all set.
				// A host and port without proxy credentials fall through to the client built
				// without any proxy setting.
				if(!CImageServer.ProxyHost.equalsIgnoreCase("") && CImageServer.ProxyPort != -1 &&
						!CImageServer.ProxyUserName.equalsIgnoreCase("") && !CImageServer.proxySecretWord.equalsIgnoreCase("")){
					ClientConfiguration clientConfig = new ClientConfiguration();
					clientConfig.setProxyHost(CImageServer.ProxyHost);
					clientConfig.setProxyPort(CImageServer.ProxyPort);
					clientConfig.setProxyUsername(CImageServer.ProxyUserName);
					clientConfig.setProxyPassword(CImageServer.proxySecretWord);
					client = new AmazonS3Client(credentials,clientConfig);
				}else{
					// Built with the SDK's default client settings.
					client = new AmazonS3Client(credentials);
				}
				// The client is cached only after it is fully built, so a failure anywhere above
				// leaves no entry and the next lookup tries again from scratch.
				AS3Map.put(Key, client);
			}
			return client;
		}catch(JtsException e){
			int JtsCode	= e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, JtsCode,"JPISPutAS3Object", e.errorMsg, false, null, e);
			message = "JPISPutAS3Object : " + e.errorMsg;
			throw new JPISException(JtsCode, message);
		}catch(Exception e)	{
			message = "CImageServer/JPISPutAS3Object : Exception in fetching Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "CImageServer/JPISPutAS3Object", message, false, null, e);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}catch(Error e){
			message = "CImageServer/JPISPutAS3Object : Error in fetching Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "CImageServer/JPISPutAS3Object", message, false, null, e);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}
	}

	/**
	 * Drops the cached client for a cabinet and site, so the next lookup builds a new one with
	 * freshly fetched credentials. A key that is not cached is left as it is, with nothing thrown.
	 * Threads already holding the old client keep using it; only later lookups see the change.
	 */
	public static synchronized void JPISRemoveAS3Object(String cabinetName,int SiteId)throws JPISException{
		String	message		= null;
		try{
			// The key must match the format used in JPISGetAS3Object and JPISPutAS3Object, cabinet
			// name, underscore, site id, or the eviction would miss the cached entry.
			String Key = cabinetName+"_"+SiteId;
			AmazonS3 objS3	= AS3Map.get(Key);
			if(objS3 != null){
				AS3Map.remove(Key);
			}
		}catch(Exception e)	{
			// Unexpected failures here are logged and rethrown as JPISException, which the retry
			// wrappers catch and log without stopping the retry.
			message = "AmazonClient/JPISRemoveAS3Object : Exception in removing Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/JPISRemoveAS3Object", message, false, null, e);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}catch(Error e){
			message = "AmazonClient/JPISRemoveAS3Object : Error in removing Amazon S3 client." + e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AS3_ERROR, JPIS_ERR_AS3_ERROR, "AmazonClient/JPISRemoveAS3Object", message, false, null, e);
			throw new JPISException(JPIS_ERR_AS3_ERROR, message);
		}
	}

}
