/*
 * Runs a batch on a separate thread and hands whatever batch.execute() returns to the listener's
 * onSuccess, or any thrown Exception to its onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.Batch;
import com.cyvodex.document.async.Listener;

/**
 * Internal use only.
 *
 */
public class BatchTask extends Thread
{

	private final Batch batch;
	private final Listener listener;

	/**
	 * Returns a new, unstarted thread; call start() to run it.
	 */
	public static BatchTask getTask(final Batch batch, final Listener listener)
	{
		return new BatchTask(batch, listener);
	}

	private BatchTask(final Batch batch, final Listener listener)
	{
		this.batch = batch;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			listener.onSuccess(batch.execute());
		}
		catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
}
