/*
 * Checks the index, update, updateOne and delete calls of Collection on collections obtained from
 * StandIn. Each test inserts a few people, runs the calls, then reads documents back through
 * StandIn.object or get to check their fields and versions. A version starts at 1 and each
 * accepted change adds one, while a refused call leaves it unchanged. Refused arguments are
 * expected as DriverException, and a failed server call as IllegalStateException.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class UpdateTest {

	@Test
	public void indicesAreCreatedListedAndDropped() {
		Collection collection=StandIn.collection();
		String definition="{\"name\":\"byAge\",\"path\":\"age\"}";
		collection.createIndex(definition);
		assertEquals(Arrays.asList("byAge"), collection.getIndices());
		// The definition comes back as the same text that was given.
		assertEquals(definition, collection.getIndexDefinition("byAge"));
		collection.dropIndex("byAge");
		assertEquals(Collections.emptyList(), collection.getIndices());
		assertNull(collection.getIndexDefinition("byAge"));
		// A definition without a "name" member is refused.
		assertThrows(RuntimeException.class, () -> collection.createIndex("{\"path\":\"age\"}"));
	}

	@Test
	public void updateChangesOnlyMatchingDocuments() {
		Collection collection=StandIn.collection();
		String young=collection.insert(StandIn.person("Ada", 30));
		String old=collection.insert(StandIn.person("Alan", 40).put("city", "Oslo"));
		Map<String, Object> sets=new HashMap<>();
		sets.put("address.city", "Paris");
		sets.put("tags", new JSONObject().put("team", "red"));
		// Only Alan (40) passes @.age > 35. The dotted path address.city creates the address
		// object, and the third argument lists the fields to remove.
		BulkResponse response=collection.update("@.age > 35", sets, Arrays.asList("city"));
		assertEquals(Arrays.asList(old), response.getIds());
		JSONObject changed=StandIn.object(collection, old);
		// Version 1 from the insert plus this one update gives 2. Ada did not match, so she stays
		// at 1.
		assertEquals(2, changed.getVersion());
		assertEquals("Paris", changed.getJSONObject("address").getString("city"));
		assertEquals("red", changed.getJSONObject("tags").getString("team"));
		assertFalse(changed.containsField("city"));
		assertEquals(1, collection.get(young).getVersion());

		// Both documents match, and their ids come back in insertion order. This form sets one
		// path, level, and removes address.
		assertEquals(Arrays.asList(young, old), collection.update("@.age > 0", "level", 1, "address").getIds());
		changed=StandIn.object(collection, old);
		assertEquals(Integer.valueOf(1), changed.getInteger("level"));
		assertFalse(changed.containsField("address"));
		collection.update("@.name == 'Ada'", "list", new JSONArray().add(1).add(2));
		// getInteger(1) is the second element, so the array was stored as [1, 2].
		assertEquals(Integer.valueOf(2), StandIn.object(collection, young).getJSONArray("list").getInteger(1));
		// A path given with no value removes that field.
		collection.update("@.name == 'Ada'", "level");
		JSONObject ada=StandIn.object(collection, young);
		assertFalse(ada.containsField("level"));
		// Ada's version is 1 at insert, plus one for each of the three updates above, so 4.
		assertEquals(4, ada.getVersion());
	}

	@Test
	public void updateRejectsMissingRestrictionOrPaths() {
		Collection collection=StandIn.collection();
		String id=collection.insert(StandIn.person("Ada", 30));
		// An empty restriction is refused.
		assertThrows(DriverException.class, () -> collection.update("", "level", 1));
		// A null set path with an empty unset path is refused with this message.
		DriverException paths=assertThrows(DriverException.class, () -> collection.update("@.age > 0", null, 1, ""));
		assertEquals("Invalid paths specified.", paths.getMessage());
		DriverException empty=assertThrows(DriverException.class,
				() -> collection.update("@.age > 0", new HashMap<>(), Collections.emptyList()));
		assertEquals("Both set and unset collections are empty.", empty.getMessage());
		empty=assertThrows(DriverException.class, () -> collection.updateOne(id, new HashMap<>(), null));
		assertEquals("Both set and unset collections are empty.", empty.getMessage());
		// None of the refused calls changed the document, so it keeps version 1.
		assertEquals(1, collection.get(id).getVersion());
	}

	@Test
	public void updateAndDeleteReportAFailedServerCall() {
		Collection collection=StandIn.lostConnectionCollection();
		Map<String, Object> sets=new HashMap<>();
		sets.put("level", 1);
		// The failed server call surfaces as IllegalStateException, and size still reads 0
		// afterwards.
		assertThrows(IllegalStateException.class, () -> collection.update("@.age > 0", sets, null));
		assertEquals(0, collection.size());
		assertThrows(IllegalStateException.class, () -> collection.update("@.age > 0", "level", 1, null));
		assertEquals(0, collection.size());
		assertThrows(IllegalStateException.class, () -> collection.delete("@.age > 0"));
	}

	@Test
	public void updateOneReturnsTheNewVersion() {
		Collection collection=StandIn.collection();
		String id=collection.insert(StandIn.person("Ada", 30));
		// updateOne returns the new version. Each call adds one, so the results run from 2 to 5.
		assertEquals(Integer.valueOf(2), collection.updateOne(id, "level", 1));
		// With only a path, the field is removed, and that still counts as a change.
		assertEquals(Integer.valueOf(3), collection.updateOne(id, "level"));
		// This call sets city and removes age.
		assertEquals(Integer.valueOf(4), collection.updateOne(id, "city", "Paris", "age"));
		Map<String, Object> sets=new HashMap<>();
		sets.put("address.city", "Oslo");
		assertEquals(Integer.valueOf(5), collection.updateOne(id, sets, Arrays.asList("city")));
		JSONObject ada=StandIn.object(collection, id);
		assertEquals(5, ada.getVersion());
		assertEquals("Oslo", ada.getJSONObject("address").getString("city"));
		assertFalse(ada.containsField("city") || ada.containsField("age") || ada.containsField("level"));
		// For an id that does not exist the result is 100, which is a status and not a version.
		assertEquals(Integer.valueOf(100), collection.updateOne("missing", "level", 1));
	}

	@Test
	public void deleteRemovesMatchingDocuments() {
		Collection collection=StandIn.collection();
		String young=collection.insert(StandIn.person("Ada", 30));
		String old=collection.insert(StandIn.person("Alan", 40));
		// Only Alan at 40 matches, so only his id is returned.
		assertEquals(Arrays.asList(old), collection.delete("@.age >= 40").getIds());
		assertNull(collection.get(old));
		assertNotNull(collection.get(young));
		// A null restriction is refused.
		assertThrows(DriverException.class, () -> collection.delete(null));
	}
}
