package Jdts.DataObject;

/**
 * A String that a call hands back to its caller.
 */
public class JPDBString {
	/**
	 * Null until a call sets it; the caller reads it afterwards.
	 */
	public String value;
}
