package com.cyvodex.document.internal;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

/**
 * Internal use only.
 *
 */
public class Helper
{
	/**
	 * Escapes a string for use inside a JSON string literal, as Jackson escapes it: backslash,
	 * double quote and the control characters below 0x20.
	 */
	public static String escapeString(final String value)
	{
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}
}
