/*
 * Runs a two-argument BiConsumer on a separate thread and reports completion through a
 * BasicListener, since the consumer yields no value: onSuccess() after the call returns,
 * onException if an Exception is thrown.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.BasicListener;

import java.util.function.BiConsumer;

/**
 * Internal use only.
 *
 */
public class BiConsumerTask extends Thread
{

	private final BasicListener listener;
	private final BiConsumer biConsumer;
	private final Object argument1;
	private final Object argument2;

	private BiConsumerTask(final BasicListener listener, final BiConsumer biConsumer, final Object argument1, final Object argument2)
	{
		this.listener = listener;
		this.biConsumer = biConsumer;
		this.argument1 = argument1;
		this.argument2 = argument2;
	}

	public static BiConsumerTask getTask(final BasicListener listener, final BiConsumer biConsumer, final Object argument1,
			final Object argument2)
	{
		return new BiConsumerTask(listener, biConsumer, argument1, argument2);
	}

	@Override
	public void run()
	{
		try
		{
			biConsumer.accept(argument1, argument2);
			// This call sits inside the try, so an Exception thrown by onSuccess itself is also
			// passed to onException.
			listener.onSuccess();
		}
		catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
}
