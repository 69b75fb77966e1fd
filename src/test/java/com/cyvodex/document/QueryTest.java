/*
 * Runs Query and ShorthandQuery against small collections and reads results through Cursor. A
 * query takes parameters from setParameter, starting at 1, before execute. Its results live in a
 * server collection that exists until the query is closed. A cursor keeps its connection out of
 * the pool until closed. people() stores four documents in a fixed order that the expected lists
 * below follow.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class QueryTest {

	/**
	 * Ages 20, 35, 50 and 40 are stored in this order, with two people each in Oslo and Paris.
	 */
	private static Collection people() {
		Collection collection=StandIn.collection();
		collection.insert(StandIn.person("Ada", 20).put("city", "Oslo"));
		collection.insert(StandIn.person("Alan", 35).put("city", "Paris"));
		collection.insert(StandIn.person("Grace", 50).put("city", "Paris"));
		collection.insert(StandIn.person("Linus", 40).put("city", "Oslo"));
		return collection;
	}

	/**
	 * Reads one field from every document in the cursor, in cursor order.
	 */
	private static List<Object> field(Cursor cursor, String key) {
		return cursor.getAll().stream().map(document -> ((JSONObject) document).get(key)).collect(Collectors.toList());
	}

	@Test
	public void queryFindsMatchingDocuments() throws Exception {
		Collection collection=people();
		Query query=collection.createQuery("@.age > ?").setParameter(1, 30);
		Cursor cursor=query.execute();
		List<String> names=new ArrayList<>();
		while(cursor.hasNext()) {
			JSONObject document=(JSONObject) cursor.next();
			// Each result carries the stored document's ID and matches it exactly.
			assertEquals(document.toJSONString(), collection.get(document.getID()).toJSONString());
			names.add(document.getString("name"));
		}
		assertEquals(Arrays.asList("Alan", "Grace", "Linus"), names);
		// A limit can't be set once the query has run.
		assertThrows(DriverException.class, () -> query.limit(1));

		// The results sit in a collection on the server, listed by getCollections while the query
		// is open and gone once it is closed.
		String result=query.virtualCollection.getName();
		assertTrue(Collection.getCollections(StandIn.dataSource()).contains(result));
		query.close();
		assertFalse(Collection.getCollections(StandIn.dataSource()).contains(result));
		DriverException closed=assertThrows(DriverException.class, () -> query.setParameter(1, 40));
		assertEquals("This query has already been closed.", closed.getMessage());

		// The limit, set before execute, leaves 1 of the two Paris documents.
		assertEquals(1, collection.createQuery("@.city == 'Paris'").limit(1).execute().count());
		Query cleared=collection.createQuery("@.age > ?").setParameter(1, 30).clearParameters();
		// With its parameter cleared, the "?" has no value and the server fails the query.
		assertThrows(RuntimeException.class, cleared::execute);
		// A parameter that the list encoding can't hold stops the query before it is sent.
		assertThrows(DriverException.class, () -> collection.createQuery("@.age > ?").setParameter(1, new BigDecimal(30)).execute());
		assertThrows(IllegalArgumentException.class, () -> collection.createQuery(""));
	}

	@Test
	public void shorthandQueryOrdersGroupsAndProjects() throws Exception {
		Collection collection=people();
		ShorthandQuery query=collection.createShorthandQuery("@.age > ?");
		query.setParameter(1, 30);
		query.orderBy("age desc");
		// Sorted by "age desc", the ages above 30 come out as 50, 40, 35.
		assertEquals(Arrays.asList(50, 40, 35), field(query.execute(), "age"));

		ShorthandQuery ascending=collection.createShorthandQuery("@.city == 'Paris' || @.age < 30");
		ascending.orderBy("age");
		// Paris or younger than 30 matches Ada 20, Alan 35 and Grace 50, ordered by ascending age.
		assertEquals(Arrays.asList(20, 35, 50), field(ascending.execute(), "age"));

		ShorthandQuery grouped=collection.createShorthandQuery("@.age > 0");
		grouped.groupBy("city");
		// One document per city is returned, the first stored in each: Ada for Oslo and Alan for
		// Paris.
		assertEquals(Arrays.asList("Ada", "Alan"), field(grouped.execute(), "name"));

		ShorthandQuery columns=collection.createShorthandQuery("@.name == 'Grace'");
		columns.addColumnDefinition("years", "age", "string");
		columns.addColumnDefinition("who", "name", "string");
		JSONObject row=(JSONObject) columns.execute().getAll().get(0);
		assertEquals(new HashSet<>(Arrays.asList("years", "who")), row.keySet());
		// The result rows hold only the defined columns, and "years" holds the age as the string
		// "50".
		assertEquals("50", row.getString("years"));

		ShorthandQuery unsendable=collection.createShorthandQuery("@.age > ?");
		unsendable.setParameter(1, new BigDecimal(30));
		unsendable.orderBy("age");
		assertThrows(DriverException.class, unsendable::execute);
	}

	@Test
	public void cursorWalksTheResults() throws Exception {
		Collection collection=StandIn.collection();
		collection.insert(StandIn.people(5));
		// people(5) stores ages 0 to 4, in order.
		Cursor cursor=collection.createQuery("@.age >= 0").execute();
		assertEquals(5, cursor.count());
		String first=cursor.first().getID();
		// first does not move the cursor, so it returns the same document twice; the next call
		// below then yields age 1.
		assertEquals(first, cursor.first().getID());
		assertEquals(Integer.valueOf(1), ((JSONObject) cursor.next()).getInteger("age"));
		// skip(1) passes age 2, so next yields age 3.
		assertEquals(Integer.valueOf(3), ((JSONObject) cursor.skip(1).next()).getInteger("age"));
		// getAll returns all 5 documents, whatever position the cursor has reached.
		assertEquals(5, cursor.getAll().size());
		assertEquals(5, cursor.streamAll().count());
		cursor.close();
		DriverException closed=assertThrows(DriverException.class, cursor::next);
		assertEquals("This cursor is closed.", closed.getMessage());

		// slice skips from where the cursor stands, then reads end - start documents.
		Cursor sliced=collection.createQuery("@.age >= 0").execute().skip(1);
		// Trace: skip(1) passes age 0, and slice(1, 3) skips age 1 and reads 3 - 1 = 2 documents,
		// giving ages 2 and 3.
		assertEquals(Arrays.asList(2, 3), sliced.slice(1, 3).stream().map(document -> ((JSONObject) document).getInteger("age"))
				.collect(Collectors.toList()));
	}

	@Test
	public void cursorKeepsItsConnectionUntilClosed() throws Exception {
		DataSource source=StandIn.newDataSource();
		source.preStart(1);
		Collection collection=Collection.getCollection(source, StandIn.name());
		collection.insert(StandIn.people(3));
		Query query=collection.createQuery("@.age > 0");
		// The server's iterator lives on the cursor's connection, which no other caller may borrow.
		Cursor cursor=query.execute();
		// The open cursor holds the only connection, so none is idle.
		assertEquals(0, source.getSize());
		cursor.close();
		assertEquals(1, source.getSize());
		// The query runs again after its cursor is closed, and among ages 0, 1 and 2 only p1 and
		// p2 match.
		assertEquals(Arrays.asList("p1", "p2"), field(query.execute(), "name"));
		// Reading every result does not release the connection; only closing the query does.
		assertEquals(0, source.getSize());
		query.close();
		assertEquals(1, source.getSize());
		source.close();
	}

	@Test
	public void queryRunsOnADedicatedConnection() throws Exception {
		DataSource source=StandIn.newDataSource();
		// The collection is built on a connection borrowed from the source rather than on the pool
		// itself.
		Collection collection=Collection.getCollection(source.getOmniConnection(), StandIn.name());
		collection.insert(StandIn.people(3));
		Query query=collection.createQuery("@.age > 0");
		assertEquals(Arrays.asList("p1", "p2"), field(query.execute(), "name"));
		query.close();
		// That borrowed connection is not returned to the pool when the query closes, so the pool
		// stays empty.
		assertEquals(0, source.getSize());
		source.close();
	}
}
