package com.cyvodex.document;

import com.cyvodex.document.async.Listener;
import com.cyvodex.document.internal.BiFunctionTask;
import com.cyvodex.document.internal.FunctionTask;
import com.cyvodex.document.internal.SupplierTask;
import com.cyvodex.document.internal.TriFunction;
import com.cyvodex.document.internal.TriFunctionTask;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The handler used to access a collection and perform admin and general CRUD
 * operations on that collection.
 *
 */
public class Collection extends Container {

	/**
	 * Option type used to set or get how writes are acknowledged.
	 *
	 * @see WRITE_ACKNOWLEDGED
	 * @see WRITE_UNACKNOWLEDGED
	 * @see setOption
	 * @see getOption
	 */
	public static final int OPTION_WRITE = 0;

	/**
	 * Option type used to set or get the value indicating whether bulk
	 * operation methods such as
	 * {@link #insert(List, Listener) insert} should return the generated IDs
	 * of the insertion.
	 *
	 * @see GET_GENERATED_IDS_TRUE
	 * @see GET_GENERATED_IDS_FALSE
	 * @see setOption
	 * @see getOption
	 */
	public static final int OPTION_GET_GENERATED_IDS = 1;

	/**
	 * Option type used to set or get the value indicating whether a bulk
	 * operation should be terminated upon encountering an error.
	 *
	 * @see TERMINATE_BULK_ON_ERROR_TRUE
	 * @see TERMINATE_BULK_ON_ERROR_FALSE
	 * @see setOption
	 * @see getOption
	 */
	public static final int OPTION_TERMINATE_BULK_ON_ERROR = 2;

	/**
	 * Indicates that the collection should acknowledge that a write has
	 * occurred.
	 *
	 * @see setOption
	 */
	public static final int WRITE_ACKNOWLEDGED = 0;

	/**
	 * Indicates that the collection should not acknowledge that a write has
	 * occurred.
	 *
	 * @see setOption
	 */
	public static final int WRITE_UNACKNOWLEDGED = 1;

	/**
	 * Indicates that bulk operation methods such as
	 * {@link #insert(List, Listener) insert} should return the IDs of generated
	 * fields in the insertion.
	 *
	 * @see setOption
	 */
	public static final int GET_GENERATED_IDS_TRUE = 1;

	/**
	 * Indicates that bulk operation methods such as
	 * {@link #insert(List, Listener) insert} should return a
	 * success/failure value for each document that was inserted instead
	 * of the IDs of the inserted documents.
	 *
	 * @see setOption
	 */
	public static final int GET_GENERATED_IDS_FALSE = 0;

	/**
	 * Indicates that a bulk operation should be terminated upon encountering an
	 * error.
	 *
	 * @see setOption
	 */
	public static final int TERMINATE_BULK_ON_ERROR_TRUE = 0;

	/**
	 * Indicates that a bulk operation should not be terminated upon
	 * encountering an error.
	 *
	 * @see setOption
	 */
	public static final int TERMINATE_BULK_ON_ERROR_FALSE = 1;

	/**
	 * Lists, queues and maps larger than this use a parallel stream; 500 elements stay sequential
	 * and 501 go parallel.
	 */
	private static final int PARALLEL_STREAM_THRESHOLD = 500;
	/**
	 * This is the encoded length at which a bulk request is split and the current chunk sent.
	 */
	private static final int CHUNK_SIZE = 100000;

	/**
	 * The defaults are acknowledged writes, returned generated IDs, and terminating bulk
	 * operations on error.
	 */
	private boolean writeAcknowledged = true;
	private boolean getGeneratedIds = true;
	private boolean terminateBulkOnError = true;

	/**
	 * These bound references let the async overloads run the synchronous methods inside a task.
	 * The declared functional type picks the overload each reference binds to; for example,
	 * Function<Document, String> binds insert(Document).
	 */
	private final Function<String, Document> singleGet = this::get;
	private final Supplier<List<Document>> getAll = this::getAll;
	private final Function<Document, String> singleInsert = this::insert;
	private final BiFunction<String, Document, String> singleInsertWithId = this::insert;
	private final Function<List<Document>, BulkResponse> multipleInserts = this::insert;
	private final BiFunction<List<String>, List<Document>, List<String>> multipleInsertsWithIds = this::insert;
	private final Function<Document, String> singleUpsert = this::upsert;
	private final BiFunction<String, Document, String> singleUpsertWithId = this::upsert;
	
	/**
	 * This is a lambda rather than a method reference because upsert(List) declares SQLException,
	 * which Function.apply cannot throw. That exception is rethrown as a DriverException, so the
	 * listener is told of the failure.
	 */
	private final Function<List<Document>, BulkResponse> multipleUpserts = documents -> {
		try {
			return upsert(documents);
		} catch (SQLException e) { throw new DriverException(e); }
	};

	private final Function<String, Boolean> singleRemoveId = this::remove;
	private final Function<Document, Boolean> singleRemoveDocument = this::remove;
	private final Function<List<String>, List<Boolean>> multipleRemoves = this::remove;
	private final BiFunction<String, Document, Boolean> singleReplace = this::replace;
	private final BiFunction<List<String>, List<Document>, List<Boolean>> multipleReplaces = this::replace;
	private final TriFunction<String, Map<String, Object>, BulkResponse, List<String>> update = this::update;

	/**
	 * A status of "0", or 0 in the long overload, is the only value treated as success.
	 */
	private static Boolean isSqlSuccess(String sqlCode) {
		return sqlCode.equals("0");
	}

	/**
	 * Names must be non-null, non-empty and at most 220 characters; 220 passes and 221 throws.
	 */
	private static void isCollectionNameValid(String collectionName) {
		isNullOrEmpty(collectionName, "Collection name");
		if (collectionName.length() > 220)
			throw new IllegalArgumentException("Collection name cannot be longer than 220 characters");
	}

	private static Boolean isSqlSuccess(long sqlCode) {
		return sqlCode == 0;
	}

	private Collection(DataSource dataSource, String collectionName) {
		super(dataSource, collectionName);
	}

	private Collection(Connection connection, String collectionName) {
		super(connection, collectionName);
	}

	/**
	 * Holds the raw ID, version and JSON text of one stored document as read from the server,
	 * unparsed until Document.processFlatDocument builds a Document from it.
	 */
	static class FlatDocument {

		FlatDocument(String i, int v, String d) {
			id = i;
			version = v;
			data = d;
		}

		String id;
		int version;
		String data;
	}

	/**
	 * Used to get a handler to a single collection.
	 *
	 * @param dataSource
	 *            The DataSource object that created Collection's
	 *            dedicated Connection.
	 * @param collectionName
	 *            Name of the collection.
	 * @return Collection object.
	 */
	public static final Collection getCollection(DataSource dataSource, String collectionName) {
		isCollectionNameValid(collectionName);
		return new Collection(dataSource, collectionName);
	}

