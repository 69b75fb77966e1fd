/*
 * Walks a collection's documents through an iterator made on the server from the collection's IRIS
 * connection, turning each entry's "key" into a document fetched from the collection. The
 * constructor records the collection size once, so count reports that snapshot, not the items
 * left. The methods first, slice and skip all advance the same server iterator, so items they read
 * are not seen by later next calls. Most methods check the closed flag first; getAll and streamAll
 * go straight to the collection without that check.
 */
package com.cyvodex.document;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * An iterable collection of query results.
 *
 */
public class Cursor implements Iterator<Document> {
    private final Query           query;
    private       boolean         closed = false;
    private final Collection      virtualCollection;
    private       long            current;
    private       long            size;
    private final IRIS            iris;
    /**
     * Id of the document that first() returned, so repeat calls re-fetch it instead of advancing
     * the iterator.
     */
    private       String          first    = null;
    private final IRISObject       iterator;

    @Override
    public Document next() {
        checkClosed();
        // Returns null when the server iterator yields nothing or the entry has no key, which is
        // how slice and skip detect the end.
        IRISObject next = (IRISObject) iterator.invokeObject("next");
        if (next != null) {
            String documentId = next.invokeString("get", "key");
            if (documentId != null) {
                return virtualCollection.get(documentId);
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        checkClosed();
        return iterator.invokeBoolean("hasNext");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Constructor for the Cursor class.
     *
     * @param query             A reference to the query that produced this result set.
     * @param collection        The collection associated with this result set.
     */
    Cursor(Query query, Collection collection) {
        this.query                  = query;
        this.virtualCollection      = collection;
        this.size                   = virtualCollection.size();
        this.iris                   = virtualCollection.serverGetIris();
        // The server-side collection is looked up by the local collection's name, and the iterator
        // is created from it.
        IRISObject serverCollection = (IRISObject) this.iris.classMethodObject("%SYSTEM.document", "get", this.virtualCollection.name);
        this.iterator               = (IRISObject) serverCollection.invokeObject("iterator");
    }

    public List<Document> getAll() {
        return virtualCollection.getAll();
    }

    public Stream<Document> streamAll() {
        return virtualCollection.streamAll();
    }

    public String deleteCurrent() {
        checkClosed();
        throw new UnsupportedOperationException();
    }

    public String replaceCurrent(Document document) {
        checkClosed();
        throw new UnsupportedOperationException();
    }

    public long count() {
        checkClosed();
        return size;
    }

    public Document first() {
        checkClosed();
        if (first != null) {
            return virtualCollection.get(first);
        }
        // Reads from the iterator's current position, so after skip(2) this returns and caches the
        // third document.
        if (hasNext()) {
            Document firstDocument = next();
            if (firstDocument != null)
                this.first = firstDocument.getID();
            return firstDocument;
        }
        return null;
    }

    public Document previous() {
        checkClosed();
        throw new UnsupportedOperationException();
    }

    public Document last() {
        checkClosed();
        throw new UnsupportedOperationException();
    }

    public Document absolute(long position) {
        checkClosed();
        throw new UnsupportedOperationException();
    }

    public List<Document> slice(long start, long end) {
        checkClosed();
        if (start < 0 || end < 0) {
            throw new RuntimeException("Cursor::slice() - start and end must be non-negative");
        }
        List<Document> results = new ArrayList<>();
        // Start counts from the current iterator position, not from the beginning of the
        // collection.
        if (start > 0) {
            skip(start);
        }
        // An end of 0 reads up to the recorded size: start 2 and end 5 skips 2 and reads 3, while
        // start 2 and end 0 with size 10 reads 8.
        long count = (end <= 0 ? size : end) - start;
        for (long c = 0; c < count; c++) {
            Document document = next();
            if (document == null) {
                break;
            }
            results.add(document);
        }
        return results;
    }

    public Cursor skip(long items) {
        checkClosed();
        for (long s = 0; s < items; s++) {
            // Stops early at the end, so skipping past the last item is not an error.
            if (next() == null) {
                break;
            }
        }
        return this;
    }

    public void close() {
        this.closed = true;
        // The connection that the server's iterator lives on goes back to the pool.
        virtualCollection.releaseIris();
    }

    private void checkClosed() {
        if (closed) {
            throw new DriverException("This cursor is closed.");
        }
    }
}
