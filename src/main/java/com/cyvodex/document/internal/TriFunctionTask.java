/*
 * Applies a TriFunction to three stored arguments on a separate thread and delivers its result to
 * Listener.onSuccess(Object), or any thrown Exception to onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.Listener;

/**
 * Internal use only.
 *
 */
public class TriFunctionTask extends Thread
{
	private final Listener listener;
	/**
	 * Raw type, so the arguments go to apply(T, U, S) in order with no compile-time type check; a
	 * mismatch shows up as a ClassCastException, which reaches onException.
	 */
	private final TriFunction triFunction;
	private final Object argument1;
	private final Object argument2;
	private final Object argument3;

	public static TriFunctionTask getTask(final Listener listener, final TriFunction triFunction, final Object argument1,
			final Object argument2, final Object argument3)
	{
		return new TriFunctionTask(listener, triFunction, argument1, argument2, argument3);
	}

	private TriFunctionTask(final Listener asyncListener, final TriFunction triFunction, final Object argument1,
			final Object argument2, final Object argument3)
	{
		this.listener = asyncListener;
		this.triFunction = triFunction;
		this.argument1 = argument1;
		this.argument2 = argument2;
		this.argument3 = argument3;
	}

	@Override
	public void run()
	{
		try
		{
			listener.onSuccess(triFunction.apply(argument1, argument2, argument3));
		}
		catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
}
