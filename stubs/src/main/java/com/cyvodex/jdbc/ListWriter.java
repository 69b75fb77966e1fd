// Stand-in for the driver's list writer (see README): the typed list encoding of every bulk request
// and reply. Each element is a type byte followed by its value; strings and bytes carry their length.
package com.cyvodex.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

public class ListWriter {
	static final byte NULL=0;
	static final byte STRING=1;
	static final byte INT=2;
	static final byte LONG=3;
	static final byte BOOLEAN=4;
	static final byte DOUBLE=5;
	static final byte BYTES=6;
	
	private byte[] buffer;
	private int length=0;
	
	public ListWriter() {
		this(64, null);
	}
	
	public ListWriter(String locale) {
		this(64, locale);
	}
	
	/**
	 * The locale is not used: the stand-in always encodes text as UTF-8.
	 */
	public ListWriter(int initialSize, String locale) {
		buffer=new byte[Math.max(initialSize, 16)];
	}
	
	public void setList(byte[] data) {
		length=0;
		if(data!=null)
			append(data);
	}
	
	public void clearList() {
		length=0;
	}
	
	public void set(String value) throws SQLException {
		if(value==null)
			setNull();
		else
			add(STRING, value.getBytes(StandardCharsets.UTF_8));
	}
	
	public void set(int value) throws SQLException {
		append(ByteBuffer.allocate(5).put(INT).putInt(value).array());
	}
	
	public void set(long value) throws SQLException {
		append(ByteBuffer.allocate(9).put(LONG).putLong(value).array());
	}
	
	public void set(boolean value) throws SQLException {
		append(new byte[] {BOOLEAN, (byte) (value ? 1 : 0)});
	}
	
	public void setObject(Object value) throws SQLException {
		if(value==null || value instanceof String)
			set((String) value);
		else if(value instanceof Boolean)
			set((boolean) (Boolean) value);
		else if(value instanceof Integer)
			set((int) (Integer) value);
		else if(value instanceof Long)
			set((long) (Long) value);
		else if(value instanceof Double || value instanceof Float)
			append(ByteBuffer.allocate(9).put(DOUBLE).putDouble(((Number) value).doubleValue()).array());
		else if(value instanceof Date)
			set(value.toString());
		else if(value instanceof byte[])
			add(BYTES, (byte[]) value);
		else
			throw new SQLException("Unsupported list element: "+value.getClass().getName());
	}
	
	public void setNull() {
		append(new byte[] {NULL});
	}
	
	public byte[] getData() {
		return Arrays.copyOf(buffer, length);
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	
	public int getLength() {
		return length;
	}
	
	private void add(byte type, byte[] value) {
		append(ByteBuffer.allocate(5).put(type).putInt(value.length).array());
		append(value);
	}
	
	private void append(byte[] bytes) {
		if(length+bytes.length>buffer.length)
			buffer=Arrays.copyOf(buffer, Math.max(buffer.length*2, length+bytes.length));
		System.arraycopy(bytes, 0, buffer, length, bytes.length);
		length+=bytes.length;
	}
}
