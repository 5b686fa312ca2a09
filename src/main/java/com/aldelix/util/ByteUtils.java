package com.aldelix.util;

/**
 * Tests of single bytes of text in the ASCII range, as HTTP and HTML parsing needs them.
 */
public final class ByteUtils
{
	private ByteUtils()
	{
	}

	/** The end of a line in HTTP: carriage return, line feed. */
	public static final byte[] CRLF = { '\r', '\n' };

	/** Space, tab, carriage return, line feed or form feed. */
	public static boolean isWhitespace(int b)
	{
		return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f';
	}

	/** Whitespace within a line: space or tab. */
	public static boolean isLinearWhitespace(int b)
	{
		return b == ' ' || b == '\t';
	}

	/** Carriage return or line feed. */
	public static boolean isLineTerminator(int b)
	{
		return b == '\r' || b == '\n';
	}

	/** A double or a single quote. */
	public static boolean isQuote(int b)
	{
		return b == '"' || b == '\'';
	}
}
