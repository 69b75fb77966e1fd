package com.cyvodex.document.async;

import com.cyvodex.document.DriverException;

/**
 * Callback interface for asynchronous api methods that do not have a return value.
 *
 */
@FunctionalInterface
public interface BasicListener
{
	/**
	 * Called when the asynchronous operation completes successfully, this method is not provided with
	 * the result of the operation, since the asynchronous operation does not have a result.
	 */
	void onSuccess();

	/**
	 * Called when the asynchronous operation completes unsuccessfully, this method is provided with
	 * the Exception. By default the exception is rethrown wrapped in a {@link DriverException}.
	 *
	 * @param exception - Exception, the exception
	 */
	default void onException(Exception exception)
	{
		throw new DriverException(exception);
	}
}
