/*
 * Checks that each listener-taking call on Collection and Batch delivers the same results as its
 * blocking form, and delivers them off the caller's thread. The await helper turns a listener into
 * a CompletableFuture and blocks on it. The first test chains calls on one fresh collection, so
 * each assertion on size depends on every write before it.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.Test;

import com.cyvodex.document.async.Listener;

public class AsyncTest {

	/**
	 * Runs an asynchronous call and waits for what it delivers, from a thread other than the caller's.
	 */
	private static Object await(Consumer<Listener> call) throws Exception {
		// The calling thread is captured here so the listener can tell whether a result came back
		// on it.
		Thread caller=Thread.currentThread();
		CompletableFuture<Object> result=new CompletableFuture<>();
		call.accept(new Listener() {
			@Override
			public void onSuccess(Object value) {
				// After completeExceptionally the future is done, so the complete call below has
				// no effect and get throws the AssertionError.
				if(Thread.currentThread()==caller)
					result.completeExceptionally(new AssertionError("delivered on the caller's thread"));
				result.complete(value);
			}

			@Override
			public void onException(Exception exception) {
				result.completeExceptionally(exception);
			}
		});
		// The 20-second bound turns a listener that is never called into a TimeoutException
		// instead of a hung test. get wraps a delivered exception in ExecutionException, which is
		// what the final assertion of the first test unwraps.
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void asyncCollectionCallsDeliverTheirResults() throws Exception {
		Collection collection=StandIn.collection();
		String id=(String) await(listener -> collection.insert(StandIn.person("Ada", 36), listener));
		assertEquals("k", await(listener -> collection.insert("k", StandIn.person("Kim", 20), listener)));
		assertEquals(2, ((BulkResponse) await(listener -> collection.insert(StandIn.people(2), listener))).getIds().size());
		// Inserting under caller IDs yields one status string per document, with "0" for each one
		// written.
		assertEquals(Arrays.asList("0", "0"), await(listener -> collection.insert(Arrays.asList("a", "b"), StandIn.people(2), listener)));
		assertEquals("Ada", ((JSONObject) await(listener -> collection.get(id, listener))).getString("name"));
		assertEquals(6, ((List<?>) await(listener -> collection.getAll(listener))).size());
		assertEquals(6, ((Stream<?>) await(listener -> collection.streamAll(listener))).count());

		String upserted=(String) await(listener -> collection.upsert(StandIn.person("Alan", 41), listener));
		assertEquals("Alan", StandIn.object(collection, upserted).getString("name"));
		assertEquals("a", await(listener -> collection.upsert("a", StandIn.person("Ann", 30), listener)));
		assertEquals(1, ((BulkResponse) await(listener -> collection.upsert(StandIn.people(1), listener))).getIds().size());
		assertEquals(true, await(listener -> collection.replace("a", StandIn.person("Ann", 31), listener)));
		// Replace reports per ID: "b" exists and gives true, while "zz" was never stored and gives
		// false.
		assertEquals(Arrays.asList(true, false), await(listener -> collection.replace(Arrays.asList("b", "zz"), StandIn.people(2), listener)));
		// Trace: Ada, k, two people and a, b make 6; upserting Alan and one more person adds 2.
		// Upserting "a" and the replaces change no count, giving 8.
		assertEquals(8, collection.size());

		Map<String, Object> sets=new HashMap<>();
		sets.put("checked", true);
		// The condition matches every age, so all 8 documents are updated, and each updated ID is
		// reported.
		assertEquals(8, ((BulkResponse) await(listener -> collection.update("@.age >= 0", sets, null, listener))).getIds().size());
		assertEquals(Boolean.TRUE, StandIn.object(collection, "a").getBoolean("checked"));
		assertEquals(true, await(listener -> collection.remove("k", listener)));
		Document ann=collection.get("a");
		assertEquals(true, await(listener -> collection.remove(ann, listener)));
		assertEquals(Arrays.asList(true), await(listener -> collection.remove(Arrays.asList("b"), listener)));
		// Removing k, a and b takes the 8 down to 5.
		assertEquals(5, collection.size());

		// An empty ID is refused with IllegalArgumentException, which reaches the caller through
		// onException.
		ExecutionException failure=assertThrows(ExecutionException.class, () -> await(listener -> collection.get("", listener)));
		assertTrue(failure.getCause() instanceof IllegalArgumentException);
	}

	@Test
	public void asyncBatchDeliversItsResponses() throws Exception {
		Collection collection=StandIn.collection();
		Batch batch=Batch.createBatch(StandIn.dataSource(), collection.getName());
		batch.insert("a", StandIn.person("Ada", 36)).insert(StandIn.people(2));
		// batch::execute fits await because execute has an overload that takes a Listener; the
		// result is one BulkResponse per entry.
		List<?> responses=(List<?>) await(batch::execute);
		assertEquals(Arrays.asList("0"), ((BulkResponse) responses.get(0)).getErrors());
		assertEquals(2, ((BulkResponse) responses.get(1)).getIds().size());
		assertEquals(3, collection.size());
	}
}
