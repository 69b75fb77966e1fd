// Stand-in for the driver's entry point of server calls (see README): calls class methods of the
// stand-in server, and methods of the server objects that IRISObject stands for.
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.List;

public class IRIS {
	static final int REPLY_VALUE=0;
	static final int REPLY_OBJECT=1;
	static final int REPLY_ERROR=2;
	
	private final IRISConnection connection;
	
	private IRIS(IRISConnection connection) {
		this.connection=connection;
	}
	
	public static IRIS createIRIS(IRISConnection connection) throws SQLException {
		return new IRIS(connection);
	}
	
	public Long classMethodLong(String className, String methodName, Object... args) {
		return (Long) invoke(className, methodName, args);
	}
	
	@SuppressWarnings("unchecked")
	public IRISList classMethodIRISList(String className, String methodName, Object... args) {
		return new IRISList((List<Object>) invoke(className, methodName, args));
	}
	
	public byte[] classMethodBytes(String className, String methodName, Object... args) {
		return (byte[]) invoke(className, methodName, args);
	}
	
	public Object classMethodObject(String className, String methodName, Object... args) {
		return invoke(className, methodName, args);
	}
	
	public void classMethodVoid(String className, String methodName, Object... args) {
		invoke(className, methodName, args);
	}
	
	/**
	 * The target is a class name, or the number of a server object. A ListWriter argument is sent as
	 * its encoded bytes, and a server error is thrown as an unchecked exception with its message.
	 */
	Object invoke(Object target, String methodName, Object[] args) {
		Object[] arguments=args.clone();
		for(int i=0; i<arguments.length; i++)
			if(arguments[i] instanceof ListWriter)
				arguments[i]=((ListWriter) arguments[i]).getData();
		Object[] reply=connection.exchange(new Object[] {target, methodName, arguments});
		switch((Integer) reply[0]) {
		case REPLY_OBJECT:
			return new IRISObject(this, (Integer) reply[1]);
		case REPLY_ERROR:
			throw new IllegalStateException((String) reply[1]);
		default:
			return reply[1];
		}
	}
}
