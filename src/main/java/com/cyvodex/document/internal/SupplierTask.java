/*
 * Calls a Supplier on a separate thread and delivers its value to Listener.onSuccess(Object), or
 * any thrown Exception to onException.
 */
package com.cyvodex.document.internal;

import com.cyvodex.document.async.Listener;

import java.util.function.Supplier;

/**
 * Internal use only.
 *
 */
public class SupplierTask extends Thread
{
	private final Listener listener;
	private final Supplier supplier;

	public static SupplierTask getTask(final Listener listener, final Supplier supplier)
	{
		return new SupplierTask(listener, supplier);
	}

	private SupplierTask(final Listener listener, final Supplier supplier)
	{
		this.listener = listener;
		this.supplier = supplier;
	}

	@Override
	public void run()
	{
		try
		{
			// A null value from the supplier is still passed to onSuccess, because nothing checks
			// for it.
			listener.onSuccess(supplier.get());
		}
		catch(Exception ex)
		{
			listener.onException(ex);
		}
	}
}
