package com.cyvodex.document;

/**
 * A ServerException is thrown when an error is returned by the server.
 *
 */
public class ServerException extends RuntimeException
{
	/**
	 * Creates a ServerException with the specified detail message.
	 *
	 * @param exceptionText - The detail message
	 */
	public ServerException(String exceptionText)
	{
		super(exceptionText);
	}

	/**
	 * Creates a ServerException from the specified Exception
	 *
	 * @param exception the cause
	 */
	public ServerException(Exception exception)
	{
		super(exception);
	}
}
