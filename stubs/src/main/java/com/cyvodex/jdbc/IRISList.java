// Stand-in for the driver's list returned by the server (see README), indexed from 1.
package com.cyvodex.jdbc;

import java.util.List;

public class IRISList {
	private final List<Object> elements;
	
	IRISList(List<Object> elements) {
		this.elements=elements;
	}
	
	public int size() {
		return elements.size();
	}
	
	public Integer getInteger(int index) {
		Object value=elements.get(index-1);
		return value==null ? null : ((Number) value).intValue();
	}
}
