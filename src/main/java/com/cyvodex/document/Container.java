/*
 * Base for server-backed containers. It holds a container name and either a dedicated Connection
 * or a DataSource pool. Each server call borrows a connection through getConnection, invokes a
 * class method on SERVER_NAME named "D" plus a message code, and returns the connection in a
 * finally block through releaseConnection. The server's locale and Unicode flag are read once at
 * construction, and the locale is used to build list writers. Those writers are pooled in a static
 * queue that every container shares.
 */
package com.cyvodex.document;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Container {
	/**
	 * The code method name is built as "D" plus a message code, so MESSAGE_EXECUTE_BATCH_SINGLE
	 * (29) calls method "D29" on this class.
	 */
	protected static final String SERVER_NAME="%DataModel.Document.Server";
	
	/**
	 * Each code below is turned into a server method name, so a code must name a method that
	 * exists on SERVER_NAME.
	 */
	protected static final int MESSAGE_COLLECTIONS_GET_COLLECTIONS=10;
	protected static final int MESSAGE_COLLECTION_SIZE=11;
	protected static final int MESSAGE_COLLECTION_DROP=12;
	protected static final int MESSAGE_COLLECTION_RENAME=13;
	public static final int MESSAGE_COLLECTION_GET_DOCUMENT=14;
	protected static final int MESSAGE_COLLECTION_GET_ALL_DOCUMENTS=15;
	protected static final int MESSAGE_COLLECTION_UPSERT_DOCUMENT=16;
	protected static final int MESSAGE_COLLECTION_UPSERT_DOCUMENTS=17;
	protected static final int MESSAGE_COLLECTION_REMOVE_DOCUMENT=18;
	protected static final int MESSAGE_COLLECTION_REMOVE_DOCUMENTS=19;
	protected static final int MESSAGE_COLLECTION_REPLACE_DOCUMENT=20;
	protected static final int MESSAGE_COLLECTION_REPLACE_DOCUMENTS=21;
	protected static final int MESSAGE_COLLECTION_INSERT_DOCUMENTS_NO_IDS=22;
	protected static final int MESSAGE_COLLECTION_INSERT_DOCUMENT_NO_ID=23;
	protected static final int MESSAGE_COLLECTION_INSERT_DOCUMENT=24;
	protected static final int MESSAGE_COLLECTION_INSERT_DOCUMENTS=25;
	public static final int MESSAGE_COLLECTION_QUERY_EXECUTE=26;
	protected static final int MESSAGE_COLLECTION_SHORTHAND_QUERY_EXECUTE=27;
	protected static final int MESSAGE_EXECUTE_BATCH_SINGLE=29;
	protected static final int MESSAGE_EXECUTE_BATCH_MULTIPLE=30;
	protected static final int MESSAGE_COLLECTION_CREATE_INDEX=31;
	protected static final int MESSAGE_COLLECTION_DROP_INDEX=32;
	protected static final int MESSAGE_COLLECTION_CHECK_INDEX=33;
	protected static final int MESSAGE_COLLECTION_GET_INDICES=34;
	protected static final int MESSAGE_COLLECTION_GET_INDEX_DEFINITION=35;
	protected static final int MESSAGE_COLLECTION_UPDATE_RESTRICTION=36;
	protected static final int MESSAGE_COLLECTION_DELETE_RESTRICTION=37;
	protected static final int MESSAGE_COLLECTION_UPDATE_ONE=38;
	
	//Key-value messages
	protected static final int MESSAGE_KEY_VALUE_GET_BINS=50;
	protected static final int MESSAGE_KEY_VALUE_BIN_IS_EMPTY=51;
	public static final int MESSAGE_KEY_VALUE_BIN_CONTAINS_KEY=52;
	protected static final int MESSAGE_KEY_VALUE_BIN_DROP=53;
	public static final int MESSAGE_KEY_VALUE_BIN_GET_ALL_KEYS=54;
	protected static final int MESSAGE_KEY_VALUE_BIN_GET=55;
	protected static final int MESSAGE_KEY_VALUE_BIN_PUT=56;
	protected static final int MESSAGE_KEY_VALUE_BIN_PUT_IF_ABSENT=57;
	public static final int MESSAGE_KEY_VALUE_BIN_REMOVE=58;
	protected static final int MESSAGE_KEY_VALUE_BIN_REPLACE=59;
	public static final int MESSAGE_KEY_VALUE_LIST_SIZE=60;
	public static final int MESSAGE_KEY_VALUE_LIST_ADD=61;
	public static final int MESSAGE_KEY_VALUE_LIST_SET=62;
	public static final int MESSAGE_KEY_VALUE_LIST_REMOVE_VALUE=63;
	public static final int MESSAGE_KEY_VALUE_LIST_REMOVE_VALUES=64;
	public static final int MESSAGE_KEY_VALUE_LIST_REMOVE_INDEX=65;
	public static final int MESSAGE_KEY_VALUE_MAP_PUT=66;
	
	//Graph messages
	protected static final int MESSAGE_GRAPH_ADD_EDGE=80;
	protected static final int MESSAGE_GRAPH_REMOVE_VERTEX=81;
	protected static final int MESSAGE_GRAPH_REMOVE_EDGE=82;
	
	
	/**
	 * Because this queue is static, writers are shared across every container instance and thread.
	 * ConcurrentLinkedQueue allows concurrent poll and add without locking.
	 */
	protected static final ConcurrentLinkedQueue<ListWriter> vListQueue=new ConcurrentLinkedQueue<ListWriter>();
	
	protected String name;
	protected String serverLocale=null;
	protected boolean isUnicode=true;
	protected Connection dedicatedConnection=null; //Used instead of the data source's pool when set.
	protected DataSource dataSource=null;
	
	/**
	 * Here serverLocale still holds its initial null, so the locale and Unicode flag are always
	 * read from the given connection.
	 */
	public Container(Connection connection, String containerName) {
		dedicatedConnection=connection;
		name=containerName;
		if(serverLocale==null) {
			serverLocale=connection.getServerLocale();
			isUnicode=connection.isServerUnicode();
		}
	}
	
	public Container(DataSource ds, String containerName) {
		// dataSource must be set before releaseConnection runs below, because with no dedicated
		// connection that call returns the borrowed connection to dataSource. The connection is
		// borrowed only to read the locale and is handed back at once.
		dataSource=ds;
		name=containerName;
		if(serverLocale==null) {
			Connection connection=ds.getOmniConnection();
			serverLocale=connection.getServerLocale();
			isUnicode=connection.isServerUnicode();
			releaseConnection(connection);
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}
	
	/**
	 * The connection goes back in the finally block, so a failing call still releases a pooled
	 * connection.
	 */
	public Long serverLong(int method, Object... args) {
		Connection connection=getConnection();
		try {
			return connection.getIris().classMethodLong(SERVER_NAME, "D"+ method, args);
		} finally {
			releaseConnection(connection);
		}
	}
	
	public final String serverString(int method, Object... args) {
		Object object=serverObject(method, args);
		if(object==null) return null;
		return object.toString();
	}
	
	/**
	 * Maps the numeric reply to a Boolean: null stays null, 0 becomes false, and any other value
	 * such as 1 becomes true.
	 */
	public Boolean serverBoolean(int method, Object... args) {
		Long l=serverLong(method, args);
		if(l==null) return null;
		return l!=0;
	}
	
	
	/**
	 * The reply holds a count followed by that many strings. A read error is swallowed, so the
	 * list holds whatever was read before it, which may be nothing.
	 */
	protected List<String> serverList(int method, Object... args) {
		List<String> list=new ArrayList<String>();
		ListReader vList=serverVList(method, args);
		try {
			int items=vList.getInt();
			for(int i=0; i<items; i++)
				list.add(vList.getString());
		} catch (Exception ignored){}
		return list;
	}
	
	/**
	 * Same reading as the method above, but it appends into the caller's list and returns that
	 * same list.
	 */
	protected List<String> serverList(int method, List<String> list, Object... args) {
		ListReader vList=serverVList(method, args);
		try {
			int items=vList.getInt();
			for(int i=0; i<items; i++)
				list.add(vList.getString());
		} catch (Exception ignored){}
		return list;
	}
	
	/**
	 * Reuses a pooled writer when one is free. Otherwise it creates one with the server locale,
	 * passing null when the locale is unknown. In both cases the writer is loaded with byteArray.
	 */
	protected final ListWriter getVList(byte[] byteArray) {
		ListWriter vList=vListQueue.poll();
		if(vList==null)
		{
			if(serverLocale==null) {
				vList=new ListWriter(null);
				vList.setList(byteArray);
			}
			else {
				vList=new ListWriter(serverLocale);
				vList.setList(byteArray);
			}
		}
		else {
			vList.setList(byteArray);
		}
		return vList;
	}
	
	/**
	 * The reader is built from the writer's content before the writer is cleared and put back in
	 * the pool for reuse.
	 */
	protected final ListReader getVListRead(byte[] byteArray) {
		ListWriter vList=getVList(byteArray);
		ListReader listReader=new ListReader(vList);
		recycleVList(vList);
		return listReader;
	}
	
	/**
	 * Returns an empty writer, either pooled or new. It can be given back with recycleVList.
	 */
	protected final ListWriter getVList() {
		ListWriter vList=vListQueue.poll();
		if(vList==null)
		{
			if(serverLocale==null) {
				return new ListWriter(null);
			}
			else {
				return new ListWriter(serverLocale);
			}
		}
		else {
			return vList;
		}
	}
	
	protected final void recycleVList(ListWriter vList) {
		// The writer is cleared before it is queued, so the next getVList caller gets it empty.
		vList.clearList();
		vListQueue.add(vList);
	}
	
	protected static void isNull(Object object, String name) {
		if(object==null) throw new IllegalArgumentException(name+" cannot be null.");
	}

	/**
	 * A null id passes this check; only the empty string is rejected, unlike isNullOrEmpty.
	 */
	protected static void isEmpty(String id) {
		if(id!=null && id.equals("")) throw new IllegalArgumentException("id cannot be empty string.");
	}

	protected static void isNullOrEmpty(String value, String text) {
		if(value==null || value.equals("")) throw new IllegalArgumentException(text+" cannot be null or empty string.");
	}
	
	/**
	 * For name Bin, keys {"a","b"} and mapKey "m", the result is ^Bin("a","b","m"). Each key is
	 * followed by a comma, and mapKey closes the list.
	 */
	public final String setGlobalTarget(String[] keys, String mapKey) {
		String target="^"+name+"(";
		for(String key:keys)
			target+="\""+key+"\",";
		target+="\""+mapKey+"\")";
		return target;
	}
	
	public final String setGlobalTarget(String[] keys) {
		String target="^"+name+"(";
		for(String key:keys)
			target+="\""+key+"\",";
		// Drops the trailing comma after the last key, so name Bin with keys {"a","b"} gives
		// ^Bin("a","b").
		target=target.substring(0, target.length()-1);
		target+=")";
		return target;
	}

	private Connection getConnection() {
		// A dedicated connection takes priority. Only when none is set does the call borrow a
		// connection from the pool.
		if(dedicatedConnection==null) {
			return dataSource.getOmniConnection();
		}
		return dedicatedConnection;
	}
	
	private void releaseConnection(Connection connection) {
		// Only pooled connections are handed back. A dedicated connection stays open and owned by
		// this container.
		if(dedicatedConnection==null) {
			dataSource.releaseConnection(connection);
		}
	}

	public IRISList serverIRISList(int method, Object... args) {
		Connection connection=getConnection();
		try {
			return connection.getIris().classMethodIRISList(SERVER_NAME, "D"+method, args);
		} finally {
			releaseConnection(connection);
		}
	}

	public ListReader serverVList(int method, Object... args) {
		Connection connection=getConnection();
		try {
			// The raw reply bytes are decoded into a ListReader through the shared writer pool.
			return getVListRead(connection.getIris().classMethodBytes(SERVER_NAME, "D"+method, args));
		} finally {
			releaseConnection(connection);
		}
	}
	
	public Object serverObject(int method, Object... args) {
		Connection connection=getConnection();
		try {
			return connection.getIris().classMethodObject(SERVER_NAME, "D"+method, args);
		} finally {
			releaseConnection(connection);
		}
	}
	
	public final void serverVoid(int method, Object... args) {
		Connection connection=getConnection();
		try {
			connection.getIris().classMethodVoid(SERVER_NAME, "D" + method, args);
		} finally {
			releaseConnection(connection);
		}
	}
	
	protected void serverNoReply(int method, Object... args) {
		Connection connection=getConnection();
		try {
			connection.getIris().classMethodVoid(SERVER_NAME, "D" + method, args);
		} finally {
			releaseConnection(connection);
		}
	}
	
	
	protected IRIS serverGetIris() {
    	Connection connection = getConnection();
    	IRIS iris = connection.getIris();
    	// The connection stays reserved as this container's dedicated connection, so no other
    	// caller borrows it while the IRIS is in use; releaseIris hands it back to the pool.
    	dedicatedConnection = connection;
    	return iris;
	}

	/**
	 * Hands back to the pool the connection that serverGetIris reserved from it.
	 */
	protected void releaseIris() {
		// A container built on a dedicated connection has a null dataSource, so nothing is
		// released, and the caller's connection is never handed to a pool.
		if(dataSource!=null && dedicatedConnection!=null) {
			dataSource.releaseConnection(dedicatedConnection);
			dedicatedConnection=null;
		}
	}

}