	/**
	 * Advanced use only. Gets a handler to a single collection that uses the
	 * given Connection object for server communications.
	 * 
	 * @param connection
	 *            The Connection object used to communicate with the server
	 * @param collectionName
	 *            The name of the collection to get
	 * @return {@link Collection}
	 */
	public static final Collection getCollection(Connection connection, String collectionName) {
		isCollectionNameValid(collectionName);
		return new Collection(connection, collectionName);
	}

	/**
	 * Gets a list of the names of collections contained in the database.
	 *
	 * @param dataSource
	 *            The DataSource object that created Connection that the caller
	 *            is executed on.
	 * @return A list of the names of all collections in the database.
	 */
	public static final List<String> getCollections(DataSource dataSource) {
		// The private constructor skips name validation, so a handler with a blank name can be
		// built just to send the listing request, which carries no name.
		return new Collection(dataSource, "").serverList(MESSAGE_COLLECTIONS_GET_COLLECTIONS);
	}

	/**
	 * Returns the name of the collection associated with this handler.
	 *
	 * @return Name of the collection.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Advanced use only. Sets a dedicated connection for the given collection.
	 *
	 * @param connection
	 *            The connection to set
	 */
	public final void setDedicatedConnection(Connection connection) {
		// A null connection is rejected before it replaces the current dedicated connection.
		isNull(connection, "connection");
		dedicatedConnection = connection;
	}

	/**
	 * Changes the name of the given collection from its current name to a new
	 * name.
	 *
	 * @param newName
	 *            New name for the collection.
	 */
	public final void rename(String newName) {
		isNullOrEmpty(newName, "New collection name");
		serverVoid(MESSAGE_COLLECTION_RENAME, name, newName);
		// The local name changes only after the server call returns, so a rename that throws
		// leaves the handler on the old name.
		name = newName;
	}

	/**
	 * Deletes a collection.
	 */
	public final void drop() {
		serverVoid(MESSAGE_COLLECTION_DROP, name);
	}

	/**
	 * Gets the size of the collection.
	 *
	 * @return Size of the collection.
	 */
	public final long size() {
		return serverLong(MESSAGE_COLLECTION_SIZE, name);
	}

	/**
	 * Sets an option.
	 *
	 * <p>Sets the acknowledgment behavior, error-handling behavior, and whether IDs
	 * are returned for inserts executed on this handler.
	 * Example code for acknowledgment behavior:</p>
	 *
	 * <pre>coll.setOption(<code>Collection.OPTION_WRITE</code>,
	 *                    <code>Collection.WRITE_UNACKNOWLEDGED</code>)
	 * </pre>
	 *
	 *
	 * @param type
	 *            The option type.
	 * @param value
	 *            The new value of the option type.
	 * @return {@code this}.
	 */
	public final Collection setOption(int type, int value) {
		// A known option type with an unrecognized value is ignored and leaves the setting
		// unchanged. Only an unknown type throws.
		switch (type) {
		case OPTION_WRITE:
			if (value == WRITE_ACKNOWLEDGED)
				writeAcknowledged = true;
			else if (value == WRITE_UNACKNOWLEDGED)
				writeAcknowledged = false;
			break;

		case OPTION_GET_GENERATED_IDS:
			if (value == GET_GENERATED_IDS_TRUE)
				getGeneratedIds = true;
			else if (value == GET_GENERATED_IDS_FALSE)
				getGeneratedIds = false;
			break;

		case OPTION_TERMINATE_BULK_ON_ERROR:
			// TERMINATE_BULK_ON_ERROR_TRUE is 0 while GET_GENERATED_IDS_TRUE is 1, so callers must
			// pass the named constants rather than raw 0 or 1.
			if (value == TERMINATE_BULK_ON_ERROR_TRUE)
				terminateBulkOnError = true;
			else if (value == TERMINATE_BULK_ON_ERROR_FALSE)
				terminateBulkOnError = false;
			break;

		default:
			throw new DriverException("Unrecognized option type: " + type);
		}

		return this;
	}

	/**
	 * Retrieves the value of a specified option.
	 *
	 * @param type
	 *            The option type.
	 * @return The value for the specified option type.
	 */
	public final int getOption(int type) {
		switch (type) {
		case OPTION_WRITE:
			if (writeAcknowledged)
				return WRITE_ACKNOWLEDGED;
			else
				return WRITE_UNACKNOWLEDGED;

		case OPTION_GET_GENERATED_IDS:
			if (getGeneratedIds)
				return GET_GENERATED_IDS_TRUE;
			else
				return GET_GENERATED_IDS_FALSE;

		case OPTION_TERMINATE_BULK_ON_ERROR:
			if (terminateBulkOnError)
				return TERMINATE_BULK_ON_ERROR_TRUE;
			else
				return TERMINATE_BULK_ON_ERROR_FALSE;

		default:
			throw new DriverException("Unrecognized option type: " + type);
		}
	}

	/**
	 * Inserts one document.
	 *
	 * <p>
	 * Inserts one document into this collection and returns its automatically
	 * generated ID.
	 * </p>
	 *
	 * @param document
	 *            The {@link Document} to insert into the collection.
	 * @return The automatically generated ID of the inserted {@link Document}.
	 */
	public final String insert(Document document) {
		isNull(document, "document");

		// With acknowledgement off, the insert is sent without waiting and null is returned.
		// Otherwise the server's numeric ID comes back as a decimal string.
		if (!writeAcknowledged) {
			serverNoReply(MESSAGE_COLLECTION_INSERT_DOCUMENT_NO_ID, name, document.toJSONString());
			return null;
		} else
			return Long.toString(serverLong(MESSAGE_COLLECTION_INSERT_DOCUMENT_NO_ID, name, document.toJSONString()));
	}

	/**
	 * Inserts one document with a user-provided ID.
	 *
	 * <p>Inserts one document with a user-provided ID into this collection and
	 * returns that ID.</p>
	 *
	 * @param id
	 *            The ID with which to insert the {@link Document}.
	 * @param document
	 *            The {@link Document} to insert into the collection.
	 * @return The user-provided ID of the inserted {@link Document}.
	 */
	public final String insert(String id, Document document) {
		isEmpty(id);
		isNull(document, "document");

		// The returned ID is the string the server sends back, not the argument.
		if (!writeAcknowledged) {
			serverNoReply(MESSAGE_COLLECTION_INSERT_DOCUMENT, name, id, document.toJSONString());
			return null;
		} else
			return serverString(MESSAGE_COLLECTION_INSERT_DOCUMENT, name, id, document.toJSONString());
	}

