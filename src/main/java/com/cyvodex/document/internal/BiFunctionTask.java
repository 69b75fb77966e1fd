/*
 * Applies a BiFunction to two stored arguments on a separate thread and delivers the returned
 * value to Listener.onSuccess(Object), or any thrown Exception to onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.Listener;

import java.util.function.BiFunction;

/**
 * Internal use only.
 *
 */
public class BiFunctionTask extends Thread
{

	private final Listener listener;
	private final BiFunction biFunction;
	private final Object argument1;
	private final Object argument2;

	public static BiFunctionTask getTask(final Listener listener, final BiFunction biFunction, final Object argument1, final Object argument2)
	{
		return new BiFunctionTask(listener, biFunction, argument1, argument2);
	}

	private BiFunctionTask(final Listener asyncListener, final BiFunction biFunction, final Object argument1, final Object argument2)
	{
		this.listener = asyncListener;
		this.biFunction = biFunction;
		this.argument1 = argument1;
		this.argument2 = argument2;
	}

	@Override
	public void run()
	{
		try
		{
			listener.onSuccess(biFunction.apply(argument1, argument2));
		}
		catch(Exception ex)
		{
			// With the default onException, the exception is rethrown wrapped in DriverException
			// and escapes run(), so it ends this thread through its uncaught-exception handler.
			listener.onException(ex);
		}
	}
}
