package com.cyvodex.document.internal;

/**
 * Internal use only.
 *
 */
public class Helper
{
	/**
	 * Escapes a string for use inside a JSON string literal: backslash, double quote and the
	 * control characters below 0x20.
	 */
	public static String escapeString(final String value)
	{
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for(int i = 0;i<value.length();i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if(c < 0x20)
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
