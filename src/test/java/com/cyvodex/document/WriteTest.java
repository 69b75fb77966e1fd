/*
 * Checks the write calls of Collection: its options, and insert, upsert, replace and remove of one
 * or many documents. It also checks a dedicated connection used beside a DataSource pool. In a
 * BulkResponse the ids and the per-document status strings line up with the input. The tests
 * expect "0" for success, "-1" for an id already in use and "-2" for a stale version. With the
 * write option set to unacknowledged, single and bulk writes return null, yet the stored data
 * still changes.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WriteTest {

	@Test
	public void optionsAreKeptAndUnacknowledgedWritesStillHappen() throws Exception {
		Collection collection=StandIn.collection();
		// A new collection starts with acknowledged writes.
		assertEquals(Collection.WRITE_ACKNOWLEDGED, collection.getOption(Collection.OPTION_WRITE));
		collection.setOption(Collection.OPTION_TERMINATE_BULK_ON_ERROR, Collection.TERMINATE_BULK_ON_ERROR_FALSE);
		assertEquals(Collection.TERMINATE_BULK_ON_ERROR_FALSE, collection.getOption(Collection.OPTION_TERMINATE_BULK_ON_ERROR));
		// Option 7 is refused both when setting and when reading.
		assertThrows(DriverException.class, () -> collection.setOption(7, 0));
		assertThrows(DriverException.class, () -> collection.getOption(7));

		collection.setOption(Collection.OPTION_GET_GENERATED_IDS, Collection.GET_GENERATED_IDS_FALSE);
		assertEquals(Collection.GET_GENERATED_IDS_FALSE, collection.getOption(Collection.OPTION_GET_GENERATED_IDS));
		// Without generated ids, the response lists no ids but still gives one "0" status per
		// document.
		BulkResponse statuses=collection.insert(StandIn.people(2));
		assertEquals(Collections.emptyList(), statuses.getIds());
		assertEquals(Arrays.asList("0", "0"), statuses.getErrors());

		collection.setOption(Collection.OPTION_WRITE, Collection.WRITE_UNACKNOWLEDGED);
		assertEquals(Collection.WRITE_UNACKNOWLEDGED, collection.getOption(Collection.OPTION_WRITE));
		assertNull(collection.insert(StandIn.person("Ada", 36)));
		// The two bulk documents plus Ada make 3, even though the call returned null.
		assertEquals(3, collection.size());
		assertNull(collection.upsert("ada", StandIn.person("Ada", 37)));
		assertNull(collection.replace("ada", StandIn.person("Ada", 38)));
		// The unacknowledged upsert created "ada", and the replace changed its age to 38.
		assertEquals(Integer.valueOf(38), StandIn.object(collection, "ada").getInteger("age"));
		assertNull(collection.remove("ada"));
		assertNull(collection.get("ada"));
		assertNull(collection.insert(StandIn.people(2)));
		// After "ada" is removed, 3 documents remain, and the two new ones make 5.
		assertEquals(5, collection.size());
	}

	@Test
	public void insertManyPairsIdsWithDocuments() {
		Collection collection=StandIn.collection();
		// Past 500 documents the list goes through a parallel stream.
		BulkResponse response=collection.insert(StandIn.people(600));
		List<String> ids=response.getIds();
		assertEquals(600, ids.size());
		assertEquals(Collections.nCopies(600, "0"), response.getErrors());
		// The id at position i holds the document of age i, so the input order is kept on the
		// parallel path too.
		for(int i=0; i<600; i++)
			assertEquals(Integer.valueOf(i), StandIn.object(collection, ids.get(i)).getInteger("age"));

		// Explicit ids pair with documents by position, and the result gives one status per pair.
		assertEquals(Arrays.asList("0", "0"), collection.insert(Arrays.asList("a", "b"), StandIn.people(2)));
		// "a" is already in use, so it gets "-1", while "c" is stored.
		assertEquals(Arrays.asList("-1", "0"), collection.insert(Arrays.asList("a", "c"), StandIn.people(2)));
		// One id for two documents is refused.
		assertThrows(DriverException.class, () -> collection.insert(Arrays.asList("d"), StandIn.people(2)));
	}

	@Test
	public void insertManyReportsAFailedServerCall() {
		Collection collection=StandIn.lostConnectionCollection();
		assertThrows(IllegalStateException.class, () -> collection.insert(StandIn.people(2)));
		// The failed call leaves nothing stored.
		assertEquals(0, collection.size());

		// About 300 KB: the first of several chunks fails, and no later chunk goes out.
		Collection chunked=StandIn.lostConnectionCollection();
		assertThrows(IllegalStateException.class, () -> chunked.insert(StandIn.largePeople()));
		assertEquals(0, chunked.size());
	}

	@Test
	public void upsertInsertsOrReplacesByVersion() throws Exception {
		Collection collection=StandIn.collection();
		String id=collection.upsert(StandIn.person("Ada", 36));
		Document stored=collection.get(id);
		// An upsert of a document that has no id inserts it at version 1.
		assertEquals(1, stored.getVersion());
		((JSONObject) stored).put("age", 37);
		// The id stays the same and the version goes to 2.
		assertEquals(id, collection.upsert(stored));
		Document changed=collection.get(id);
		assertEquals(2, changed.getVersion());
		assertEquals(Integer.valueOf(37), ((JSONObject) changed).getInteger("age"));
		// stored still holds version 1.
		assertThrows(RuntimeException.class, () -> collection.upsert(stored));
		// The bulk form reports the stale version as status "-2" instead of throwing.
		assertEquals(Arrays.asList("-2"), collection.upsert(Arrays.asList(stored)).getErrors());

		// About 300 KB: the request goes out in several chunks.
		BulkResponse response=collection.upsert(StandIn.largePeople());
		assertEquals(300, response.getIds().size());
		// The 300 new documents plus Ada from above make 301.
		assertEquals(301, collection.size());
		assertEquals(Integer.valueOf(299), StandIn.object(collection, response.getIds().get(299)).getInteger("age"));
	}

	@Test
	public void replaceOneAndMany() {
		Collection collection=StandIn.collection();
		String first=collection.insert(StandIn.person("Ada", 36));
		String second=collection.insert(StandIn.person("Alan", 41));
		assertTrue(collection.replace(first, StandIn.person("Ada", 37)));
		assertEquals(2, collection.get(first).getVersion());
		assertFalse(collection.replace("missing", StandIn.person("Nobody", 0)));
		// Ids and documents pair by position. "missing" fails, and first receives the third
		// document of people(3), named p2.
		assertEquals(Arrays.asList(true, false, true), collection.replace(Arrays.asList(second, "missing", first), StandIn.people(3)));
		assertEquals("p2", StandIn.object(collection, first).getString("name"));
	}

	@Test
	public void removeByIdDocumentAndMany() {
		Collection collection=StandIn.collection();
		String id=collection.insert(StandIn.person("Ada", 36));
		assertTrue(collection.remove(id));
		// A second remove finds nothing and returns false.
		assertFalse(collection.remove(id));

		Document old=collection.get(collection.insert(StandIn.person("Alan", 41)));
		collection.replace(old.getID(), StandIn.person("Alan", 42));
		// old still carries version 1, but the stored document is at version 2 after the replace,
		// so removing by old fails. The freshly read document succeeds.
		assertFalse(collection.remove(old));
		assertTrue(collection.remove(collection.get(old.getID())));

		List<String> ids=collection.insert(StandIn.people(300)).getIds();
		List<String> mixed=new ArrayList<>();
		for(String stored : ids) {
			mixed.add(stored);
			mixed.add("missing"+stored);
		}
		// Each real id is followed by a made-up one, so even positions succeed and odd ones fail.
		List<Boolean> removed=collection.remove(mixed);
		assertEquals(600, removed.size());
		for(int i=0; i<600; i++)
			assertEquals(i%2==0, removed.get(i));
		assertEquals(0, collection.size());
	}

	@Test
	public void dedicatedConnectionIsNeverHandedToThePool() {
		DataSource source=StandIn.newDataSource();
		source.preStart(1);
		Connection connection=source.getOmniConnection();
		Collection collection=Collection.getCollection(connection, StandIn.name());
		String id=collection.insert(StandIn.person("Ada", 36));
		assertEquals("Ada", StandIn.object(collection, id).getString("name"));
		// The connection taken with getOmniConnection does not count in the pool's size.
		assertEquals(0, source.getSize());

		Collection pooled=Collection.getCollection(source, collection.getName());
		source.resize(0);
		// With the pool resized to 0, the pooled collection can only work through the dedicated
		// connection. After the call the pool still holds none, so the connection was not handed
		// to it.
		pooled.setDedicatedConnection(connection);
		// This collection has the same name, so it sees the one document inserted above.
		assertEquals(1, pooled.size());
		assertEquals(0, source.getSize());
		source.close();
	}
}
