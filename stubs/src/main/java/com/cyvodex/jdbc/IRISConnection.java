// Stand-in for the driver's connection (see README): one TCP socket to the stand-in server. Calls
// cross it as serialized Java arrays: a request {target, method, arguments}, a reply {kind, value}.
package com.cyvodex.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.SQLException;

public class IRISConnection {
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	private final String serverLocale;
	private final boolean serverUnicode;
	private boolean autoCommit=true;
	
	IRISConnection(String host, int port) throws IOException, ClassNotFoundException {
		socket=new Socket(host, port);
		out=new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
		in=new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		// The server tells its locale and whether it is Unicode as soon as the connection opens.
		Object[] hello=(Object[]) in.readObject();
		serverLocale=(String) hello[0];
		serverUnicode=(Boolean) hello[1];
	}
	
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if(socket.isClosed())
			throw new SQLException("Connection is closed.");
		this.autoCommit=autoCommit;
	}
	
	public boolean getAutoCommit() {
		return autoCommit;
	}
	
	public String getServerLocale() {
		return serverLocale;
	}
	
	public boolean isServerUnicode() {
		return serverUnicode;
	}
	
	public void close() throws SQLException {
		try {
			socket.close();
		} catch(IOException ex) {
			throw new SQLException(ex);
		}
	}
	
	synchronized Object[] exchange(Object[] request) {
		try {
			out.writeObject(request);
			out.flush();
			// Forget the objects written so far, so a reused array is sent again with its new content.
			out.reset();
			return (Object[]) in.readObject();
		} catch(IOException | ClassNotFoundException ex) {
			throw new IllegalStateException("Lost the connection to the server: "+ex, ex);
		}
	}
}
