package NSMS;

/**
 * One volume of a storage, known by its label.
 */
public class SMSVolumeInfo {
	/**
	 * Tests show this is the bucket name; Example prints one per line.
	 */
	public String label;
}
