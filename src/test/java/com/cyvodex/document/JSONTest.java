package com.cyvodex.document;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	/**
	 * Tells whether this process holds the file open, from the links in /proc/self/fd.
	 */
	private static boolean isOpen(File file) throws IOException {
		Path path=file.toPath().toRealPath();
		try(Stream<Path> descriptors=Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(descriptor -> {
				try {
					return Files.readSymbolicLink(descriptor).equals(path);
				} catch(IOException gone) {
					return false;
				}
			});
		}
	}

	@Test
	public void objectValuesConversionsAndChanges() {
		Date now=new Date();
		JSONObject object=new JSONObject().put("s", "x").put("d", 1.5).put("f", 2.5f).put("l", 3L).put("i", 4).put("b", true)
				.put("date", now).put("o", new JSONObject()).put("a", new JSONArray()).put("n", (Object) null);
		assertEquals(Double.valueOf(1.5), object.getDouble("d"));
		assertEquals(Float.valueOf(2.5f), object.getFloat("f"));
		assertEquals(Long.valueOf(3), object.getLong("l"));
		assertSame(now, object.getDate("date"));
		assertEquals(0, object.getJSONObject("o").size());
		assertEquals(0, object.getJSONArray("a").size());
		assertTrue(object.containsField("n"));
		object.put("yes", "true").put("no", "false").put("zero", 0).put("big", 7L).put("number", "42");
		assertTrue(object.getBoolean("yes") && object.getBoolean("big") && object.getBoolean("b"));
		assertFalse(object.getBoolean("no") || object.getBoolean("zero"));
		assertThrows(DriverException.class, () -> object.getBoolean("s"));
		assertEquals(Integer.valueOf(42), object.getInteger("number"));
		String text=new SimpleDateFormat().format(now);
		assertEquals(text, new SimpleDateFormat().format(object.put("when", text).getDate("when")));
		assertThrows(DriverException.class, () -> object.put("x", (Object) new StringBuilder()));

		int size=object.size();
		assertThrows(DriverException.class, () -> object.merge(new JSONObject().put("s", "y").put("new", 1)));
		assertFalse(object.containsField("new"));
		assertEquals(size+1, object.merge(new JSONObject().put("new", 1)).size());
		Map<String, Object> values=new HashMap<>();
		values.put("ok", 1);
		values.put("bad", new Object());
		assertThrows(DriverException.class, () -> object.putAll(values));
		assertFalse(object.containsField("ok"));
		object.replaceField("s", "z").replaceField("absent", 1);
		assertEquals("z", object.getString("s"));
		assertFalse(object.containsField("absent"));
		object.removeField("s");
		assertFalse(object.containsField("s") || object.keySet().contains("s"));
		assertTrue(object.containsValue(4));
		assertEquals(object.size(), object.toMap().size());
	}

	@Test
	public void arrayValuesAndBulkAdds() {
		JSONArray array=new JSONArray().add("x").add(1.5).add(2.5f).add(3L).add(4).add(true).add(new JSONObject()).add(new JSONArray())
				.add((Object) null);
		assertEquals(9, array.size());
		assertEquals("x", array.getString(0));
		assertEquals(Float.valueOf(2.5f), array.getFloat(2));
		assertEquals(Long.valueOf(4), array.getLong(4));
		assertTrue(array.getBoolean(5) && array.getBoolean(3));
		assertTrue(array.contains(4));
		array.remove(0);
		array.remove((Object) Integer.valueOf(4));
		assertFalse(array.contains("x") || array.contains(4));
		array.replaceField(0, "first");
		assertEquals("first", array.getString(0));
		assertThrows(DriverException.class, () -> array.add(new Object()));
		assertThrows(DriverException.class, () -> array.addAll(Arrays.asList(1, new Object())));
		assertEquals(7, array.size());

		List<Object> many=new ArrayList<>();
		Map<String, Object> keyed=new HashMap<>();
		for(int i=0; i<20000; i++) {
			many.add(i);
			keyed.put("k"+i, i);
		}
		array.addAll(many);
		for(int i=0; i<20000; i++)
			assertEquals(Integer.valueOf(i), array.getInteger(7+i));
		assertEquals(keyed, new JSONObject().putAll(keyed).toMap());
	}

	@Test
	public void jsonRoundTrips() throws Exception {
		JSONObject object=new JSONObject().put("text", "quote \" backslash \\ line\n tab\t bell\u0007 end").put("none", (Object) null)
				.put("long", 1L<<40).put("double", -2.25).put("list", new JSONArray().add(new JSONObject().put("deep", true)).add(1));
		String text=object.toJSONString();
		JSONObject back=(JSONObject) Document.fromJSONString(text);
		assertEquals(object.getString("text"), back.getString("text"));
		assertEquals(Long.valueOf(1L<<40), back.getLong("long"));
		assertTrue(back.getJSONArray("list").getJSONObject(0).getBoolean("deep"));
		assertEquals(text, back.toJSONString());

		File file=folder.newFile("object.json");
		object.toJSONFile(file.getPath());
		assertEquals(text, Document.fromJSONFile(file.getPath()).toJSONString());
		try(InputStream stream=new FileInputStream(file)) {
			assertEquals(text, Document.fromJSONFile(stream).toJSONString());
		}
		assertEquals(text, Document.fromURL(file.toURI().toURL()).toJSONString());
		assertFalse(isOpen(file));
		assertThrows(DriverException.class, () -> Document.fromJSONString("42"));
		assertThrows(DriverException.class, () -> Document.fromJSONString("{\"a\":"));

		JSONArray numbers=new JSONArray();
		JSONObject keys=new JSONObject();
		for(int i=0; i<1000; i++) {
			numbers.add(i);
			keys.put("k"+i, i);
		}
		JSONArray numbersBack=(JSONArray) Document.fromJSONString(numbers.toJSONString());
		for(int i=0; i<1000; i++)
			assertEquals(Integer.valueOf(i), numbersBack.getInteger(i));
		assertEquals(keys.toMap(), ((JSONObject) Document.fromJSONString(keys.toJSONString())).toMap());

		// Keys are escaped as values are, bytes and streams are written as base64 text, and a date
		// reads back from the text written for it.
		byte[] bytes= {1, 2, 3};
		Date now=new Date();
		JSONObject odd=new JSONObject().put("say \"hi\"\n", 1).put("bytes", (Object) bytes).put("stream", new ByteArrayInputStream(bytes))
				.put("date", now);
		JSONObject oddBack=(JSONObject) Document.fromJSONString(odd.toJSONString());
		assertEquals(Integer.valueOf(1), oddBack.getInteger("say \"hi\"\n"));
		assertArrayEquals(bytes, Base64.getDecoder().decode(oddBack.getString("bytes")));
		assertArrayEquals(bytes, Base64.getDecoder().decode(oddBack.getString("stream")));
		assertEquals(now.getTime()/1000, oddBack.getDate("date").getTime()/1000);
	}

	@Test
	public void xmlRoundTrips() throws Exception {
		JSONObject object=new JSONObject().put("name", "Ada").put("address", new JSONObject().put("city", "Paris"))
				.put("tags", new JSONArray().add("a").add(2));
		JSONObject back=(JSONObject) Document.fromXMLString(object.toXMLString());
		assertEquals("Paris", back.getJSONObject("address").getString("city"));
		assertEquals(Integer.valueOf(2), back.getJSONArray("tags").getInteger(1));
		assertEquals("Ada", back.getString("name"));

		String path=new File(folder.getRoot(), "object.xml").getPath();
		object.toXMLFile(path);
		JSONObject fromFile=(JSONObject) Document.fromXMLFile(path);
		assertEquals("Paris", fromFile.getJSONObject("address").getString("city"));
		assertEquals("a", fromFile.getJSONArray("tags").getString(0));
		assertThrows(UnsupportedOperationException.class, () -> new JSONArray().toXMLString());
	}
}
