// Stand-in for the driver's handle to an object that lives on the server (see README).
package com.cyvodex.jdbc;

public class IRISObject {
	private final IRIS iris;
	private final int handle;
	
	IRISObject(IRIS iris, int handle) {
		this.iris=iris;
		this.handle=handle;
	}
	
	public Object invokeObject(String methodName, Object... args) {
		return iris.invoke(handle, methodName, args);
	}
	
	public String invokeString(String methodName, Object... args) {
		return (String) invokeObject(methodName, args);
	}
	
	public boolean invokeBoolean(String methodName, Object... args) {
		return (Boolean) invokeObject(methodName, args);
	}
}
