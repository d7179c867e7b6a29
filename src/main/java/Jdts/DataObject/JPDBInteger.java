package Jdts.DataObject;

/**
 * An int that a call hands back to its caller.
 */
public class JPDBInteger {
	/**
	 * Set by the call; the caller reads it once the call returns.
	 */
	public int value;
}