	/**
	 * Inserts multiple documents.
	 *
	 * <p>
	 * Inserts multiple documents into this collection and returns their
	 * collectively generated IDs as a {@link BulkResponse} object.
	 * </p>
	 *
	 * @param documents
	 *            The {@link Document}s to insert into the collection.
	 * @return List of WriteResponses or IDs depending on the value for getGeneratedIds.
	 */
	public final BulkResponse insert(List<Document> documents) {
		isNull(documents, "documents");
		if (documents.isEmpty())
			return new BulkResponse();

		ListWriter vList = DataSource.getListWriter();

		try {
			// Every chunk starts with this header: the collection name, then the generated-IDs
			// flag, which selects whether the reply carries IDs or per-document statuses.
			vList.set(name);
			vList.set(getGeneratedIds);

			Stream<Document> stream = toStream(documents);

			if (writeAcknowledged) {
				BulkResponse bulkResponse = new BulkResponse();
				stream.forEachOrdered(item -> writeInsertChunk(name, item, vList, bulkResponse));
				// The null closes the final, partly filled chunk that writeInsertChunk has not
				// sent yet.
				vList.setNull();
				BulkResponse response = serverBulkComplete(MESSAGE_COLLECTION_INSERT_DOCUMENTS_NO_IDS, vList, 0, bulkResponse);
				DataSource.recycleListWriter(vList);
				return response;
			} else {
				stream.forEachOrdered(item -> writeInsertChunk(name, item, vList, null));
				vList.setNull();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {}
		serverNoReply(MESSAGE_COLLECTION_INSERT_DOCUMENTS_NO_IDS, vList.getData());
		return null;
	}

	/**
	 * Inserts multiple documents with user-provided IDs.
	 *
	 * <p>
	 * Inserts multiple documents with user-provided IDs into this collection.
	 * </p>
	 *
	 * @param ids
	 *            The IDs with which to insert the {@link Document}s.
	 * @param documents
	 *            The {@link Document}s to insert into the collection.
	 * @return The list of strings returned by the server, or <i>null</i> if
	 *         writes are unacknowledged.
	 */
	public final List<String> insert(List<String> ids, List<Document> documents) {
		isNull(ids, "ids");
		isNull(documents, "documents");

		// IDs pair with documents by position, so the two lists must have equal length. The size
		// check runs before the empty check, so one empty and one non-empty list still throws.
		if (documents.size() != ids.size())
			throw new DriverException("Number of ids must match the number of documents.");

		if (documents.isEmpty())
			return new ArrayList<String>();

		ListWriter vList = DataSource.getListWriter();

		try {
			// The request is name, document count, then one ID/JSON pair per document, all in a
			// single message with no chunking.
			vList.set(name);
			vList.set(documents.size());

			Stream<Document> stream = toStream(documents);
			// Collecting keeps encounter order even when toStream returns a parallel stream, so
			// the i-th JSON string still pairs with ids.get(i) below.
			List<String> jsonStrings = stream.map(Document::toJSONString).collect(Collectors.toList());

			int i = 0;
			for (String item : jsonStrings) {
				vList.set(ids.get(i));
				i += 1;
				vList.set(item);
			}
		} catch (Exception e) {}
		return serverBulkErrorOnly(MESSAGE_COLLECTION_INSERT_DOCUMENTS, vList, 0);
	}

	/**
	 * Upserts a single document into the collection.
	 *
	 * <p>
	 * If the {@link Document} is new, upserts the {@link Document} with
	 * automatically generated ID. If the {@link Document} is not new, replaces
	 * the {@link Document} that matches the ID and version.
	 * </p>
	 *
	 * @param document
	 *            {@link Document} to upsert.
	 * @return The string returned by the server, or <i>null</i> if writes are
	 *         unacknowledged.
	 */
	public final String upsert(Document document) {
		// The document's own ID is used, so the checks in the two-argument overload apply to it.
		return upsert(document.getID(), document);
	}

	/**
	 * Upserts a single document into the collection.
	 *
	 * <p>
	 * If the {@link Document} is new, upserts the {@link Document} with the
	 * user-provided ID. If the {@link Document} is not new, replaces the
	 * {@link Document} that matches the ID and version.
	 * </p>
	 *
	 * @param id
	 *            ID which to use for the upsert if the {@link Document} is new.
	 * @param document
	 *            {@link Document} to upsert.
	 * @return The string returned by the server, or <i>null</i> if writes are
	 *         unacknowledged.
	 */
	public final String upsert(String id, Document document) {
		isEmpty(id);
		isNull(document, "document");

		if (!writeAcknowledged) {
			// The document's current version goes with the ID so the server can match it when
			// replacing an existing document.
			serverNoReply(MESSAGE_COLLECTION_UPSERT_DOCUMENT, name, id, document.getVersion(), document.toJSONString());
			return null;
		} else
			return serverString(MESSAGE_COLLECTION_UPSERT_DOCUMENT, name, id, document.getVersion(), document.toJSONString());
	}

	/**
	 * Upserts multiple documents into the collection.
	 *
	 * <p>
	 * If the documents are new, upserts them with generated IDs. If the
	 * {@link Document}s are not new, replaces them.
	 * </p>
	 *
	 * @param documents
	 *            {@link Document}s to upsert.
	 * @return {@link BulkResponse}, or <i>null</i> if writes are
	 *         unacknowledged.
	 * @throws SQLException
	 */
	public final BulkResponse upsert(List<Document> documents) throws SQLException {
		isNull(documents, "documents");
		if (documents.isEmpty())
			return new BulkResponse();

		ListWriter vList = DataSource.getListWriter();
		try {
			// Uses the same header shape as insert: name, then the generated-IDs flag.
			vList.set(name);
			vList.set(getGeneratedIds);
		} catch (Exception e) {}
		Stream<Document> stream = toStream(documents);

		if (writeAcknowledged) {
			BulkResponse bulkResponse = new BulkResponse();
			stream.forEachOrdered(item -> writeUpsertChunk(name, item, vList, bulkResponse));
			// The null closes the last chunk left unsent by writeUpsertChunk.
			vList.setNull();
			BulkResponse response = serverBulkComplete(MESSAGE_COLLECTION_UPSERT_DOCUMENTS, vList, 0, bulkResponse);
			DataSource.recycleListWriter(vList);
			return response;
		} 
		else {
			stream.forEachOrdered(item -> writeUpsertChunk(name, item, vList, null));
			vList.setNull();
		}

		serverNoReply(MESSAGE_COLLECTION_UPSERT_DOCUMENTS, vList.getData());
		DataSource.recycleListWriter(vList);
		return null;
	}

	/**
	 * Removes one document from the collection with the given ID.
	 *
	 * <p>Removes a single {@link Document} from the collection that matches the
	 * specified ID.</p>
	 *
	 * @param id
	 *            ID of the document to remove from the collection.
	 * @return <i>true</i> if an {@link Document} was removed, <i>false</i> otherwise.
	 */
	public Boolean remove(String id) {
		isNullOrEmpty(id, "ID");
		// The version is sent as null, unlike in remove(Document). Only a returned code of 0
		// counts as removed.
		if (writeAcknowledged)
			return isSqlSuccess(serverLong(MESSAGE_COLLECTION_REMOVE_DOCUMENT, name, id, null));
		else {
			serverNoReply(MESSAGE_COLLECTION_REMOVE_DOCUMENT, name, id, null);
			return null;
		}
	}

	/**
	 * Removes one document from the collection that matches the ID and version.
	 *
	 * <p>Removes a single {@link Document} that matches the ID and version from
	 * the collection.</p>
	 *
	 * @param document
	 *            {@link Document} containing ID and version to remove from the
	 *            collection.
	 * @return <i>true</i> if an {@link Document} was removed, <i>false</i> otherwise.
	 */
	public Boolean remove(Document document) {
		isNull(document, "document");
		// Both the document's ID and its version go to the server. The result is true only when
		// the server returns code 0.
		if (writeAcknowledged)
			return isSqlSuccess(serverLong(MESSAGE_COLLECTION_REMOVE_DOCUMENT, name, document.id, document.version));
		else {
			serverNoReply(MESSAGE_COLLECTION_REMOVE_DOCUMENT, name, document.id, document.version);
			return null;
		}
	}

	/**
	 * Removes multiple documents from the collection.
	 *
	 * <p>
	 * Removes multiple {@link Document}s from the collection with IDs matching
	 * those in the given list.
	 * </p>
	 *
	 * @param ids
	 *            List of IDs of the {@link Document}s to remove.
	 * @return List of <i>true</i> values if the {@link Document}s were
	 *         removed.
	 */
	public final List<Boolean> remove(List<String> ids) {
		isNull(ids, "ids");
		if (ids.isEmpty())
			return new ArrayList<Boolean>();

		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
		} catch (Exception e) {
		}

		Stream<String> stream = toStream(ids);

		if (writeAcknowledged) {
			List<String> errors = new ArrayList<String>();
			stream.forEachOrdered(item -> writeRemoveChunk(name, item, vList, errors));
			vList.setNull();
			// The reply lists one status per ID. "0" maps to true and any other code to false.
			List<String> result = serverList(MESSAGE_COLLECTION_REMOVE_DOCUMENTS, errors, vList.getData());
			DataSource.recycleListWriter(vList);
			List<Boolean> successes = new ArrayList<Boolean>();
			for (String str : result)
				successes.add(isSqlSuccess(str));

			return successes;
		} else {
			stream.forEachOrdered(item -> writeRemoveChunk(name, item, vList, null));
			vList.setNull();
			serverNoReply(MESSAGE_COLLECTION_REMOVE_DOCUMENTS, vList.getData());
			return null;
		}
	}

	/**
	 * Replaces a single document in the collection.
	 *
	 * <p>Replaces a single document in the collection that matches the given ID.</p>
	 *
	 * @param id
	 *            ID of the {@link Document} to replace.
	 * @param document
	 *            New {@link Document} to replace the existing one.
	 * @return <i>true</i> if the operation succeeded, <i>false</i> otherwise.
	 */
	public final Boolean replace(String id, Document document) {
		isNullOrEmpty(id, "ID");
		isNull(document, "document");

		if (writeAcknowledged)
			return isSqlSuccess(
					serverLong(MESSAGE_COLLECTION_REPLACE_DOCUMENT, name, id, document.getVersion(), document.toJSONString()));
		else {
			serverNoReply(MESSAGE_COLLECTION_REPLACE_DOCUMENT, name, id, document.getVersion(), document.toJSONString());
			return null;
		}
	}

	/**
	 * Replaces multiple documents specified by IDs with a corresponding set of new
	 * documents.
	 *
	 * <p>Replaces multiple documents in the collection.</p>
	 *
	 * @param ids
	 *            IDs of the documents to replace.
	 * @param documents
	 *            The list of new documents to replace the existing documents. There
	 *            must be a new document corresponding to each given ID.
	 * @return List of boolean values, each representing the success of replacing
	 *         the document given the corresponding ID and document.
	 */
	public final List<Boolean> replace(List<String> ids, List<Document> documents) {
		isNull(documents, "documents");
		isNull(ids, "ids");
		// The size mismatch is checked before the empty case, so one empty and one non-empty list
		// still throws.
		int size = ids.size();

		if (documents.size() != size)
			throw new DriverException("Number of ids must match the number of documents.");
		if (size == 0)
			return new ArrayList<Boolean>();

		ListWriter vList = DataSource.getListWriter();

		try {
			// The request is name, count, then ID, version and JSON per document, in one message.
			// documents.stream() is sequential here, so each position matches ids.get(i).
			vList.set(name);
			vList.set(size);
			List<String> jsonStrings = documents.stream().map(Document::toJSONString).collect(Collectors.toList());

			int i = 0;
			for (String item : jsonStrings) {
				vList.set(ids.get(i));
				vList.set(documents.get(i).getVersion());
				vList.set(item);
				i += 1;
			}
		} catch (Exception e) {
		}

		if (writeAcknowledged) {
			List<String> result = serverList(MESSAGE_COLLECTION_REPLACE_DOCUMENTS, vList.getData());
			DataSource.recycleListWriter(vList);
			List<Boolean> successes = new ArrayList<Boolean>();
			for (String str : result)
				successes.add(isSqlSuccess(str));

			return successes;
		} else {
			serverNoReply(MESSAGE_COLLECTION_REPLACE_DOCUMENTS, vList.getData());
			return null;
		}
	}

	/**
	 * Retrieves a document with the given ID.
	 *
	 * <p>Returns the document that matches the given ID.</p>
	 *
	 * @param id
	 *            ID of the document to query.
	 * @return The {@link Document} if found, otherwise returns <i>null</i>.
	 */
	public final Document get(String id) {
		isNullOrEmpty(id, "ID");
		// The reply holds the server's ID, the version and the JSON text, read in that order. A
		// null JSON text means no document has this ID, and null is returned.
		ListReader vList = serverVList(MESSAGE_COLLECTION_GET_DOCUMENT, name, id);

		try {
			String serverID = vList.getString();
			int version = vList.getInt();
			String data = vList.getString();
			if (data == null)
				return null;

			Document doc = Document.fromJSONString(data);
			// The ID and version are taken from the server reply, not from the argument.
			doc.id = serverID;
			doc.version = version;
			return doc;
		} catch (Exception ex) {
			throw new DriverException(ex.getMessage());
		}
	}

	/**
	 * Returns all of the documents in the collection.
	 *
	 * @return list of all documents in the collection
	 */
	public final List<Document> getAll() {
		return streamAll().collect(Collectors.toList());
	}

	/**
	 * Returns a stream containing all of the documents in the collection.
	 *
	 * @return a stream containing all of the documents in the collection
	 */
	public final Stream<Document> streamAll() {
		// The whole collection is read into memory before the stream is built. Collections over
		// 500 documents get a parallel stream.
		List<FlatDocument> documents = serverFlatDocuments();
		Stream<FlatDocument> stream = toStream(documents);
		return stream.map(Document::processFlatDocument);
	}

	/**
	 * Creates a query handler for the collection.
	 *
	 * @param queryText
	 *            The query that will be executed.
	 * @return {@link Query}.
	 */
	public final Query createQuery(String queryText) {
		isNullOrEmpty(queryText, "queryText");
		return new Query(this, queryText);
	}

	/**
	 * Creates a shorthand query handler.
	 *
	 * @param shorthandClause
	 *            String that evaluates to boolean value using a shorthand
	 *            syntax.
	 * @return {@link ShorthandQuery}.
	 */
	public final ShorthandQuery createShorthandQuery(String shorthandClause) {
		isNullOrEmpty(shorthandClause, "shorthandClause");
		return new ShorthandQuery(this, shorthandClause);
	}

	/**
	 * Gets a list of indexed properties on this collection.
	 *
	 * @return A list of strings containing all indexed properties.
	 */
	public final List<String> getIndices() {
		return serverList(MESSAGE_COLLECTION_GET_INDICES, name);
	}

	/**
	 * Creates an index on the collection.
	 *
	 * @param indexDefinition
	 *            The definition of the index.
	 */
	public final void createIndex(String indexDefinition) {
		serverVoid(MESSAGE_COLLECTION_CREATE_INDEX, name, indexDefinition);
	}

	/**
	 * Drops an index on a collection.
	 *
	 * @param indexName
	 *            The name of the index to drop.
	 */
	public final void dropIndex(String indexName) {
		serverVoid(MESSAGE_COLLECTION_DROP_INDEX, name, indexName);
	}

	/**
	 * Gets an index defined on a collection as a JSON string.
	 *
	 * @param indexName
	 *            Name of the desired index.
	 * @return The definition of the given index as a JSON string.
	 */
	public final String getIndexDefinition(String indexName) {
		return serverString(MESSAGE_COLLECTION_GET_INDEX_DEFINITION, name, indexName);
	}

	/**
	 * Updates a range of documents based on the property-value
	 * pairs in the update parameter and the given restriction.
	 *
	 * @param restriction
	 *            Restriction specifying which documents are updated.
	 * @param setPathValueMap
	 *            A map of the paths of the entries to set along with their new values.
	 * @param unsetPathList
	 *            A list of the paths of the properties to remove.
	 * @return {@link BulkResponse}
	 */
	public final BulkResponse update(String restriction, Map<String, Object> setPathValueMap, List<String> unsetPathList) {
		// The restriction must be non-null and non-empty. The set and unset sections follow it in
		// the request.
		checkRestriction(restriction);
		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(restriction);
			packUpdateCollections(vList, setPathValueMap, unsetPathList);

			if (writeAcknowledged) {
				BulkResponse response = serverBulkComplete(MESSAGE_COLLECTION_UPDATE_RESTRICTION, vList, 0, new BulkResponse());
				DataSource.recycleListWriter(vList);
				return response;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {}

		serverNoReply(MESSAGE_COLLECTION_UPDATE_RESTRICTION, vList);
		return null;
	}
	
	/**
	 * Updates a range of documents based on the property-value
	 * pairs in the update parameter and the given restriction.
	 *
	 * @param restriction
	 *            Restriction specifying which documents are updated.
	 * @param setPathValueMap
	 *            A map of the paths of the entries to set along with their new values.
	 * @param unsetPathList
	 *            A list of the paths of the properties to remove.
	 * @param listener
	 *            {@link Listener}.
	 */
	public void update(String restriction, Map<String, Object> setPathValueMap, List<String> unsetPathList, Listener listener) {
		// Restriction and path checks run inside the task when it calls the synchronous update,
		// not on the caller's thread.
		TriFunctionTask.getTask(listener, update, restriction, setPathValueMap, unsetPathList).start();
	}

	/**
	 * Updates a range of documents based on the property-value
	 * pairs in the update parameter and the given restriction.
	 *
	 * @param restriction
	 *            Restriction specifying which documents are updated.
	 * @param setPath
	 *            The path of the property to set.
	 * @param setValue
	 *            Data value to set the path to.
	 * @param unsetPath
	 *            The path of the property to remove.
	 * @return {@link BulkResponse}
	 */
	public final BulkResponse update(String restriction, String setPath, Object setValue, String unsetPath) {
		// At least one of the two paths must be non-empty. A call that neither sets nor unsets is
		// rejected before anything is encoded.
		if ((setPath == null || setPath.equals("")) && (unsetPath == null || unsetPath.equals("")))
			throw new DriverException("Invalid paths specified.");

		checkRestriction(restriction);
		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(restriction);

			// A null or empty path is written as flag 0 with nothing after it. Flag 1 is followed
			// by the path and, for a set, the encoded value. For example, a set-only call sends
			// name, restriction, 1, path, value, 0.
			if (setPath == null || setPath.equals(""))
				vList.set(0);
			else {
				vList.set(1);
				vList.set(setPath);
				writeUpdateArgument(vList, setValue);
			}

			if (unsetPath == null || unsetPath.equals(""))
				vList.set(0);
			else {
				vList.set(1);
				vList.set(unsetPath);
			}

			if (writeAcknowledged) {
				BulkResponse response = serverBulkComplete(MESSAGE_COLLECTION_UPDATE_RESTRICTION, vList, 0, new BulkResponse());
				DataSource.recycleListWriter(vList);
				return response;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {}

		serverNoReply(MESSAGE_COLLECTION_UPDATE_RESTRICTION, vList, 0);
		return null;
	}

	/**
	 * Updates a range of documents based on the point to set in the update parameter
	 * and the given restriction.
	 *
	 * @param restriction
	 *            Restriction specifying which documents are updated.
	 * @param setPath
	 *            The path of the property to set.
	 * @param setValue
	 *            Data value to set the path to.
	 * @return {@link BulkResponse}
	 */
	public final BulkResponse update(String restriction, String setPath, Object setValue) {
		return update(restriction, setPath, setValue, null);
	}

	/**
	 * Updates a range of documents based on the point to unset in the update parameter
	 * and the given restriction.
	 *
	 * @param restriction
	 *            Restriction specifying which documents are updated.
	 * @param unsetPath
	 *            The path of the property to remove.
	 * @return {@link BulkResponse}
	 */
	public final BulkResponse update(String restriction, String unsetPath) {
		return update(restriction, null, null, unsetPath);
	}

	/**
	 * Updates a document matching the id in the update parameter, and returns the
	 * new version.
	 *
	 * @param id
	 *            The id of the document to be updated.
	 * @param setPath
	 *            The path of the property to set.
	 * @param setValue
	 *            Data value to set the path to.
	 * @return Integer indicating document's new version number, or 100 if the
	 *         server returned no version.
	 */
	public final Integer updateOne(String id, String setPath, Object setValue) {
		return updateOne(id, setPath, setValue, null);
	}

	/**
	 * Updates a document matching the id in the update parameter, and returns the new
	 * version.
	 *
	 * @param id
	 *            The id of the document to be updated.
	 * @param unsetPath
	 *            The path of the property to remove.
	 * @return Integer indicating document's new version number, or 100 if the
	 *         server returned no version.
	 */
	public final Integer updateOne(String id, String unsetPath) {
		return updateOne(id, null, null, unsetPath);
	}

	/**
	 * Updates a document matching the id in the update parameter, and returns the new
	 * version.
	 *
	 * @param id
	 *            The id of the document to be updated.
	 * @param setPathValueMap
	 *            A map of the paths of the entries to set along with their new values.
	 * @param unsetPathList
	 *            A list of the paths of the properties to remove.
	 * @return Integer indicating document's new version number, or 100 if the
	 *         server returned no version.
	 */
	public final Integer updateOne(String id, Map<String, Object> setPathValueMap, List<String> unsetPathList) {
		isNullOrEmpty(id, "id");
		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			// The request for one document is name, ID, then the set and unset sections. updateOne
			// always waits for a reply, whatever the write option is.
			vList.set(id);
			packUpdateCollections(vList, setPathValueMap, unsetPathList);
		} catch (DriverException e) {
			throw e;
		} catch (Exception e) {}

		// The bytes are taken before the writer is recycled, and only those bytes are passed to
		// the server call.
		byte[] bytes = vList.getData();
		DataSource.recycleListWriter(vList);

		IRISList irisList = serverIRISList(MESSAGE_COLLECTION_UPDATE_ONE, bytes);
		// A reply with more than two elements carries the version at index 3. Any shorter reply
		// yields 100.
		return (irisList.size() > 2) ? irisList.getInteger(3) : 100;
	}

	/**
	 * Updates a document matching the id in the update parameter, and returns the new
	 * version.
	 *
	 * @param id
	 *            The id of the document to be updated.
	 * @param setPath
	 *            The path of the property to set.
	 * @param setValue
	 *            Data value to set the path to.
	 * @param unsetPath
	 *            The path of the property to remove.
	 * @return Integer indicating document's new version number, or 100 if the
	 *         server returned no version.
	 */
	public final Integer updateOne(String id, String setPath, Object setValue, String unsetPath) {
		isNullOrEmpty(id, "id");
		
		if ((setPath == null || setPath.isEmpty()) && (unsetPath == null || unsetPath.isEmpty()))
			throw new DriverException("Invalid path specified.");

		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(id);

			// Only null marks an absent path here. Flag 1 tells the server a path follows, and for
			// a set, also its value.
			if (setPath == null) {
				vList.set(0);
			} else {
				vList.set(1);
				vList.set(setPath);
				writeUpdateArgument(vList, setValue);
			}

			if (unsetPath == null) {
				vList.set(0);
			} else {
				vList.set(1);
				vList.set(unsetPath);
			}
		} catch (Exception e) {}

		byte[] bytes = vList.getData();
		DataSource.recycleListWriter(vList);

		IRISList irisList = serverIRISList(MESSAGE_COLLECTION_UPDATE_ONE, bytes);
		// The same reply rule as the map overload applies: index 3 when present, otherwise 100.
		return (irisList.size() > 2) ? irisList.getInteger(3) : 100;
	}

	/**
	 * Deletes documents specified by the restriction.
	 *
	 * @param restriction
	 *            String specifying which documents to delete
	 * @return {@link BulkResponse}
	 */
	public final BulkResponse delete(String restriction) {
		// Only the name and restriction are sent, in one message with code 37.
		checkRestriction(restriction);
		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(restriction);

			if (writeAcknowledged) {
				BulkResponse result = serverBulkComplete(MESSAGE_COLLECTION_DELETE_RESTRICTION, vList, 0, new BulkResponse());
				DataSource.recycleListWriter(vList);
				return result;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {}

		serverNoReply(MESSAGE_COLLECTION_DELETE_RESTRICTION, vList);
		return null;
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> inserts one document
	 * into this collection and returns its automatically generated ID.
	 *
	 *
	 * @param document
	 *            The {@link Document} to insert into the collection.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void insert(Document document, Listener listener) {
		// Arguments are not checked on the calling thread. The checks in the synchronous method
		// run only when the task invokes it.
		FunctionTask.getTask(listener, singleInsert, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> inserts multiple
	 * documents into this collection and returns their collectively generated IDs.
	 *
	 *
	 * @param documents
	 *            The documents to insert into the collection
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void insert(List<Document> documents, Listener listener) {
		FunctionTask.getTask(listener, multipleInserts, documents).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> inserts one document
	 * with a user-provided ID into this collection and returns that ID.
	 *
	 *
	 * @param id
	 *            The ID with which to insert the document
	 * @param document
	 *            The {@link Document} to insert into the collection.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void insert(String id, Document document, Listener listener) {
		BiFunctionTask.getTask(listener, singleInsertWithId, id, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> inserts multiple
	 * documents with user-provided IDs into this collection.
	 *
	 * @param ids
	 *            The IDs with which to insert the {@link Document}s.
	 * @param documents
	 *            The {@link Document}s to insert into the collection.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void insert(List<String> ids, List<Document> documents, Listener listener) {
		BiFunctionTask.getTask(listener, multipleInsertsWithIds, ids, documents).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> gets all of the documents
	 * in the collection.
	 *
	 *
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void getAll(Listener listener) {
		SupplierTask.getTask(listener, getAll).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> gets a sequential stream
	 * of all the documents in the collection
	 *
	 *
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	@SuppressWarnings("unchecked")
	public void streamAll(Listener listener) {
		// The list from getAll is wrapped after the task finishes, so the listener receives a
		// sequential stream over documents that are already fully loaded.
		Listener streamListener = documents -> listener.onSuccess(((List<Document>)documents).stream());
		SupplierTask.getTask(streamListener, getAll).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> upserts a single
	 * document into the collection.
	 *
	 *
	 * @param document
	 *            {@link Document} to upsert.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void upsert(Document document, Listener listener) {
		FunctionTask.getTask(listener, singleUpsert, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> upserts a single
	 * document into the collection.
	 *
	 *
	 * @param id
	 *            ID that is used if the {@link Document} is new.
	 * @param document
	 *            {@link Document} to upsert.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void upsert(String id, Document document, Listener listener) {
		BiFunctionTask.getTask(listener, singleUpsertWithId, id, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> upserts multiple
	 * documents into the collection.
	 *
	 *
	 * @param documents
	 *            {@link Document}s to upsert.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void upsert(List<Document> documents, Listener listener) {
		FunctionTask.getTask(listener, multipleUpserts, documents).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> removes one document
	 * from the collection with the given ID.
	 *
	 * @param id
	 *            ID of the document to remove from the collection.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void remove(String id, Listener listener) {
		FunctionTask.getTask(listener, singleRemoveId, id).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> removes one document
	 * from the collection that matches the ID and version.
	 *
	 *
	 * @param document
	 *            {@link Document} containing ID and version to remove from the
	 *            collection.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public final void remove(Document document, Listener listener) {
		FunctionTask.getTask(listener, singleRemoveDocument, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> removes multiple
	 * documents from the collection.
	 *
	 *
	 * @param ids
	 *            List of IDs of the {@link Document}s to remove.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void remove(List<String> ids, Listener listener) {
		FunctionTask.getTask(listener, multipleRemoves, ids).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> replaces a single
	 * document in the collection that matches the given ID.
	 *
	 *
	 * @param id
	 *            ID of the {@link Document} to replace.
	 * @param document
	 *            New {@link Document} to replace the existing one.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void replace(String id, Document document, Listener listener) {
		BiFunctionTask.getTask(listener, singleReplace, id, document).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> replaces multiple
	 * documents in the collection.
	 *
	 *
	 * @param ids
	 *            IDs of the documents to replace.
	 * @param documents
	 *            The list of new documents to replace the existing documents.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void replace(List<String> ids, List<Document> documents, Listener listener) {
		BiFunctionTask.getTask(listener, multipleReplaces, ids, documents).start();
	}

	/**
	 * Convenience method that <strong>asynchronously</strong> retrieves a document
	 * with the given ID.
	 *
	 *
	 * @param id
	 *            ID of the document to query.
	 * @param listener
	 *            The {@link Listener}  in which the operation is performed.
	 */
	public void get(String id, Listener listener) {
		FunctionTask.getTask(listener, singleGet, id).start();
	}

	// Large inputs are processed with a parallel stream.
	static Stream toStream(List list) {
		if (list.size() > PARALLEL_STREAM_THRESHOLD)
			return list.parallelStream();
		else
			return list.stream();
	}

	static Stream toStream(ConcurrentLinkedQueue queue) {
		if (queue.size() > PARALLEL_STREAM_THRESHOLD)
			return queue.parallelStream();
		else
			return queue.stream();
	}

	/**
	 * Streams over the map's entries, using the same threshold as the list overload.
	 */
	static Stream<Map.Entry> toStream(Map map) {
		if (map.size() > PARALLEL_STREAM_THRESHOLD)
			return map.entrySet().parallelStream();
		else
			return map.entrySet().stream();
	}

	private void writeInsertChunk(String collectionName, Document document, ListWriter vList, BulkResponse bulkResponse) {
		// Locking on the writer serializes appends, because toStream hands lists above 500
		// elements to a parallel stream. Callers use forEachOrdered, so documents reach the server
		// in the order of the input list and the reply pairs with it by position.
		synchronized (vList) {
			try {
				vList.set(document.toJSONString());

				// Once the encoded length passes CHUNK_SIZE, the chunk is closed and sent. A
				// request therefore holds at most about 100000 plus one document. A single
				// document larger than that still goes out, alone after the header.
				if (vList.getLength() > CHUNK_SIZE) {
					// The trailing null marks the end of this chunk's documents. The caller writes
					// the same marker after the last chunk.
					vList.setNull();
					if (bulkResponse != null)
						serverBulkComplete(MESSAGE_COLLECTION_INSERT_DOCUMENTS_NO_IDS, vList, 0, bulkResponse);
					else
						serverNoReply(MESSAGE_COLLECTION_INSERT_DOCUMENTS_NO_IDS, vList.getData());
					// After sending, the buffer is reset and the first chunk's header (name, then
					// the generated-IDs flag) is written again, so every chunk reaches the server
					// in the same shape.
					vList.clearList();
					vList.set(collectionName);
					vList.set(getGeneratedIds);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {}
		}
	}

	private void writeUpsertChunk(String collectionName, Document document, ListWriter vList, BulkResponse bulkResponse) {
		synchronized (vList) {
			try {
				// Each upsert entry is an ID, version and JSON triple. The order of these three
				// writes must match the order the server reads them in.
				vList.set(document.id);
				vList.set(document.version);
				vList.set(document.toJSONString());
	
				if (vList.getLength() > CHUNK_SIZE) {
					vList.setNull();
					if (bulkResponse != null)
						serverBulkComplete(MESSAGE_COLLECTION_UPSERT_DOCUMENTS, vList, 0, bulkResponse);
					else
						serverNoReply(MESSAGE_COLLECTION_UPSERT_DOCUMENTS, vList.getData());
					vList.clearList();
					vList.set(collectionName);
					vList.set(getGeneratedIds);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {}
		}
	}

	private void writeRemoveChunk(String collectionName, String id, ListWriter vList, List<String> errors) {
		synchronized (vList) {
			try {
				// Remove entries are bare IDs. The same size check splits a long ID list into
				// several messages with code 19.
				vList.set(id);
	
				if (vList.getLength() > CHUNK_SIZE) {
					vList.setNull();
					// The caller's errors list is handed to every chunk's server call and to the
					// final call in remove(List), so all chunks share one list.
					if (errors != null)
						serverList(MESSAGE_COLLECTION_REMOVE_DOCUMENTS, errors, vList);
					else
						serverNoReply(MESSAGE_COLLECTION_REMOVE_DOCUMENTS, vList.getData());

					vList.clearList();
					vList.set(collectionName);
				}
			} catch(RuntimeException e) {
				throw e;
			} catch(Exception e) {}
		}
	}

	private static void checkRestriction(String restriction) {
		if (restriction == null || restriction.equals(""))
			throw new DriverException("Invalid restriction (null or empty)");
	}

	/**
	 * Writes the element count, then each path in list order.
	 */
	private static void packList(ListWriter vList, List<String> list) {
		try {
			vList.set(list.size());
			list.stream().forEach(path -> {
				try {
					vList.set(path);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * Writes the entry count, then each key followed by its value as encoded by
	 * writeUpdateArgument, in the map's iteration order.
	 */
	private static void packMap(ListWriter vList, Map<String, Object> map) {
		try {
			vList.set(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				vList.set(entry.getKey());
				writeUpdateArgument(vList, entry.getValue());
			}
		} catch (Exception e) {}
	}

	/**
	 * The set map is encoded as a count followed by path/value pairs, and the unset list as a
	 * count followed by paths. A null or empty side is written as count 0. For example, {"a": 1}
	 * with ["b"] gives 1, "a", 1, 1, "b".
	 */
	private void packUpdateCollections(ListWriter vList, Map<String, Object> setPathValueMap, List<String> unsetPathList) {
		try {
			if (setPathValueMap == null || setPathValueMap.isEmpty()) {
				if (unsetPathList == null || unsetPathList.isEmpty()) {
					DataSource.recycleListWriter(vList);
					throw new DriverException("Both set and unset collections are empty.");
				} else {
					vList.set(0);
				}
			} else {
				packMap(vList, setPathValueMap);
			}

			if (unsetPathList == null || unsetPathList.isEmpty()) {
				vList.set(0);
			} else {
				packList(vList, unsetPathList);
			}
		} catch (DriverException e) {
			throw e;
		} catch (Exception e) {}
	}

	@SuppressWarnings("deprecation")
	protected BulkResponse serverBulkComplete(int message, ListWriter vList, int items, BulkResponse bulkResponse)
			throws SQLException {
		// With acknowledgement off, the message is sent without waiting and no response object is
		// built.
		if (!writeAcknowledged) {
			serverNoReply(message, vList.getData());
			return null;
		}

		// Each chunk's reply is read against the BulkResponse the caller passed in, so a chunked
		// insert or upsert hands every reply to one object.
		ListReader result = serverVList(message, vList.getData());
		return bulkResponse.addToBulkResponse(bulkResponse, result, items, getGeneratedIds);
	}

	protected List<String> serverBulkErrorOnly(int message, ListWriter vList, int items) {
		if (!writeAcknowledged) {
			serverNoReply(message, vList.getBuffer());
			return null;
		}

		ListReader result = serverVList(message, vList.getData());
		List<String> list = new ArrayList<String>();

		try {
			// An items value of 0 means the count is not known in advance, and it is read as the
			// first element of the reply. For example, a reply of 2, "0", "5" yields ["0", "5"].
			if (items == 0)
				items = result.getInt();

			for (int i = 0; i < items; i++)
				list.add(result.getString());
		} catch (Exception e) {}

		return list;
	}

	private List<FlatDocument> serverFlatDocuments() {
		ListReader vList = serverVList(MESSAGE_COLLECTION_GET_ALL_DOCUMENTS, name);
	
		List<FlatDocument> documents = new ArrayList<FlatDocument>();
	
		try {
			// The reply is a flat run of ID, version and JSON triples ended by a null ID. Each
			// triple becomes one FlatDocument.
			while (true) {
				String id = vList.getString();
				if (id == null) break;
	
				documents.add(
					new FlatDocument(id, vList.getInt(), vList.getString())
				);
			}
		} catch (Exception e) {}
	
		return documents;
	}

	Collection executeQuery(String queryText, long timeout, int limit, Map<Integer, Object> parameters) {
		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(queryText);
			vList.set(timeout);
			vList.set(limit);
			// Only parameter values are sent, after their count, in the map's iteration order. The
			// integer keys are not written, so the server sees positions only.
			vList.set(parameters.size());
			parameters.values().stream().forEach(parameter -> {
				try {
					vList.setObject(parameter);
				} catch (Exception e) {}
			});
		} catch (Exception e) {}

		byte[] bytes = vList.getData();
		DataSource.recycleListWriter(vList);

		String resultName = serverString(MESSAGE_COLLECTION_QUERY_EXECUTE, bytes);
		// The server answers with the name of a collection holding the results. The new handler on
		// it goes through the same name checks as getCollection.
		return Collection.getCollection(dataSource, resultName);
	}

	Collection executeShorthandQuery(String queryText, long timeout, int limit,
		Map<Integer, Object> parameters, String orderByClause, String groupByClause, List columnDefNames,
		List columnDefPaths, List columnDefTypes) {

		ListWriter vList = DataSource.getListWriter();

		try {
			vList.set(name);
			vList.set(queryText);
			vList.set(timeout);
			vList.set(limit);
			vList.set(parameters.size());
			parameters.values().stream().forEach(parameter -> {
				try {
					vList.setObject(parameter);
				} catch (Exception e) {}
			});
			vList.set(orderByClause);
			vList.set(groupByClause);
			// Column definitions go as name, path and type triples taken at the same index, so the
			// path and type lists must be at least as long as the names list.
			vList.set(columnDefNames.size());
			for (int i = 0; i < columnDefNames.size(); ++i) {
				vList.setObject(columnDefNames.get(i));
				vList.setObject(columnDefPaths.get(i));
				vList.setObject(columnDefTypes.get(i));
			}
		} catch (Exception e) {}

		byte[] bytes = vList.getData();
		DataSource.recycleListWriter(vList);

		String resultName = serverString(MESSAGE_COLLECTION_SHORTHAND_QUERY_EXECUTE, bytes);
		return Collection.getCollection(dataSource, resultName);
	}

	/**
	 * Null becomes a list null. Strings, booleans, numbers, dates and byte arrays are written as
	 * native list values. JSONObject and JSONArray are serialized to a string first. Any other
	 * type, or any failure while writing, surfaces as a DriverException naming the argument's
	 * class.
	 */
	private static void writeUpdateArgument(ListWriter vList, Object argument) {
		if (argument == null) {
			vList.setNull();
			return;
		}
		try {
			if (argument instanceof String || argument instanceof Boolean || argument instanceof Integer
					|| argument instanceof Long || argument instanceof Double || argument instanceof Float 
					|| argument instanceof Date || argument instanceof byte[]) {

				vList.setObject(argument);
			} else if (argument instanceof JSONObject || argument instanceof JSONArray) {
				vList.set(((Document) argument).toJSONString());
			} else {
				throw new DriverException("Unsupported argument type: " + argument.getClass().getName());
			}
		} catch (Exception e) {
			throw new DriverException("Unsupported argument type: " + argument.getClass().getName());
		}
	}
}
