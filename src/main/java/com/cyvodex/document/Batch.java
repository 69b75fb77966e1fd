package com.cyvodex.document;

import com.cyvodex.document.async.Listener;
import com.cyvodex.document.internal.BatchTask;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Consolidate document operations into a batch. Executing the batch sends all of its operations in a single server trip.
 */
public class Batch extends Container {
	/**
	 * These codes are written as the first field of each entry, and deserializeEntry switches on
	 * them, so each value must match what the server expects for that operation.
	 */
	private final static int TYPE_INSERT_ONE=0;
	private final static int TYPE_UPSERT_ONE=1;
	private final static int TYPE_REMOVE_ONE=2;
	private final static int TYPE_REPLACE_ONE=3;
	private final static int TYPE_INSERT_MANY=4;
	private final static int TYPE_UPSERT_MANY=5;
	private final static int TYPE_REMOVE_MANY=6;
	private final static int TYPE_REPLACE_MANY=7;
	private final static int TYPE_INSERT_ONE_WITH_ID=8;
	private final static int TYPE_INSERT_MANY_WITH_IDS=9;
	private final static int TYPE_UPSERT_ONE_WITH_ID=10;
	
	/**
	 * Execution walks this queue twice, once to serialize and once to read replies. Responses pair
	 * with entries only by position, so the queue must not change while execute runs.
	 */
	ConcurrentLinkedQueue<BatchEntry> entries;
	
	private String collectionName;
	private boolean singleCollection;
	
	private boolean writeAcknowledged;
	private boolean getGeneratedIds;
	private boolean terminateBulkOnError;
	
	/**
	 * Create a new batch for a specific collection.
	 * The created batch used for both asynchronous and synchronous execution.
	 * @param dataSource A {@link DataSource} instance.
	 * @param collectionName A collection name.
	 */
	public final static Batch createBatch(DataSource dataSource, String collectionName) {
		// Defaults are acknowledged writes, generated IDs returned, and termination on error.
		return new Batch(dataSource, collectionName, true, true, true);
	}
	
	/**
	 * Create a new batch for a specific collection.
	 * The created batch used for both asynchronous and synchronous execution.
	 * @param connection A {@link Connection} instance.
	 * @param collectionName A collection name.
	 */
	public final static Batch createBatch(Connection connection, String collectionName) {
		return new Batch(connection, collectionName, true, true, true);
	}
	
	/**
	 * Create a new batch for a specific collection.
	 * The created batch used for both asynchronous and synchronous execution.
	 * @param dataSource A {@link DataSource} instance.
	 * @param collectionName A collection name.
	 * @param writeAcknowledged If {@code true}, wait for server acknowledgment.
	 * @param getGeneratedIds If {@code true}, request generated IDs for inserted and upserted documents.
	 * @param terminateBatchOnError Whether the batch should terminate on error.
	 */
	public final static Batch createBatch(DataSource dataSource, String collectionName, boolean writeAcknowledged, boolean getGeneratedIds, boolean terminateBatchOnError) {
		return new Batch(dataSource, collectionName, writeAcknowledged, getGeneratedIds, terminateBatchOnError);
	}
	
	/**
	 * Create a new batch for a specific collection.
	 * The created batch used for both asynchronous and synchronous execution.
	 * @param connection A {@link Connection} instance.
	 * @param collectionName A collection name.
	 * @param writeAcknowledged If {@code true}, wait for server acknowledgment.
	 * @param getGeneratedIds If {@code true}, request generated IDs for inserted and upserted documents.
	 * @param terminateBatchOnError Whether the batch should terminate on error.
	 */
	public final static Batch createBatch(Connection connection, String collectionName, boolean writeAcknowledged, boolean getGeneratedIds, boolean terminateBatchOnError) {
		return new Batch(connection, collectionName, writeAcknowledged, getGeneratedIds, terminateBatchOnError);
	}
	
