package com.cyvodex.document.async;

/**
 * Callback interface for asynchronous api methods that return a value.
 *
 */
@FunctionalInterface
public interface Listener extends BasicListener
{
	/**
	 * Called when the asynchronous operation completes successfully, this method is provided the result of the operation.
	 *
	 * @param result Object, the operation result
	 */
	void onSuccess(Object result);

	/**
	 * Does nothing; results are delivered through {@link #onSuccess(Object)}.
	 */
	@Override
	default void onSuccess()
	{

	}
}
