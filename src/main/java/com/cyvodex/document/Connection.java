package com.cyvodex.document;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;

/**
 * Provides a connection to the server that enables various types of operations.
 * It wraps an {@link IRISConnection} together with an {@link IRIS} instance created from it.
 */
public class Connection {
	private final ByteBuffer byteBuffer;
	private final DataSource dataSource;
	private final ByteBuffer headerBuffer=ByteBuffer.allocate(14);
	private final IRIS iris;
	private final IRISConnection irisConnection;
	private Socket socket=null;
	
	protected SocketChannel socketChannel;
	
	Connection(DataSource ds, IRISConnection irisConnection) throws SQLException, IOException {
		this.irisConnection=irisConnection;
		iris=IRIS.createIRIS(irisConnection);
		dataSource=ds;
		// Each connection allocates a 50,000,000-byte heap buffer up front, about 50 MB per
		// connection.
		byteBuffer=ByteBuffer.allocate(50000000);
		// This opens a second socket to the same host and port as the data source, alongside the
		// IRIS connection. Failure throws IOException from the constructor.
		socketChannel=SocketChannel.open(new InetSocketAddress(ds.getServerName(), ds.getPortNumber()));
		socket=socketChannel.socket();
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
	
	public com.cyvodex.jdbc.IRIS getIris() {
		return iris;
	}
	
	public void beginTransaction() {
		try {
			// This only turns off autocommit. The SQLException is rethrown unchecked as
			// DriverException.
			irisConnection.setAutoCommit(false);
		}
		catch(SQLException ex) {
			throw new DriverException(ex);
		}
	}
	
	/**
	 *  Gets the server's locale name.
	 * @return The server's locale name.
	 */
	public String getServerLocale(){
		return irisConnection.getServerLocale();
	}
	
	/**
	 * Is the server Unicode enabled.
	 * @return {@code true} if the server is Unicode enabled. Else {@code false}.
	 */
	public boolean isServerUnicode() {
		return irisConnection.isServerUnicode();
	}


	/**
	 * Closes the specific connection that is no longer required.
	 * @throws SQLException If closing the underlying connection or the second socket fails.
	 */
	public void close() throws SQLException {
		irisConnection.close();
		try {
			socketChannel.close();
		}
		catch(IOException ex) {
			throw new SQLException(ex);
		}
	}
}
