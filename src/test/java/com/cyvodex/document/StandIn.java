package com.cyvodex.document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts the stand-in server from stubs/ once for all tests, in its own process, on a free port of
 * this machine, and hands out data sources and collections with names of their own.
 */
final class StandIn {
	private static int port=0;
	private static DataSource dataSource;
	private static int names=0;

	static synchronized DataSource newDataSource() {
		if(port==0) {
			try(ServerSocket socket=new ServerSocket(0)) {
				port=socket.getLocalPort();
			} catch(IOException ex) {
				throw new IllegalStateException(ex);
			}
			try {
				Process server=new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
						System.getProperty("java.class.path"), "com.cyvodex.standin.DocumentServer", Integer.toString(port))
						.redirectErrorStream(true).start();
				Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				String line=new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
				if(line==null || !line.startsWith("Listening"))
					throw new IllegalStateException("The stand-in server did not start: "+line);
			} catch(IOException ex) {
				throw new IllegalStateException(ex);
			}
		}
		DataSource source=DataSource.createDataSource();
		source.setServerName("localhost");
		source.setPortNumber(port);
		source.setUser("tester");
		source.setPassword("secret");
		return source;
	}

	static synchronized DataSource dataSource() {
		if(dataSource==null)
			dataSource=newDataSource();
		return dataSource;
	}

	static synchronized String name() {
		return "test"+(++names);
	}

	static Collection collection() {
		return Collection.getCollection(dataSource(), name());
	}

	/**
	 * A collection on a new data source of two connections, the first of which has lost its link
	 * to the server: the next call on it fails, and the call after that goes out on the other.
	 */
	static Collection lostConnectionCollection() {
		DataSource source=newDataSource();
		source.preStart(2);
		Collection collection=Collection.getCollection(source, name());
		Connection lost=source.getOmniConnection();
		Connection healthy=source.getOmniConnection();
		try {
			lost.close();
		} catch(SQLException ex) {
			throw new IllegalStateException(ex);
		}
		source.releaseConnection(lost);
		source.releaseConnection(healthy);
		return collection;
	}

	static JSONObject object(Collection collection, String id) {
		return (JSONObject) collection.get(id);
	}

	static JSONObject person(String name, int age) {
		return new JSONObject().put("name", name).put("age", age);
	}

	static List<Document> people(int count) {
		Document[] people=new Document[count];
		for(int i=0; i<count; i++)
			people[i]=person("p"+i, i);
		return Arrays.asList(people);
	}

	/**
	 * 300 people of about 1 KB each: a bulk write of them goes out in several chunks.
	 */
	static List<Document> largePeople() {
		List<Document> large=new ArrayList<>();
		String filler=String.join("", Collections.nCopies(1000, "x"));
		for(int i=0; i<300; i++)
			large.add(person(filler, i));
		return large;
	}
}
