package com.cyvodex.document.internal;

import java.util.List;
import java.util.Map;

/**
 * Internal use only.
 */
public class DBFormat
{
	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param map the map to serialize
	 * @return never returns normally
	 */
	public static byte[] serialize(final Map map)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param list the list to serialize
	 * @return never returns normally
	 */
	public static byte[] serialize(final List list)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param pojo the object to serialize
	 * @return never returns normally
	 */
	public static byte[] serialize(final Object pojo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param data the serialized data
	 * @return never returns normally
	 */
	public static Map deserializeMap(final byte[] data)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param data the serialized data
	 * @return never returns normally
	 */
	public static List deserializeList(final byte[] data)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Internal use only. Not supported; always throws {@link UnsupportedOperationException}.
	 *
	 * @param data the serialized data
	 * @return never returns normally
	 */
	public static Object deserialize(final byte[] data)
	{
		throw new UnsupportedOperationException();
	}
}
