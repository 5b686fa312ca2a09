/*
 * Defines lookups from file extension to MIME type and from MIME type to extensions, plus two
 * static helpers that reshape extension strings. The factory methods build a database: on Windows
 * they try to open a WindowsMimeDatabase and join it with the MimeTypeMap table. On any other
 * system, or when the Windows database cannot be found or opened, callers get the MimeTypeMap
 * table alone.
 */
package com.dalvinia.net.mime;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.MimeTypeMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.NoSuchElementException;

public abstract class MimeDatabase
{
	public abstract String getMimeTypeForExtension(String file_extension);

	// Collect extensions based on a given MIME Type
	public abstract boolean collectExtensions(Collection<? super String> collection, String mime_type);

	public void close() throws IOException {}

	/**
	 * Strips one leading dot and lower-cases with the root locale, so ".HTML" becomes "html"; a
	 * null argument throws NullPointerException.
	 */
	public static String normalizeFileExtension(String file_extension)
	{
		String result = file_extension;

		if (result.startsWith("."))
			result = result.substring(1);

		return result.toLowerCase(Locale.ROOT);
	}

	/**
	 * Adds a dot only when absent, so "png" and ".png" both give ".png"; letter case is kept.
	 */
	public static String withPrefix(String file_extension)
	{
		String result = file_extension;

		if (!result.startsWith("."))
			result = "." + result;

		return result;
	}

	public static MimeDatabase getExtensiveDatabase()
	{
		MimeDatabase other = getSystemDatabase();
		if (other != null)
			return new JoinedDatabase(MimeTypeMap.INSTANCE, other);

		return MimeTypeMap.INSTANCE;
	}

	/**
	 * Shared by both catch branches and cleared after the first logged failure, so later failed
	 * lookups return null without logging again.
	 */
	private static boolean _emit_error_messages = true;

	public static MimeDatabase getSystemDatabase()
	{
		if (SystemFactory.getInstance().getSystem().isWindows())
		{
			try
			{
				return new WindowsMimeDatabase();
			}
			catch (NoSuchElementException x)
			{
				if (_emit_error_messages)
				{
					Debug.log.out("MimeDatabases.getSystemDatabase - could not locate Windows MIME database", x);
					_emit_error_messages = false;
				}

				return null;
			}
			catch (IOException e)
			{
				if (_emit_error_messages)
				{
					Debug.log.out("MimeDatabases.getSystemDatabase - unable to open Windows MIME database", e);
					_emit_error_messages = false;
				}

				return null;
			}
		}
		
		return null;
	}
}
