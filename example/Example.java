/*
 * Connects to a document server on localhost at the port given as the first argument, writing
 * through a pool of two connections. It stores three people in the "people" collection, two under
 * generated IDs and one under the caller's ID "grace". It then reads the first person back by ID,
 * prints the size and every document, and closes the data source.
 */
import com.cyvodex.document.Collection;
import com.cyvodex.document.DataSource;
import com.cyvodex.document.Document;
import com.cyvodex.document.JSONObject;

/**
 * The README's example: a caller's part against a server on localhost at the port given.
 */
public class Example {
	public static void main(String[] args) {
		DataSource dataSource=DataSource.createDataSource();
		dataSource.setServerName("localhost");
		// The port must come as the first argument; without it args[0] throws before anything is
		// opened.
		dataSource.setPortNumber(Integer.parseInt(args[0]));
		dataSource.setUser("example");
		dataSource.setPassword("example");
		dataSource.preStart(2);

		Collection people=Collection.getCollection(dataSource, "people");
		// insert without an ID returns the ID the server generated, which the get below needs.
		String id=people.insert(new JSONObject().put("name", "Ada").put("age", 36));
		people.insert(new JSONObject().put("name", "Alan").put("age", 41));
		people.insert("grace", new JSONObject().put("name", "Grace").put("age", 45));

		Document ada=people.get(id);
		System.out.println("Got "+ada.getID()+" (version "+ada.getVersion()+"): "+ada.toJSONString());
		System.out.println("The collection holds "+people.size()+" documents:");
		for(Document document : people.getAll())
			System.out.println(document.getID()+" "+document.toJSONString());
		dataSource.close();
	}
}
