// Stand-in for the document server's store (see README): keeps the collections in memory and answers
// the calls of class %DataModel.Document.Server, method "D" + message number, that the library sends.
package com.cyvodex.standin;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
	static final String DONE="0";
	static final String NOT_FOUND="100";
	static final String ID_IN_USE="-1";
	static final String VERSION_MISMATCH="-2";
	
	private static final ObjectMapper mapper=new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
	private static final Configuration jsonPath=Configuration.builder().jsonProvider(new JacksonJsonProvider(mapper))
			.mappingProvider(new JacksonMappingProvider(mapper)).build();
	private static final List<String> COLUMN_TYPES=Arrays.asList("string", "integer", "number", "boolean");
	
	private final Map<String, StoredCollection> collections=new LinkedHashMap<>();
	private int results=0;
	
	static class Document {
		final String id;
		int version=1;
		Object json;
		
		Document(String id, Object json) {
			this.id=id;
			this.json=json;
		}
	}
	
	static class StoredCollection {
		final Map<String, Document> documents=new LinkedHashMap<>();
		final Map<String, String> indices=new LinkedHashMap<>();
		long counter=0;
	}
	
	synchronized Object call(String method, Object[] args) throws Exception {
		int message=Integer.parseInt(method.substring(1));
		ListWriter out=new ListWriter();
		ListReader in=null;
		if(args.length>0 && args[0] instanceof byte[]) {
			ListWriter request=new ListWriter();
			request.setList((byte[]) args[0]);
			in=new ListReader(request);
		}
		String name=args.length>0 && args[0] instanceof String ? (String) args[0] : null;
		List<String[]> replies=new ArrayList<>();
		switch(message) {
		case 10:
			out.set(collections.size());
			for(String collection : collections.keySet())
				out.set(collection);
			return out.getData();
		case 11:
			return (long) (collections.containsKey(name) ? collections.get(name).documents.size() : 0);
		case 12:
			collections.remove(name);
			return null;
		case 13:
			if(!collections.containsKey(name))
				throw new IllegalArgumentException("Collection does not exist: "+name);
			if(collections.containsKey(args[1]))
				throw new IllegalArgumentException("Collection already exists: "+args[1]);
			collections.put((String) args[1], collections.remove(name));
			return null;
		case 14: {
			Document document=find(name, (String) args[1]);
			out.set((String) args[1]);
			out.set(document==null ? 0 : document.version);
			out.set(document==null ? null : mapper.writeValueAsString(document.json));
			return out.getData();
		}
		case 15:
			if(collections.containsKey(name))
				for(Document document : collections.get(name).documents.values()) {
					out.set(document.id);
					out.set(document.version);
					out.set(mapper.writeValueAsString(document.json));
				}
			out.setNull();
			return out.getData();
		case 16:
			return succeeded(upsert(name, (String) args[1], version(args[2]), (String) args[3]));
		case 17: {
			name=in.getString();
			boolean generatedIds=(Boolean) in.getObject();
			while(true) {
				Object id=in.getObject();
				// The list ends with a null, where an entry may also start with a null id.
				if(!in.hasMore())
					break;
				replies.add(upsert(name, (String) id, version(in.getObject()), in.getString()));
			}
			return bulk(replies, generatedIds);
		}
		case 18:
			return Long.parseLong(remove(name, (String) args[1], args.length>2 ? version(args[2]) : 0)[1]);
		case 19:
			name=in.getString();
			for(String id=in.getString(); id!=null; id=in.getString())
				replies.add(remove(name, id, 0));
			return bulk(replies, false);
		case 20:
			return Long.parseLong(replace(name, (String) args[1], version(args[2]), (String) args[3])[1]);
		case 21:
			name=in.getString();
			for(int i=in.getInt(); i>0; i--)
				replies.add(replace(name, in.getString(), version(in.getObject()), in.getString()));
			return bulk(replies, false);
		case 22: {
			name=in.getString();
			boolean generatedIds=(Boolean) in.getObject();
			for(String json=in.getString(); json!=null; json=in.getString())
				replies.add(insert(name, null, json));
			return bulk(replies, generatedIds);
		}
		case 23:
			return Long.parseLong(insert(name, null, (String) args[1])[0]);
		case 24:
			return succeeded(insert(name, (String) args[1], (String) args[2]));
		case 25:
			name=in.getString();
			for(int i=in.getInt(); i>0; i--)
				replies.add(insert(name, in.getString(), in.getString()));
			return bulk(replies, false);
		case 26:
		case 27:
			return query(in, message==27);
		case 29:
			return batch(in);
		case 31: {
			Object definition=mapper.readValue((String) args[1], Object.class);
			if(!(definition instanceof Map) || ((Map<?, ?>) definition).get("name")==null)
				throw new IllegalArgumentException("An index definition is a JSON object with a \"name\".");
			collection(name).indices.put(((Map<?, ?>) definition).get("name").toString(), (String) args[1]);
			return null;
		}
		case 32:
			if(collections.containsKey(name))
				collections.get(name).indices.remove(args[1]);
			return null;
		case 34: {
			Set<String> indices=collections.containsKey(name) ? collections.get(name).indices.keySet() : new HashSet<>();
			out.set(indices.size());
			for(String index : indices)
				out.set(index);
			return out.getData();
		}
		case 35:
			return collections.containsKey(name) ? collections.get(name).indices.get(args[1]) : null;
		case 36: {
			name=in.getString();
			List<Document> matches=select(name, in.getString());
			Map<String, Object> sets=readSets(in);
			List<String> unsets=readUnsets(in);
			for(Document document : matches) {
				update(document, sets, unsets);
				replies.add(new String[] {document.id, DONE});
			}
			return bulk(replies, true);
		}
		case 37:
			name=in.getString();
			for(Document document : select(name, in.getString())) {
				collections.get(name).documents.remove(document.id);
				replies.add(new String[] {document.id, DONE});
			}
			return bulk(replies, true);
		case 38: {
			name=in.getString();
			String id=in.getString();
			Document document=find(name, id);
			Map<String, Object> sets=readSets(in);
			List<String> unsets=readUnsets(in);
			if(document==null)
				return new ArrayList<Object>(Arrays.asList(id, Integer.parseInt(NOT_FOUND)));
			update(document, sets, unsets);
			return new ArrayList<Object>(Arrays.asList(id, Integer.parseInt(DONE), document.version));
		}
		default:
			throw new IllegalArgumentException("Unknown method: "+method);
		}
	}
	
	/**
	 * The ids of a collection as they are now, for the server's iterator over it.
	 */
	synchronized List<String> ids(String name) {
		return collections.containsKey(name) ? new ArrayList<>(collections.get(name).documents.keySet()) : new ArrayList<>();
	}
	
	private StoredCollection collection(String name) {
		return collections.computeIfAbsent(name, key -> new StoredCollection());
	}
	
	private Document find(String name, String id) {
		return collections.containsKey(name) ? collections.get(name).documents.get(id) : null;
	}
	
	private String[] insert(String name, String id, String json) throws IOException {
		Object value=mapper.readValue(json, Object.class);
		StoredCollection collection=collection(name);
		if(id==null) {
			do
				id=Long.toString(++collection.counter);
			while(collection.documents.containsKey(id));
		}
		else if(collection.documents.containsKey(id))
			return new String[] {id, ID_IN_USE};
		collection.documents.put(id, new Document(id, value));
		return new String[] {id, DONE};
	}
	
	private String[] upsert(String name, String id, int version, String json) throws IOException {
		Document document=find(name, id);
		if(document==null)
			return insert(name, id, json);
		return new String[] {id, change(document, version, mapper.readValue(json, Object.class))};
	}
	
	private String[] replace(String name, String id, int version, String json) throws IOException {
		Document document=find(name, id);
		return new String[] {id, document==null ? NOT_FOUND : change(document, version, mapper.readValue(json, Object.class))};
	}
	
	private String[] remove(String name, String id, int version) {
		Document document=find(name, id);
		if(document==null)
			return new String[] {id, NOT_FOUND};
		if(version!=0 && version!=document.version)
			return new String[] {id, VERSION_MISMATCH};
		collections.get(name).documents.remove(id);
		return new String[] {id, DONE};
	}
	
	/**
	 * A version of 0 skips the check; any other must equal the stored one.
	 */
	private static String change(Document document, int version, Object json) {
		if(version!=0 && version!=document.version)
			return VERSION_MISMATCH;
		document.json=json;
		document.version++;
		return DONE;
	}
	
	/**
	 * Calls that return an id fail with a server error where a bulk call gives a status.
	 */
	private static String succeeded(String[] reply) {
		if(reply[1].equals(ID_IN_USE))
			throw new IllegalArgumentException("ID is in use: "+reply[0]);
		if(reply[1].equals(VERSION_MISMATCH))
			throw new IllegalArgumentException("Version does not match for ID: "+reply[0]);
		return reply[0];
	}
	
	private static byte[] bulk(List<String[]> replies, boolean withIds) throws SQLException {
		ListWriter out=new ListWriter();
		out.set(replies.size());
		write(out, replies, withIds);
		return out.getData();
	}
	
	private static void write(ListWriter out, List<String[]> replies, boolean withIds) throws SQLException {
		for(String[] reply : replies) {
			if(withIds)
				out.set(reply[0]);
			out.set(reply[1]);
		}
	}
	
	private byte[] batch(ListReader in) throws Exception {
		Object first=in.getObject();
		// The collection name comes first only when the batch is for one collection; the
		// acknowledgement flag that follows it is not needed, as the reply is written either way.
		String single=first instanceof String ? (String) first : null;
		if(single!=null)
			in.getObject();
		ListWriter out=new ListWriter();
		for(int entries=in.getInt(); entries>0; entries--) {
			int type=in.getInt();
			String name=single!=null ? single : in.getString();
			List<String[]> replies=new ArrayList<>();
			boolean withIds=false;
			int count=0;
			switch(type) {
			case 0:
				replies.add(insert(name, null, in.getString()));
				withIds=true;
				break;
			case 1:
				replies.add(upsert(name, in.getString(), version(in.getObject()), in.getString()));
				withIds=true;
				break;
			case 2:
				replies.add(remove(name, in.getString(), version(in.getObject())));
				break;
			case 3:
				replies.add(replace(name, in.getString(), version(in.getObject()), in.getString()));
				break;
			case 4:
				count=in.getInt();
				withIds=(Boolean) in.getObject();
				for(int i=0; i<count; i++)
					replies.add(insert(name, null, in.getString()));
				break;
			case 5:
				count=in.getInt();
				withIds=(Boolean) in.getObject();
				for(int i=0; i<count; i++)
					replies.add(upsert(name, in.getString(), version(in.getObject()), in.getString()));
				break;
			case 6:
				for(count=in.getInt(); count>0; count--)
					replies.add(remove(name, in.getString(), 0));
				break;
			case 7:
				for(count=in.getInt(); count>0; count--)
					replies.add(replace(name, in.getString(), version(in.getObject()), in.getString()));
				break;
			case 8:
				replies.add(insert(name, in.getString(), in.getString()));
				break;
			case 9:
				for(count=in.getInt(); count>0; count--)
					replies.add(insert(name, in.getString(), in.getString()));
				break;
			case 10:
				replies.add(upsert(name, in.getString(), 0, in.getString()));
				break;
			default:
				throw new IllegalArgumentException("Unknown batch entry type: "+type);
			}
			write(out, replies, withIds);
		}
		return out.getData();
	}
	
	/**
	 * Copies the matching documents into a new collection and returns its name.
	 */
	private String query(ListReader in, boolean shorthand) throws Exception {
		String name=in.getString();
		String text=in.getString();
		in.getObject(); // The timeout is not used.
		int limit=in.getInt();
		List<Object> parameters=new ArrayList<>();
		for(int i=in.getInt(); i>0; i--)
			parameters.add(in.getObject());
		List<Document> matches=select(name, bind(text, parameters));
		List<String[]> columns=new ArrayList<>();
		if(shorthand) {
			String orderBy=in.getString();
			String groupBy=in.getString();
			for(int i=in.getInt(); i>0; i--) {
				String[] column= {in.getString(), in.getString(), in.getString()};
				if(!COLUMN_TYPES.contains(column[2]))
					throw new IllegalArgumentException("Unknown column type: "+column[2]);
				columns.add(column);
			}
			if(groupBy!=null) {
				Set<Object> seen=new HashSet<>();
				matches.removeIf(document -> !seen.add(at(document.json, groupBy)));
			}
			if(orderBy!=null) {
				String[] order=orderBy.trim().split("\\s+");
				Comparator<Document> comparator=(a, b) -> compare(at(a.json, order[0]), at(b.json, order[0]));
				matches.sort(order.length>1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
			}
		}
		String result;
		do
			result="QueryResult"+(++results);
		while(collections.containsKey(result));
		StoredCollection copies=collection(result);
		for(Document document : limit>0 && matches.size()>limit ? matches.subList(0, limit) : matches) {
			Object json=mapper.readValue(mapper.writeValueAsString(document.json), Object.class);
			if(!columns.isEmpty()) {
				Map<String, Object> row=new LinkedHashMap<>();
				for(String[] column : columns)
					row.put(column[0], convert(at(json, column[1]), column[2]));
				json=row;
			}
			Document copy=new Document(document.id, json);
			copy.version=document.version;
			copies.documents.put(copy.id, copy);
		}
		return result;
	}
	
	/**
	 * Each ? outside quotes takes the next parameter, written as a JSON literal.
	 */
	private static String bind(String text, List<Object> parameters) throws IOException {
		StringBuilder bound=new StringBuilder();
		char quote=0;
		int next=0;
		for(char c : text.toCharArray()) {
			if(quote!=0 && c==quote)
				quote=0;
			else if(quote==0 && (c=='\'' || c=='"'))
				quote=c;
			else if(quote==0 && c=='?') {
				bound.append(mapper.writeValueAsString(parameters.get(next++)));
				continue;
			}
			bound.append(c);
		}
		return bound.toString();
	}
	
	/**
	 * A restriction is a JsonPath filter expression on one document, such as @.age > 30.
	 */
	private List<Document> select(String name, String restriction) {
		JsonPath filter=JsonPath.compile("$[?("+restriction+")]");
		List<Document> matches=new ArrayList<>();
		if(collections.containsKey(name))
			for(Document document : collections.get(name).documents.values())
				if(!((List<?>) JsonPath.using(jsonPath).parse(Arrays.asList(document.json)).read(filter)).isEmpty())
					matches.add(document);
		return matches;
	}
	
	private static Map<String, Object> readSets(ListReader in) throws Exception {
		Map<String, Object> sets=new LinkedHashMap<>();
		for(int i=in.getInt(); i>0; i--) {
			String path=in.getString();
			Object value=in.getObject();
			// A string that is the text of a JSON object or array is stored as that object or array.
			if(value instanceof String && (((String) value).startsWith("{") || ((String) value).startsWith("[")))
				try {
					value=mapper.readValue((String) value, Object.class);
				} catch(JsonProcessingException text) {
					// Any other string stays a string.
				}
			sets.put(path, value);
		}
		return sets;
	}
	
	private static List<String> readUnsets(ListReader in) throws SQLException {
		List<String> unsets=new ArrayList<>();
		for(int i=in.getInt(); i>0; i--)
			unsets.add(in.getString());
		return unsets;
	}
	
	/**
	 * Paths are dotted property names; a set creates the missing objects on the way.
	 */
	@SuppressWarnings("unchecked")
	private static void update(Document document, Map<String, Object> sets, List<String> unsets) {
		for(Map.Entry<String, Object> set : sets.entrySet()) {
			String[] names=set.getKey().split("\\.");
			Object node=document.json;
			for(int i=0; i<names.length-1; i++) {
				Object child=((Map<String, Object>) node).get(names[i]);
				if(!(child instanceof Map))
					((Map<String, Object>) node).put(names[i], child=new LinkedHashMap<String, Object>());
				node=child;
			}
			((Map<String, Object>) node).put(names[names.length-1], set.getValue());
		}
		for(String unset : unsets) {
			int last=unset.lastIndexOf('.');
			Object parent=last<0 ? document.json : at(document.json, unset.substring(0, last));
			if(parent instanceof Map)
				((Map<?, ?>) parent).remove(unset.substring(last+1));
		}
		document.version++;
	}
	
	private static Object at(Object json, String path) {
		for(String name : path.split("\\."))
			json=json instanceof Map ? ((Map<?, ?>) json).get(name) : null;
		return json;
	}
	
	private static int compare(Object a, Object b) {
		if(a==null || b==null)
			return a==null ? (b==null ? 0 : -1) : 1;
		if(a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a.toString().compareTo(b.toString());
	}
	
	private static Object convert(Object value, String type) {
		if(value==null)
			return null;
		switch(type) {
		case "string":
			return value.toString();
		case "integer":
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		case "number":
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		default:
			return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
		}
	}
	
	private static int version(Object version) {
		return version==null ? 0 : ((Number) version).intValue();
	}
}
