/*
 * Converts maps to and from XML text and files with one shared XStream instance that uses a StAX
 * driver.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.JSONArray;
import com.cyvodex.document.JSONObject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * Internal use only.
 *
 */
public class XMLParser
{

	private static final XStream xstream = new XStream(new StaxDriver());

	static
	{
		// Allows JSONObject and JSONArray to be rebuilt from XML, on top of the types XStream
		// permits by default.
		xstream.allowTypes(new Class[]{JSONObject.class, JSONArray.class});
	}

	public static Map fromString(final String xml)
	{
		return (Map) xstream.fromXML(xml, Map.class);
	}

	public static String toString(final Map map)
	{
		return xstream.toXML(map);
	}

	public static Map importFile(final String fileName)
	{
		return (Map) xstream.fromXML(new File(fileName), Map.class);
	}

	public static void exportFile(final String fileName, final Map data)
	{
		try(FileWriter writer = new FileWriter(fileName))
		{
			xstream.toXML(data, writer);
		}
		catch(IOException ex)
		{
			// Wraps the checked IOException in an unchecked RuntimeException; try-with-resources
			// closes the writer either way.
			throw new RuntimeException(ex);
		}
	}
}
