package Jdts.DataObject;

/**
 * A short that a call hands back to its caller.
 */
public class JPDBShort {
	/**
	 * Set by the call; the caller reads it once the call returns.
	 */
	public short value;
}
