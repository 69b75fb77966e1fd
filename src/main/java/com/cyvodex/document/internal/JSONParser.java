/*
 * Converts between JSON text and Java objects with a Jackson ObjectMapper, for both strings and
 * files, and turns I/O and mapping failures into DriverException. Every conversion method shares
 * one static mapper. A separate queue-based pool hands out extra mappers through getMapper and
 * takes them back through recycleMapper.
 */
package com.cyvodex.document.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvodex.document.DriverException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Internal use only.
 *
 */
public class JSONParser
{

	/**
	 * A lock-free queue, so threads can take and return mappers at the same time without
	 * synchronization.
	 */
	private static final Queue<ObjectMapper> objectMapperQueue = new ConcurrentLinkedQueue();
	static ObjectMapper mapper = new ObjectMapper();

	public static Object fromString(final String json, final Class type)
	{
		try
		{
			// readValue reports parse and mapping errors as JsonProcessingException, a subtype of
			// IOException, so this catch covers them as well as I/O errors.
			return mapper.readValue(json, type);
		}
		catch(IOException ex)
		{
			throw new DriverException(ex);
		}
	}

	public static String toString(final Map map)
	{
		try
		{
			return mapper.writeValueAsString(map);
		}
		catch(Exception ex)
		{
			throw new DriverException(ex);
		}
	}

	public static String toString(final Object object)
	{
		try
		{
			return mapper.writeValueAsString(object);
		}
		catch(Exception ex)
		{
			throw new DriverException(ex);
		}
	}

	public static Map importFile(final String fileName)
	{
		try
		{
			// Reads the whole file as one JSON object; a top-level array cannot map to Map, so it
			// fails and surfaces as DriverException.
			return mapper.readValue(new File(fileName), Map.class);
		}
		catch(IOException ex)
		{
			throw new DriverException(ex);
		}
	}

	public static void exportFile(final String fileName, final List list)
	{
		try
		{
			mapper.writeValue(new FileWriter(fileName), list);
		}
		catch(IOException ex)
		{
			throw new DriverException(ex);
		}
	}

	public static void exportFile(final String fileName, final Map map)
	{
		try
		{
			mapper.writeValue(new FileWriter(fileName), map);
		}
		catch(IOException ex)
		{
			throw new DriverException(ex);
		}
	}

	/**
	 * Takes a pooled mapper, or creates a new one when the pool is empty.
	 */
	public static final ObjectMapper getMapper()
	{
		ObjectMapper mapper = objectMapperQueue.poll();
		if(mapper == null)
		{
			return new ObjectMapper();
		}
		return mapper;
	}

	/**
	 * Returns a mapper to the pool for later reuse.
	 */
	public static final void recycleMapper(ObjectMapper mapper)
	{
		objectMapperQueue.add(mapper);
	}
}
