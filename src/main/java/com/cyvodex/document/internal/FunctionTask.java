/*
 * Applies a Function to one stored argument on a separate thread and passes its result to
 * Listener.onSuccess(Object), or any thrown Exception to onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.Listener;

import java.util.function.Function;

/**
 * Internal use only.
 *
 */
public class FunctionTask extends Thread
{

	private final Listener listener;
	private final Function function;
	private final Object argument;

	public static FunctionTask getTask(final Listener asyncListener, final Function function, final Object argument)
	{
		return new FunctionTask(asyncListener, function, argument);
	}

	private FunctionTask(final Listener asyncListener, final Function function, final Object argument)
	{
		this.listener = asyncListener;
		this.function = function;
		this.argument = argument;
	}

	@Override
	public void run()
	{
		try
		{
			listener.onSuccess(function.apply(argument));
		}
		catch(Exception ex)
		{
			// Only Exception is caught; an Error from the function ends the thread without
			// reaching the listener.
			listener.onException(ex);
		}
	}
}
