// Stand-in for the document server (see README): listens on the port given as its only argument,
// on this machine, and answers the stand-in driver's calls from the in-memory Store. Run as
// java com.cyvodex.standin.DocumentServer PORT
package com.cyvodex.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentServer {
	static final String SERVER_CLASS="%DataModel.Document.Server";
	static final String SYSTEM_CLASS="%SYSTEM.document";
	static final String LOCALE="en_US";
	
	private static final Store store=new Store();
	
	/**
	 * An object that lives on the server; the driver holds it by its number in the connection's table.
	 */
	interface ServerObject {
		Object invoke(String method, Object[] args);
	}
	
	public static void main(String[] args) throws IOException {
		try(ServerSocket server=new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("localhost"))) {
			System.out.println("Listening on port "+server.getLocalPort());
			while(true) {
				Socket socket=server.accept();
				Thread session=new Thread(() -> serve(socket));
				session.setDaemon(true);
				session.start();
			}
		}
	}
	
	/**
	 * A connection that never sends a call, such as the idle second socket of the library's
	 * Connection, waits here until it closes.
	 */
	private static void serve(Socket socket) {
		List<ServerObject> objects=new ArrayList<>();
		try(socket) {
			ObjectOutputStream out=new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeObject(new Object[] {LOCALE, true});
			out.flush();
			ObjectInputStream in=new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while(true) {
				Object[] request=(Object[]) in.readObject();
				Object[] reply;
				try {
					Object result=call(objects, request[0], (String) request[1], (Object[]) request[2]);
					if(result instanceof ServerObject) {
						objects.add((ServerObject) result);
						reply=new Object[] {1, objects.size()-1};
					}
					else
						reply=new Object[] {0, result};
				} catch(Exception ex) {
					reply=new Object[] {2, ex.getMessage()==null ? ex.toString() : ex.getMessage()};
				}
				out.writeObject(reply);
				out.flush();
				out.reset();
			}
		} catch(IOException | ClassNotFoundException closed) {
			// The driver closed the connection.
		}
	}
	
	private static Object call(List<ServerObject> objects, Object target, String method, Object[] args) throws Exception {
		if(target instanceof Integer)
			return objects.get((Integer) target).invoke(method, args);
		if(SERVER_CLASS.equals(target))
			return store.call(method, args);
		if(SYSTEM_CLASS.equals(target) && method.equals("get"))
			return collectionObject((String) args[0]);
		throw new IllegalArgumentException("Unknown class method: "+target+"."+method);
	}
	
	/**
	 * The collection's iterator() walks its ids as they are at that moment; next() returns an entry
	 * whose get("key") is the id, or null past the end.
	 */
	private static ServerObject collectionObject(String name) {
		return (method, args) -> {
			check(method, "iterator");
			Iterator<String> ids=store.ids(name).iterator();
			return (ServerObject) (iteratorMethod, iteratorArgs) -> {
				if(iteratorMethod.equals("hasNext"))
					return ids.hasNext();
				check(iteratorMethod, "next");
				if(!ids.hasNext())
					return null;
				String id=ids.next();
				return (ServerObject) (entryMethod, entryArgs) -> {
					check(entryMethod, "get");
					return "key".equals(entryArgs[0]) ? id : null;
				};
			};
		};
	}
	
	private static void check(String method, String expected) {
		if(!method.equals(expected))
			throw new IllegalArgumentException("Unknown method: "+method);
	}
}