	/**
	 * Single-collection mode is the starting state. Only setCollection turns it off, and nothing
	 * turns it back on.
	 */
	private void init(String colName, boolean acknowledged, boolean generatedIds, boolean terminateOnError) {
		this.collectionName=colName;
		this.singleCollection=true;
		this.writeAcknowledged=acknowledged;
		this.getGeneratedIds=generatedIds;
		this.terminateBulkOnError=terminateOnError;
		entries=new ConcurrentLinkedQueue<Batch.BatchEntry>();
	}
	
	private Batch(Connection connection, String name, boolean acknowledged, boolean generatedIds, boolean terminateOnError) {
		super(connection, name);
		init(name, acknowledged, generatedIds, terminateOnError);
	}
	
	private Batch(DataSource dataSource, String name, boolean acknowledged, boolean generatedIds, boolean terminateOnError) {
		super(dataSource, name);
		init(name, acknowledged, generatedIds, terminateOnError);
	}
	
	/**
	 * Once set, this connection is used in place of the data source pool and is never released by
	 * the container.
	 */
	public final void setDedicatedConnection(Connection connection) {
		isNull(connection,"connection");
		this.dedicatedConnection=connection;
	}

	/**
	 * Only later entries take the new name, since each entry copies the name when it is added.
	 * From then on every entry writes its own collection name, and the header omits it.
	 */
	public final Batch setCollection(String name) {
		this.collectionName=name;
		singleCollection=false;
		return this;
	}

	public final Batch remove(String id) {
		isNullOrEmpty(id, "id");
		entries.add(new BatchEntry(TYPE_REMOVE_ONE, collectionName, null, id));
		return this;
	}

