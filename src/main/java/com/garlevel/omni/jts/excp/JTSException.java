package com.garlevel.omni.jts.excp;

/**
 * A failure of the database server, with its error code.
 */
public class JTSException extends Exception
{
	/**
	 * Example and JtsImgSrvr pass this code on to their callers unchanged.
	 */
	private final int errorCode;

	public JTSException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
