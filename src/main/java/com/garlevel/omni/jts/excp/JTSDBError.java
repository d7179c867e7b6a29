package com.garlevel.omni.jts.excp;

/**
 * The messages of the database server's error codes.
 */
public class JTSDBError
{
	public static String getMessage(int errorCode)
	{
		// Any other code gives "Error " followed by the number, e.g. "Error 42".
		if (errorCode == 60062) return "The access key is already registered for another site";
		return "Error " + errorCode;
	}
}
