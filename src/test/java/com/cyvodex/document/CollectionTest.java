/*
 * Covers the Collection calls that list, size, rename and drop collections, insert with generated
 * or caller IDs, and read documents back by ID or in full. Each test takes a fresh name from
 * StandIn, so counts start at zero.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CollectionTest {

	@Test
	public void collectionsAreListedSizedRenamedAndDropped() {
		DataSource source=StandIn.dataSource();
		Collection collection=StandIn.collection();
		Collection other=StandIn.collection();
		String id=collection.insert(StandIn.person("Ada", 36));
		collection.insert(StandIn.person("Alan", 41));
		other.insert(StandIn.person("Grace", 45));
		// getCollections lists the names stored on the server behind the data source.
		List<String> names=Collection.getCollections(source);
		assertTrue(names.contains(collection.getName()));
		assertTrue(names.contains(other.getName()));
		assertEquals(2, collection.size());

		String oldName=collection.getName();
		String newName=StandIn.name();
		collection.rename(newName);
		assertEquals(newName, collection.getName());
		names=Collection.getCollections(source);
		assertFalse(names.contains(oldName));
		assertTrue(names.contains(newName));
		assertEquals("Ada", StandIn.object(Collection.getCollection(source, newName), id).getString("name"));
		// Getting a collection under the old name does not fail; it simply holds nothing.
		assertEquals(0, Collection.getCollection(source, oldName).size());
		// A name in use is refused by the server, and the handler keeps its name.
		assertThrows(RuntimeException.class, () -> collection.rename(other.getName()));
		assertEquals(newName, collection.getName());

		collection.drop();
		assertFalse(Collection.getCollections(source).contains(newName));
		// A dropped collection still answers size, with 0.
		assertEquals(0, collection.size());
	}

	@Test
	public void insertGeneratesIdsOrTakesTheCallers() {
		Collection collection=StandIn.collection();
		String first=collection.insert(StandIn.person("Ada", 36));
		String second=collection.insert(StandIn.person("Alan", 41));
		// Generated IDs must parse as a long, and parseLong throws if one does not.
		Long.parseLong(first);
		assertNotEquals(first, second);
		assertEquals("ada", collection.insert("ada", StandIn.person("Ada", 36)));
		// A second insert under the ID "ada" is refused, and the message names the clashing ID.
		RuntimeException inUse=assertThrows(RuntimeException.class, () -> collection.insert("ada", StandIn.person("Bob", 1)));
		assertTrue(inUse.getMessage().contains("ada"));
		assertEquals(3, collection.size());
	}

	@Test
	public void getReturnsStoredDocuments() {
		Collection collection=StandIn.collection();
		JSONObject ada=StandIn.person("Ada", 36).put("languages", new JSONArray().add("en").add(new JSONObject().put("x", 1.5)));
		String id=collection.insert(ada);
		// An array is stored as a document too; the getAll checks below read it back as
		// "[1,\"two\"]".
		collection.insert(new JSONArray().add(1).add("two"));
		JSONObject got=StandIn.object(collection, id);
		assertEquals(id, got.getID());
		// A freshly inserted document has version 1.
		assertEquals(1, got.getVersion());
		assertEquals(ada.toJSONString(), got.toJSONString());
		assertEquals(Integer.valueOf(36), got.getInteger("age"));
		assertNull(collection.get("missing"));
		assertThrows(IllegalArgumentException.class, () -> collection.get(""));

		List<Document> all=collection.getAll();
		assertEquals(2, all.size());
		// getAll returns documents in insertion order, so the object comes before the array;
		// streamAll is checked against the same order.
		assertEquals(id, all.get(0).getID());
		assertEquals(1, all.get(1).getVersion());
		assertEquals("[1,\"two\"]", all.get(1).toJSONString());
		assertEquals(all.stream().map(Document::getID).collect(Collectors.toList()),
				collection.streamAll().map(Document::getID).collect(Collectors.toList()));
	}
}
