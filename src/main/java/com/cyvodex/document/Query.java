package com.cyvodex.document;

import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single (or dynamic) query.
 * {@code Query} objects can be used for querying {@link Document} objects in a {@link Collection}
 *
 */
public class Query implements AutoCloseable
{

	protected final Collection collection;
	protected final String queryText;
	protected boolean executed = false;
	protected int limit = 0;
	protected long timeout = 0L;
	protected final Map<Integer, Object> parameters;
	protected boolean closed = false;
	protected Collection virtualCollection;

	Query(final Collection collection, final String queryText)
	{
		this.collection = collection;
		this.queryText = queryText;
		this.parameters = new HashMap();
	}

	/**
	 * Executes this query.
	 *
	 * @return a Cursor object that can be used to retrieve result documents
	 * @throws SQLException
	 */
	public Cursor execute() throws SQLException
	{
		checkIfClosed();
		ListWriter vList = new ListWriter();
		vList.set(collection.name);
		vList.set(queryText);
		vList.set(timeout);
		vList.set(limit);
		vList.set(parameters.size());
		parameters.values().stream().forEach(parameter ->
		{
			try
			{
				vList.setObject(parameter);
			}
			catch(SQLException ex)
			{
				throw new DriverException(ex);
			}
		});
		String resultName = collection.serverString(Container.MESSAGE_COLLECTION_QUERY_EXECUTE, vList.getData());
		executed = true;
		if(collection.dataSource == null)
		{
			virtualCollection = Collection.getCollection(collection.dedicatedConnection, resultName);
		}
		else
		{
			virtualCollection = Collection.getCollection(collection.dataSource, resultName);
		}
		return new Cursor(this, virtualCollection);
	}

	/**
	 * Not supported; marks this query as executed and always throws {@link UnsupportedOperationException}.
	 *
	 * @param collectionName result collection name
	 * @return never returns normally
	 */
	public Collection execute(String collectionName)
	{
		checkIfClosed();
		executed = true;
		throw new UnsupportedOperationException();
	}

	/**
	 * Closes this query if this query was not closed before. Closing a query is irreversible.
	 * Clears the parameters and drops the result collection of the last execution, if any.
	 */
	@Override
	public void close()
	{
		if(closed)
		{
			return;
		}
		parameters.clear();
		if(virtualCollection != null)
		{
			virtualCollection.drop();
			virtualCollection.releaseIris();
		}
		closed = true;
	}

	/**
	 * Sets the value of a dynamic parameter for this query.
	 *
	 * @param position a parameter position
	 * @param value    a object value
	 * @return this {@code Query} instance with the value set
	 */
	public Query setParameter(int position, Object value)
	{
		checkIfClosed();
		parameters.put(position, value);
		return this;
	}

	/**
	 * Clears all parameters for this query.
	 *
	 * @return this {@code Query} instance with parameters cleared
	 */
	public Query clearParameters()
	{
		checkIfClosed();
		parameters.clear();
		return this;
	}

	/**
	 * Sets the query timeout in seconds.
	 *
	 * @param seconds - timeout in seconds
	 * @return this {@code Query} instance with timeout set
	 */
	public Query setTimeout(final long seconds)
	{
		checkIfClosed();
		this.timeout = seconds;
		return this;
	}

	/**
	 * Sets a maximum limit to the number of documents returned by query.
	 *
	 * @param limit - a maximum number of documents returned by query
	 * @return this {@code Query} instance with limit set
	 */
	public Query limit(final int limit)
	{
		checkIfClosed();
		if(executed)
		{
			throw new DriverException("Cannot set limit, this query has already been executed.");
		}
		this.limit = limit;
		return this;
	}

	/**
	 * Returns underlying collection object.
	 *
	 * @return the collection this query runs against
	 */
	public Collection getCollection()
	{
		return collection;
	}

	/**
	 * Checks if this query has been closed and throws an exception if it's closed.
	 */
	protected void checkIfClosed()
	{
		if(closed)
		{
			throw new DriverException("This query has already been closed.");
		}
	}
}
