package com.cyvodex.document;

import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single (or dynamic) shorthand query.
 *
 */
public class ShorthandQuery extends Query
{

	private String groupByClause;
	private String orderByClause;
	private final List columnDefNames = new ArrayList();
	private final List columnDefPaths = new ArrayList();
	private final List columnDefTypes = new ArrayList();

	ShorthandQuery(final Collection collection, final String queryText)
	{
		super(collection, queryText);
	}

	/**
	 * Executes this query.
	 *
	 * @return a base cursor object that can be used to retrieve result documents
	 * @throws SQLException
	 */
	@Override
	public final Cursor execute() throws SQLException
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
		vList.set(orderByClause);
		vList.set(groupByClause);
		vList.set(columnDefNames.size());
		for(int i = 0;i<columnDefNames.size();i++)
		{
			vList.setObject(columnDefNames.get(i));
			vList.setObject(columnDefPaths.get(i));
			vList.setObject(columnDefTypes.get(i));
		}
		String resultName = collection.serverString(Container.MESSAGE_COLLECTION_SHORTHAND_QUERY_EXECUTE, vList.getData());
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
	 * Adds a group by clause to this query. The group by clause will be used when
	 * retrieving the query results.
	 *
	 * @param clause - the group by clause
	 * @return this {@code Query} instance with the group by clause set
	 */
	public final Query groupBy(final String clause)
	{
		checkIfClosed();
		this.groupByClause = clause;
		return this;
	}

	/**
	 * Sets the order by clause of this query. The order by clause will be used when retrieving
	 * the query results.
	 *
	 * @param clause - the order by clause
	 * @return this {@code Query} instance with the order by clause set
	 */
	public final Query orderBy(final String clause)
	{
		checkIfClosed();
		this.orderByClause = clause;
		return this;
	}

	/**
	 * Adds a column definition name, path and type to this result
	 * columns list. When the query is executed, a result column with the column
	 * definition path is exposed in the result set with the column definition name.
	 *
	 * @param name - the column definition name
	 * @param path - the column definition path
	 * @param type - the column definition type
	 */
	public final void addColumnDefinition(final String name, final String path, final String type)
	{
		this.columnDefNames.add(name);
		this.columnDefPaths.add(path);
		this.columnDefTypes.add(type);
	}
}