	public final Batch remove(Document document) {
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_REMOVE_ONE, collectionName, document, document.id));
		return this;
	}

	/**
	 * The generatedIds argument is ignored for removals, because serializeEntry never writes it
	 * for this type.
	 */
	public final Batch remove(List<String> ids) {
		isNull(ids, "ids");
		entries.add(new BatchEntry(TYPE_REMOVE_MANY,collectionName, null, ids, true));
		return this;
	}

	public final Batch replace(String id, Document document) {
		isNullOrEmpty(id, "id");
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_REPLACE_ONE, collectionName, document, id));
		return this;
	}

	public final Batch replace(List<String> ids, List<Document> documents) {
		isNull(documents, "documents");
		isNull(ids, "ids");
		// The serializer pairs ids.get(i) with documents.get(i), so both lists must have the same
		// length.
		if(documents.size()!=ids.size())
			throw new DriverException("Number of ids must match the number of documents.");
		entries.add(new BatchEntry(TYPE_REPLACE_MANY,collectionName, documents, ids, true));
		return this;
	}

	public final Batch insert(Document document) {
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_INSERT_ONE,collectionName,document));
		return this;
	}

	public final Batch insert(String id, Document document) {
		// A null id is accepted here and only the empty string is rejected.
		isEmpty(id);
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_INSERT_ONE_WITH_ID, collectionName, document, id));
		return this;
	}

	public final Batch insert(List<Document> documents) {
		isNull(documents, "documents");
		// The batch-level getGeneratedIds flag is stored on the entry and written right after the
		// document count.
		entries.add(new BatchEntry(TYPE_INSERT_MANY,collectionName, documents, null, getGeneratedIds));
		return this;
	}

	public final Batch insert(List<String> ids, List<Document> documents) {
		isNull(ids, "ids");
		isNull(documents, "documents");
		if(documents.size()!=ids.size())
			throw new DriverException("Number of ids must match the number of documents.");
		entries.add(new BatchEntry(TYPE_INSERT_MANY_WITH_IDS,collectionName, documents, ids, true));
		return this;
	}

	public final Batch upsert(Document document) {
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_UPSERT_ONE, collectionName,document));
		return this;
	}
	
	public final Batch upsert(String id, Document document) {
		isEmpty(id);
		isNull(document, "document");
		entries.add(new BatchEntry(TYPE_UPSERT_ONE_WITH_ID, collectionName, document, id));
		return this;
	}

	public final Batch upsert(List<Document> documents) {
		isNull(documents, "documents");
		entries.add(new BatchEntry(TYPE_UPSERT_MANY, collectionName, documents, null, getGeneratedIds));
		return this;
	}

	/**
	 * Synchronously execute the {@link Batch}.
	 * @return A list of {@link BulkResponse} objects, or {@code null} if writes are not acknowledged.
	 * @see com.cyvodex.document.internal.BatchTask BatchTask 
	 */
	public final List<BulkResponse> execute() {
		// An empty batch is rejected before a writer is taken.
		if(entries.isEmpty())
			throw new DriverException("Batch is empty.");
		// The header is the collection name (single-collection mode only), then the acknowledgment
		// flag, then the entry count. The count is taken here, so entries added later would not
		// match it.
		ListWriter vList=DataSource.getListWriter();
		try {
			if(singleCollection)
				vList.set(collectionName);
			vList.set(writeAcknowledged);
			vList.set(entries.size());
		}catch(Exception ignored) {}
		for(BatchEntry entry : entries)
			serializeEntry(vList,entry, singleCollection);
		if(writeAcknowledged) {
			// The reply is read in sequence. Each deserializeEntry call must consume exactly the
			// fields the server wrote for that entry, or every later response shifts.
			ListReader vListR=serverVList(MESSAGE_EXECUTE_BATCH_SINGLE, vList.getData());
			List<BulkResponse> responses=new ArrayList<BulkResponse>();
			for(BatchEntry entry : entries)
				responses.add(deserializeEntry(vListR,entry));
			DataSource.recycleListWriter(vList);
			return responses;
		}
		// Without acknowledgment nothing is read back, and the caller gets null.
		serverNoReply(MESSAGE_EXECUTE_BATCH_SINGLE, vList.getData());
		return null;
	}
	
	/**
	 * Asynchronously execute the {@link Batch}.
	 * @param listener A consumer of the {@link Listener} interface.
	 * @see com.cyvodex.document.internal.BatchTask BatchTask 
	 */
	public final void execute(Listener listener) {
		// This check runs on the caller's thread, so an empty batch fails at once instead of
		// through the listener.
		if(entries.isEmpty())
			throw new DriverException("Batch is empty.");
		BatchTask.getTask(this, listener).start();
	}
	
	/**
	 * Only the queued operations are dropped. The collection name and single-collection mode are
	 * kept.
	 */
	public final void clear() {
		entries.clear();
	}
		
	
	/**
	 * An entry holds either one document and id or two parallel lists. generatedIds stays true
	 * unless the list constructor sets it.
	 */
	class BatchEntry {
		int type;
		String collectionName;
		Document document;
		String id;
		List<Document> documents;
		List<String> ids;
		boolean generatedIds=true;
		
		BatchEntry(int type, String collectionName, Document document, String id) {
			this.type=type;
			this.collectionName=collectionName;
			this.document=document;
			this.id=id;
		}
		
		BatchEntry(int type, String collectionName, Document document) {
			this.type=type;
			this.collectionName=collectionName;
			this.document=document;
		}
		
		BatchEntry(int type, String collectionName, String id) {
			this.type=type;
			this.collectionName=collectionName;
			this.id=id;
		}
		
		BatchEntry(int type, String collectionName, List<Document> documents, List<String> ids, boolean generatedIds) {
			this.type=type;
			this.collectionName=collectionName;
			this.documents=documents;
			this.ids=ids;
			this.generatedIds=generatedIds;
		}
	}
	
	//Each entry - operation type int, collection name string when not a single collection.

	//insert - JSON string
	//upsert - id string, version - long, JSON string
	//remove - id string, version - long
	//replace - id string, version - long, JSON string
	private static void serializeEntry(ListWriter vList, BatchEntry entry, boolean singleCollection) {
		// Any exception while writing is thrown as a DriverException, so no partly written entry is
		// sent. An unknown type writes only its code and, in multi-collection mode, the collection
		// name.
		try {
			vList.set(entry.type);
			if(!singleCollection)
				vList.set(entry.collectionName);
			int count=0;
			switch(entry.type) {
			case TYPE_INSERT_ONE:
				// No id is sent, so the server assigns one.
				vList.set(entry.document.toJSONString());
				break;
			case TYPE_UPSERT_ONE_WITH_ID:
			case TYPE_INSERT_ONE_WITH_ID:
				vList.set(entry.id);
				vList.set(entry.document.toJSONString());
				break;
			case TYPE_REPLACE_ONE:
				vList.set(entry.id);
				// The id comes from the argument, but the version comes from the document.
				vList.set(entry.document.version);
				vList.set(entry.document.toJSONString());
				break;
			case TYPE_UPSERT_ONE:
				// Unlike REPLACE_ONE, both id and version are read from the document itself.
				vList.set(entry.document.id);
				vList.set(entry.document.version);
				vList.set(entry.document.toJSONString());
				break;
			case TYPE_REMOVE_ONE:
				vList.set(entry.id);
				// A remove by id has no document, so a null version is sent in its place.
				if(entry.document == null) {
					vList.setNull();
				}
				else {
					vList.set(entry.document.version);
				}
				break;
			case TYPE_INSERT_MANY_WITH_IDS:
				// The count comes from the documents list, and ids is indexed in step with it.
				count=entry.documents.size();
				vList.set(count);
				for(int i=0; i<count; i++) {
					vList.set(entry.ids.get(i));
					vList.set(entry.documents.get(i).toJSONString());
				}
				break;
			case TYPE_INSERT_MANY:
				count=entry.documents.size();
				vList.set(count);
				vList.set(entry.generatedIds);
				for(int i=0; i<count; i++)
					vList.set(entry.documents.get(i).toJSONString());
				break;
			case TYPE_UPSERT_MANY:
				count=entry.documents.size();
				vList.set(count);
				vList.set(entry.generatedIds);
				for(int i=0; i<count; i++) {
					Document document=entry.documents.get(i);
					vList.set(document.id);
					vList.set(document.version);
					vList.set(document.toJSONString());
				}
				break;
			case TYPE_REPLACE_MANY:
				count=entry.documents.size();
				vList.set(count);
				for(int i=0; i<count; i++) {
					Document document=entry.documents.get(i);
					vList.set(entry.ids.get(i));
					vList.set(document.version);
					vList.set(document.toJSONString());
				}
				break;
			case TYPE_REMOVE_MANY:
				// Removals carry no documents, so the count comes from ids.
				count=entry.ids.size();
				vList.set(count);
				for(int i=0; i<count; i++) {
					vList.set(entry.ids.get(i));
				}
				break;
			default:
				break;
			}
		}catch(Exception ex) {
			throw new DriverException(ex);
		}
	}
	
	/**
	 * Per type, the reply holds one error string, an id and error pair, or a run of per-item
	 * fields. INSERT_MANY and UPSERT_MANY read id and error pairs only when the entry's
	 * generatedIds is true, as serializeEntry sent it.
	 */
	BulkResponse deserializeEntry(ListReader vList, BatchEntry entry) {
		try {
			switch(entry.type) {
			case TYPE_INSERT_ONE_WITH_ID:
				return new BulkResponse(null,vList.getString());
			case TYPE_INSERT_ONE:
			case TYPE_UPSERT_ONE:
				return new BulkResponse(vList.getString(),vList.getString());
			case TYPE_REMOVE_ONE:
			case TYPE_REPLACE_ONE:
			case TYPE_UPSERT_ONE_WITH_ID:
				return new BulkResponse(null, vList.getString());
			case TYPE_INSERT_MANY_WITH_IDS:
			case TYPE_REMOVE_MANY:
			case TYPE_REPLACE_MANY:
				// One error string is read per id, with no count prefix on the stream.
				return new BulkResponse(vList,entry.ids.size(),0);
			case TYPE_INSERT_MANY:
			case TYPE_UPSERT_MANY:
				return new BulkResponse(vList,entry.documents.size(),entry.generatedIds);
			default:
				// The catch below rewraps this exception, so the message becomes "Error in
				// deserializeEntry: Unrecognized batch entry type: 12" for type 12.
				throw new ServerException("Unrecognized batch entry type: "+entry.type);
			}
		}catch(Exception ex) {
			throw new ServerException("Error in deserializeEntry: "+ex.getMessage());
		}
	}
}
