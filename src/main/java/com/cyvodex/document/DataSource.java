package com.cyvodex.document;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDataSource;
import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of <code>Connection</code> objects.  Each <code>Connection</code>
 * object can serve a single thread of execution at a time:  once a
 * <code>Connection</code> is retrieved from the pool, it should be
 * de-reserved and returned to the pool for reuse.
 * 
 */
public class DataSource extends IRISDataSource {

    /**
     * Upper bound on idle ListWriters kept for reuse.
     */
    private static final int MAX_POOL_SIZE  = 10000;
    private static final int LARGE_INITIAL_SIZE = 100000;
    /**
     * Static, so one queue of writers is shared by every DataSource in the JVM.
     */
    private static final ConcurrentLinkedQueue<ListWriter> LIST_WRITER_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * Reuses an idle writer if there is one, otherwise allocates a new one with LARGE_INITIAL_SIZE
     * capacity, and then loads the given bytes into it.
     */
    public static ListWriter getListWriter(byte[] byteArray) {
        ListWriter list = LIST_WRITER_QUEUE.poll();
        if (list == null) list = new ListWriter(LARGE_INITIAL_SIZE, null);
        list.setList(byteArray);
        return list;
    }
    public static ListWriter getListWriter() {
        ListWriter list = LIST_WRITER_QUEUE.poll();
        if (list == null) list = new ListWriter(LARGE_INITIAL_SIZE, null);
        return list;
    }

    /**
     * Writers over the cap are dropped. Recycled ones are cleared first so the next borrower
     * starts empty.
     */
    public static void recycleListWriter(ListWriter list) {
        if (LIST_WRITER_QUEUE.size() <= MAX_POOL_SIZE) {
            list.clearList();
            LIST_WRITER_QUEUE.add(list);
        }
    }

    private       boolean                  closed = false;
    private final ConcurrentLinkedQueue<Connection>   pool;

    /**
     * Creates a new <code>DataSource</code> object.
     */
    private DataSource() {
        // Connections made by this source never use shared memory.
        setSharedMemory(false);
        this.pool = new ConcurrentLinkedQueue<>();
    }

    /**
     * Creates a new <code>DataSource</code> object.
     * @return Generated <code>DataSource</code> object
     */
    public static final DataSource createDataSource() {
        return new DataSource();
    }

    /**
     * Gets the number of <code>Connection</code> objects in the pool.
     * @return An integer value, indicating the size of the pool
     */
    public final int getSize() {
        checkIfClosed();
        return this.pool.size();
    }

    /**
     * Pre-starts <code>Connection</code> objects in the pool.
     * As soon as this method is invoked, the <code>DataSource</code> is ready
     * to serve and the system can be queried.
     * If this method is not invoked, the connections are created as they are
     * needed, but this may increase the time to get the first connection.
     * This method should be invoked only when the pool is empty and not closed.
     * @param initialSize The number of <code>Connection</code> objects to be pre-started
     */
    public final void preStart(int initialSize) {
        if (initialSize < 1)
            throw new DriverException("Invalid initial size: " + initialSize);
        // preStart() only fills an empty pool; use resize() to grow one that already holds
        // connections.
        if (!this.pool.isEmpty())
            throw new DriverException("Unable to set initial size: pool not empty.");
        checkIfClosed();
        this.addConnections(initialSize, this.getUser(), this.getPassword());
    }

    /**
     * Resizes the pool to the indicated size.
     * If the new size is smaller than the old size, the necessary connections are dropped.
     * If the new size is bigger than the old, new connections are created and added to the pool.
     * @param newSize New size of the pool
     */
    public final void resize(int newSize) {
        checkIfClosed();
        // The pool holds only idle connections, so newSize counts idle connections, not reserved
        // ones. Shrinking closes the oldest idle ones first.
        if (this.pool.size() > newSize) {
            int size = this.pool.size() - newSize;
            for (int i = 0; i < size; i++) {
                Connection c = this.pool.poll();
                try {
                    if (c != null)
                        c.close();
                }
                catch (SQLException e) {
                    // A close failure stops the shrink; connections polled before it are already
                    // gone from the pool.
                    throw new DriverException(e);
                }
            }
        } else if (newSize > this.pool.size())
            this.addConnections(newSize - this.pool.size(), this.getUser(), this.getPassword());
    }

    /**
     * Reserves and returns the oldest available <code>Connection</code> for the
     * currently specified credentials.
     * If there is no connection available, a new connection is created and added
     * to the pool before returning it.
     * @return The first available <code>Connection</code> object in the pool
     */
    public final Connection getOmniConnection() {
        checkIfClosed();
        return this.getOmniConnection(this.getUser(), this.getPassword());
    }

    /**
     * Reserves and returns the oldest available <code>Connection</code> for the
     * currently used credentials.
     * If there is no connection available, a new connection is created
     * using the passed credentials and added to the pool before returning it.
     * If there are available connections and the passed credentials do not match
     * the ones used to create the pool, an exception is thrown.
     * @param user The username used for the new connection if pool is empty
     * @param password The password used for the new connection if pool is empty
     * @return The oldest available <code>Connection</code> object in the pool
     */
    public final Connection getOmniConnection(String user, String password) {
        checkIfClosed();
        // Credentials are compared only when an idle connection exists. With an empty pool a new
        // connection is opened with whatever credentials are passed.
        if (!this.pool.isEmpty() && !(this.getUser().equals(user) && this.getPassword().equals(password)))
            throw new DriverException("Credentials do not match.");
        // Another thread may take the idle connection, or the one just added, before this poll, so
        // a connection is added until a poll gets one.
        Connection connection = this.pool.poll();
        while (connection == null) {
            this.addConnections(1, user, password);
            connection = this.pool.poll();
        }
        return connection;
    }

    /**
     * Returns a reserved <code>Connection</code> to the pool
     * so it can be reused later.
     * Be sure not to release un-reserved connections.
     * @param connection The connection to be returned to the pool, is "free"
     */
    public final void releaseConnection(Connection connection) {
        // After close() the connection is closed instead, as close() no longer reaches it.
        if (this.closed) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new DriverException(e);
            }
        }
        checkIfClosed();
        // The connection is not checked for where it came from or whether it is already queued, so
        // releasing it twice puts it in the pool twice.
        this.pool.add(connection);
    }

    /**
     * Stops and clears the <code>DataSource</code>.
     */
    public final void close() {
        // The flag is set before draining so other calls fail at once. A close failure is thrown
        // once the remaining connections are closed too.
        this.closed = true;
        SQLException failure = null;
        Connection connection;
        while ((connection = this.pool.poll()) != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                failure = e;
            }
        }
        if (failure != null)
            throw new DriverException(failure);
    }

    // PRIVATES

    private void addConnections(int amount, String user, String password) {
        // A failure partway keeps what was already added: asking for 5 and failing on the third
        // leaves 2 new connections in the pool.
        for (int i = 0; i < amount; i++) {
            try {
                IRISConnection internalConnection = (IRISConnection) getConnection(user, password); // returns java.sql.Connection
                Connection connection = new Connection(this, internalConnection);
                this.pool.add(connection);
            } catch (Exception e) {
                throw new DriverException(e);
            }
        }
    }

    private void checkIfClosed() {
        if (this.closed)
            throw new DriverException("DataSource is closed.");
    }

}
