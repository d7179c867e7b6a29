package com.garlevel.omni.jts.security;

import java.util.Base64;

/**
 * The reversible encoding of a stored secret: decode(encode(bytes)) gives the bytes back.
 */
public class JTSSecurity
{
	public static byte[] encode(byte[] data)
	{
		// The output is Base64 text, 4 bytes for every 3 in, e.g. "abc" gives "YWJj".
		return Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data)
	{
		// Throws IllegalArgumentException on input that is not valid Base64.
		return Base64.getDecoder().decode(data);
	}
}
