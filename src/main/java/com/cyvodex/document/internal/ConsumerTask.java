/*
 * Calls a Consumer with one stored argument on a separate thread, then signals onSuccess() to a
 * BasicListener, or passes any thrown Exception to onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.BasicListener;

import java.util.function.Consumer;

/**
 * Internal use only.
 *
 */
public class ConsumerTask extends Thread
{

	private final BasicListener listener;
	private final Consumer consumer;
	private final Object argument;

	private ConsumerTask(final BasicListener listener, final Consumer consumer, final Object argument)
	{
		this.listener = listener;
		this.consumer = consumer;
		this.argument = argument;
	}

	/**
	 * This factory is the only way to build the task, because the constructor is private; the
	 * thread is returned unstarted.
	 */
	public static ConsumerTask getTask(final BasicListener listener, final Consumer consumer, final Object argument)
	{
		return new ConsumerTask(listener, consumer, argument);
	}

	@Override
	public void run()
	{
		try
		{
			consumer.accept(argument);
			listener.onSuccess();
		}
		catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
}
