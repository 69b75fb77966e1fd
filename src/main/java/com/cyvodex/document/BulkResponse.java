/*
 * Collects the per-item ids and error strings that the server sends back after a batch runs.
 * Batch.deserializeEntry picks the constructor that matches each entry's reply shape: a single id
 * and error, id and error pairs, or errors only. The results are kept in two concurrent queues.
 * getIds and getErrors copy them into new lists.
 */
package com.cyvodex.document;

import com.cyvodex.jdbc.ListReader;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * The response after executing a batch.
 */
public class BulkResponse {
	private ConcurrentLinkedQueue<String> errors;
	private ConcurrentLinkedQueue<String> ids;

	private void init() {
		ids=new ConcurrentLinkedQueue<String>();
		errors=new ConcurrentLinkedQueue<String>();
	}
	
	BulkResponse() {
		init();
	}
	
	BulkResponse(String id, String error) {
		init();
		if(id!=null)
			ids.add(id);
		if(error!=null)
			errors.add(error);
	}
	
	/**
	 * When items is 0, the count is read from the reply first. For example, a reply holding 2
	 * followed by two id and error pairs gives two ids and two errors.
	 */
	BulkResponse(ListReader vList, int items) throws SQLException {
		init();
		if(items==0)
			items=vList.getInt();
		for(int i=0; i<items; i++) {
			ids.add(vList.getString());
			errors.add(vList.getString());
		}
	}

	BulkResponse(ListReader vList, int items, boolean generatedIds) throws SQLException {
		init();
		if(generatedIds) {
			for(int i=0; i<items; i++) {
				ids.add(vList.getString());
				errors.add(vList.getString());
			}
		}
		else {
			for(int i=0; i<items; i++) {
				errors.add(vList.getString());
			}
		}
	}

	/**
	 * The extra int only sets this overload apart from the two-int-less one. It reads errors only,
	 * and items 0 reads nothing.
	 */
	BulkResponse(ListReader vList, int items, int unused) throws SQLException {
		init();
		for(int i=0; i<items; i++) {
			errors.add(vList.getString());
		}
	}

	/**
	 * Appends to the response that is passed in, not to this one, and returns it. An items value
	 * of 0 means the count is read from the reply first, as in the two-argument reader
	 * constructor.
	 */
	BulkResponse addToBulkResponse(BulkResponse response, ListReader vList, int items, boolean generatedIds) throws SQLException {
		if(items==0)
			items=vList.getInt();
		if(generatedIds) {
			for(int i=0; i<items; i++) {
				response.ids.add(vList.getString());
				response.errors.add(vList.getString());
			}
		}
		else {
			for(int i=0; i<items; i++) {
				response.errors.add(vList.getString());
			}
		}
		return response;
	}
	
	/**
	 * Returns a list of IDs.
	 * @return A list of IDs.
	 */
	public List<String> getIds() {
		return ids.stream().collect(Collectors.toList());
	}

	/**
	 * Returns a list of error messages.
	 * @return A list of error messages.
	 */
	public List<String> getErrors() {
		return errors.stream().collect(Collectors.toList());
	}
}
