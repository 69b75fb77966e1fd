// Stand-in for the driver's list reader (see README): reads the elements that a ListWriter holds, in order.
package com.cyvodex.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class ListReader {
	private final ByteBuffer data;
	
	/**
	 * Takes a copy of what the writer holds now, so the writer may be cleared and reused at once.
	 */
	public ListReader(ListWriter writer) {
		data=ByteBuffer.wrap(writer.getData());
	}
	
	public int getInt() throws SQLException {
		Object value=getObject();
		if(value==null)
			return 0;
		if(value instanceof Number)
			return ((Number) value).intValue();
		if(value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		try {
			return Integer.parseInt(getText(value));
		} catch(NumberFormatException ex) {
			throw new SQLException("Not a number: "+value);
		}
	}
	
	public String getString() throws SQLException {
		Object value=getObject();
		return value==null ? null : getText(value);
	}
	
	/**
	 * Used by the stand-in server: tells whether another element follows.
	 */
	public boolean hasMore() {
		return data.hasRemaining();
	}
	
	/**
	 * Used by the stand-in server: the next element as null, String, Integer, Long, Boolean, Double or
	 * byte[].
	 */
	public Object getObject() throws SQLException {
		if(!data.hasRemaining())
			throw new SQLException("Read past the end of the list.");
		byte type=data.get();
		switch(type) {
		case ListWriter.NULL:
			return null;
		case ListWriter.STRING:
			return new String(getBytes(), StandardCharsets.UTF_8);
		case ListWriter.INT:
			return data.getInt();
		case ListWriter.LONG:
			return data.getLong();
		case ListWriter.BOOLEAN:
			return data.get()!=0;
		case ListWriter.DOUBLE:
			return data.getDouble();
		case ListWriter.BYTES:
			return getBytes();
		default:
			throw new SQLException("Unknown list element type: "+type);
		}
	}
	
	private byte[] getBytes() {
		byte[] bytes=new byte[data.getInt()];
		data.get(bytes);
		return bytes;
	}
	
	private static String getText(Object value) {
		if(value instanceof byte[])
			return new String((byte[]) value, StandardCharsets.UTF_8);
		return value.toString();
	}
}
