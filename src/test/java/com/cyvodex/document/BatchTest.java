/*
 * Drives Batch against a collection on the server started by StandIn. Entries are queued by
 * insert, upsert, replace, remove and setCollection, and execute sends them together. It returns
 * one BulkResponse per entry, in queue order, each holding the generated IDs and a status string
 * per document. The tests cover every entry kind, the creation flags, empty and failing batches,
 * and a batch that switches collections midway.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BatchTest {

	/**
	 * Asserts the count of generated IDs and the exact list of per-document statuses in one
	 * response.
	 */
	private static void check(BulkResponse response, int ids, String... statuses) {
		assertEquals(ids, response.getIds().size());
		assertEquals(Arrays.asList(statuses), response.getErrors());
	}

	@Test
	public void batchRunsEveryKindOfEntryInOrder() {
		Collection collection=StandIn.collection();
		for(String id : Arrays.asList("r1", "r2", "r3", "x1", "x2", "x3"))
			collection.insert(id, StandIn.person(id, 1));
		// r1 is read back with its stored ID, so upserting it below updates the stored r1 rather
		// than adding a document.
		JSONObject r1=StandIn.object(collection, "r1").put("age", 2);
		Batch batch=Batch.createBatch(StandIn.dataSource(), collection.getName());
		batch.insert(StandIn.person("Ada", 36));
		batch.insert("k1", StandIn.person("k1", 1));
		batch.insert(StandIn.people(2));
		// k1 was already queued by the earlier insert in this same batch. Entries run in order, so
		// k1 is stored by then and its status here is "-1".
		batch.insert(Arrays.asList("k2", "k1"), StandIn.people(2));
		batch.upsert(StandIn.person("Alan", 41));
		batch.upsert("k3", StandIn.person("k3", 1));
		batch.upsert(Arrays.asList(r1, StandIn.person("Grace", 45)));
		batch.replace("r2", StandIn.person("r2", 2));
		batch.replace(Arrays.asList("r3", "missing"), StandIn.people(2));
		batch.remove("x1");
		batch.remove(collection.get("x2"));
		batch.remove(Arrays.asList("x3", "missing"));
		List<BulkResponse> responses=batch.execute();
		// Twelve calls were queued, and each one yields exactly one response.
		assertEquals(12, responses.size());
		check(responses.get(0), 1, "0");
		// An insert under a caller's ID reports no generated IDs, only its status.
		check(responses.get(1), 0, "0");
		check(responses.get(2), 2, "0", "0");
		check(responses.get(3), 0, "0", "-1");
		check(responses.get(4), 1, "0");
		check(responses.get(5), 0, "0");
		check(responses.get(6), 2, "0", "0");
		assertEquals("r1", responses.get(6).getIds().get(0));
		check(responses.get(7), 0, "0");
		// "missing" has no stored document, so its replace reports "100"; the remove of it below
		// reports the same.
		check(responses.get(8), 0, "0", "100");
		check(responses.get(9), 0, "0");
		check(responses.get(10), 0, "0");
		check(responses.get(11), 0, "0", "100");

		assertEquals("Ada", StandIn.object(collection, responses.get(0).getIds().get(0)).getString("name"));
		assertEquals("Alan", StandIn.object(collection, responses.get(4).getIds().get(0)).getString("name"));
		assertEquals("k1", StandIn.object(collection, "k1").getString("name"));
		assertEquals(Integer.valueOf(2), StandIn.object(collection, "r1").getInteger("age"));
		assertEquals(2, collection.get("r2").getVersion());
		assertEquals("p0", StandIn.object(collection, "r3").getString("name"));
		assertNull(collection.get("x2"));
		// Trace: 6 seeded, plus Ada, k1, two people, k2, Alan, k3 and Grace, gives 14. The three
		// removes of x1, x2 and x3 leave 11.
		assertEquals(11, collection.size());
	}

	@Test
	public void batchWithoutGeneratedIdsReadsEveryReply() {
		Collection collection=StandIn.collection();
		// Under these flags, the two bulk writes report statuses but no IDs, while the single
		// insert still reports its ID.
		Batch batch=Batch.createBatch(StandIn.dataSource(), collection.getName(), true, false, true);
		batch.insert(StandIn.people(2));
		batch.upsert(StandIn.people(1));
		batch.insert(StandIn.person("Ada", 36));
		List<BulkResponse> responses=batch.execute();
		check(responses.get(0), 0, "0", "0");
		check(responses.get(1), 0, "0");
		check(responses.get(2), 1, "0");
		assertEquals(4, collection.size());
	}

	@Test
	public void emptyClearedAndUnacknowledgedBatches() {
		Collection collection=StandIn.collection();
		Batch batch=Batch.createBatch(StandIn.dataSource(), collection.getName());
		// Executing with no entries queued fails before anything is sent.
		DriverException empty=assertThrows(DriverException.class, batch::execute);
		assertEquals("Batch is empty.", empty.getMessage());
		batch.insert(StandIn.person("Ada", 36));
		batch.clear();
		assertThrows(DriverException.class, batch::execute);
		// An entry that can't be written stops the batch before it is sent.
		batch.insert(Arrays.asList(StandIn.person("Bob", 1), null)).insert(StandIn.person("Cy", 2));
		// Because the null entry fails the whole batch before sending, neither Bob nor Cy reaches
		// the server.
		assertThrows(DriverException.class, batch::execute);
		assertEquals(0, collection.size());

		// With these flags, execute hands back null instead of responses, yet the insert is still
		// written.
		Batch unacknowledged=Batch.createBatch(StandIn.dataSource(), collection.getName(), false, true, true);
		unacknowledged.insert(StandIn.person("Ada", 36));
		assertNull(unacknowledged.execute());
		assertEquals(1, collection.size());
	}

	@Test
	public void batchAcrossCollectionsOnAConnection() {
		DataSource source=StandIn.newDataSource();
		Collection first=StandIn.collection();
		Collection second=StandIn.collection();
		// A batch built on one borrowed Connection can still write to more than one collection.
		Batch batch=Batch.createBatch(source.getOmniConnection(), first.getName());
		batch.insert("a", StandIn.person("Ada", 36));
		// Entries queued after setCollection go to the second collection. The remove of "a"
		// therefore finds nothing there and reports "100", while "a" stays in the first
		// collection.
		batch.setCollection(second.getName());
		batch.insert("b", StandIn.person("Alan", 41));
		batch.remove("a");
		List<BulkResponse> responses=batch.execute();
		check(responses.get(2), 0, "100");
		assertNotNull(first.get("a"));
		assertNull(first.get("b"));
		assertEquals(Collections.singletonList("b"), second.getAll().stream().map(Document::getID).collect(java.util.stream.Collectors.toList()));
		source.close();
	}
}
