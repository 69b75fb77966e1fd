// Stand-in for the driver's data source (see README): holds where the server is and opens
// IRISConnections to it over TCP. The stand-in server checks no credentials.
package com.cyvodex.jdbc;

import java.io.IOException;
import java.sql.SQLException;

public class IRISDataSource {
	private String user;
	private String password;
	private String serverName;
	private int portNumber;
	
	/**
	 * The stand-in always talks over TCP, so this setting has no effect.
	 */
	public void setSharedMemory(boolean sharedMemory) {
	}
	
	public IRISConnection getConnection(String user, String password) throws SQLException {
		try {
			return new IRISConnection(serverName, portNumber);
		} catch(IOException | ClassNotFoundException ex) {
			throw new SQLException("Unable to connect to "+serverName+":"+portNumber, ex);
		}
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user=user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password=password;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName=serverName;
	}
	
	public int getPortNumber() {
		return portNumber;
	}
	
	public void setPortNumber(int portNumber) {
		this.portNumber=portNumber;
	}
}
