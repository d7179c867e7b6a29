package com.garlevel.omni.jts.cmgr;

/**
 * Reads the values of tags in an XML string.
 */
public class XMLParser
{
	private final String xml;

	public XMLParser(String xml)
	{
		this.xml = xml;
	}

	/**
	 * Returns the text between the first <tag> and the </tag> after it, or "" when either is
	 * absent.
	 */
	public String getValueOf(String tag)
	{
		// Only an exact "<tag>" matches; an opening tag with attributes or spaces is not found.
		int start = xml.indexOf("<" + tag + ">");
		if (start == -1) return "";
		// Skips the opening tag, e.g. tag "A" moves start past "<A>", three characters.
		start += tag.length() + 2;
		int end = xml.indexOf("</" + tag + ">", start);
		if (end == -1) return "";
		return xml.substring(start, end);
	}
}
