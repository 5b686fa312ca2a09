package com.dalvinia.net.http;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.net.mime.MimeDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Analyzes an HTTP transaction to determine certain features,
 * such as whether the content is static.
****/

public class HttpTransactionAnalyzer
	implements	Closeable
{
	public
	HttpTransactionAnalyzer()
	{
	}

	/** Returns true if the response looks to be static content, false
	 * otherwise.
	 *
	 * This applies following operations in the following order:
	 * <ol>
	 * <li> If the transaction's response is not "good" (response type 200),
	 *      then "false" is returned.
	 * <li> If the ETag header exists in the response, "true" is returned
	 *      unless its value is an empty (or weak empty) ETag, in which
	 *      case "false" is returned.
	 * <li> If the last-modified header exists in the response, the
	 *      last modified timestamp is compared with the delivery
	 *      time (the Date header, or the current time). If the delivery
	 *      time is at least a threshold value after the last modified
	 *      time, the response is assumed to be static.
	 * <li> The file extensions known for the "Content-Type" are collected.
	 *      If there are none, the response is assumed to be static.
	 * <li> The request URL, and then the "Content-Location" header, are
	 *      examined to see if they end with one of those extensions.
	 * </ol>
	****/

	public boolean appearsStatic( HttpTransaction txn )
	{
		HttpResponse response = txn.getResponse();
		if ( HttpTypeClassifier.getResponseType(response) != 200 )
			return false;

		HeaderSet headers = response.getHeaders();
		int header_index = headers.findHeaderByID(HeaderID.ETAG);
		// An ETag header settles the result on its own, so the Last-Modified and extension checks
		// are never reached when it is present.
		if ( header_index >= 0 )
		{
			String etag_value = headers.getHeaderValue(header_index);
			return ETAG_UNDEFINED_VALUE.matcher(etag_value).matches() == false; // static only for a non-empty ETag
		}

		header_index = headers.findHeaderByID(HeaderID.LAST_MODIFIED);
		if ( header_index >= 0 )
		{
			try
			{
				Date mod_time = HttpParsers.parseDate( headers.getHeaderValue(header_index) );

				Date date;
				header_index = headers.findHeaderByID(HeaderID.DATE);
				if ( header_index >= 0 )
					date = HttpParsers.parseDate( headers.getHeaderValue(header_index) );
				else
					date = new Date();

				// The delivery time must be at least 2000 ms after Last-Modified. For example,
				// modified at 10:00:00 and delivered at 10:00:01 gives 1000 ms, so the result is
				// false, with no extension check.
				return date.getTime() - mod_time.getTime() >= MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS;
			}
			catch ( ParseException pe )
			{
				// Only the first unparsable date per analyzer is logged. After any parse failure,
				// the check falls through to the Content-Type extension tests.
				if ( _emit_time_format_errors == true )
				{
					Debug.log.out("HttpTransactionAnalyzer.appearsStatic - invalid date format in transaction",pe);
					_emit_time_format_errors = false;
				}
			}
		}

		// Without a Content-Type there are no extensions to compare, so the URL is not examined.
		String mime_type = getMimeType(headers);
		if ( mime_type == null )
			return false;


		Set<String> extensions = new HashSet<String>();
		_mime_db.collectExtensions(extensions, mime_type);
		// The pattern drops an "x-" at the start or after the slash, in any case. For example,
		// "application/x-javascript" adds the extensions of "application/javascript" as well.
		String new_mime_type = removeMimeXPrefixes(mime_type);
		if ( mime_type.equals(new_mime_type) == false )
			_mime_db.collectExtensions(extensions,new_mime_type);

		if ( extensions.isEmpty() )		// likely, static, as we have no way of knowing
			return true;

		// getFileExtension returns null when there is no dot. A HashSet never holds null here, so
		// that counts as no match, and Content-Location is tried next.
		boolean staticurl = extensions.contains( getFileExtension(txn.getRequest().getRequestLine().getUrl()) );
		if ( staticurl == false )
		{
			header_index = headers.findHeaderByID(HeaderID.CONTENT_LOCATION);
			if ( header_index >= 0 )
				staticurl = extensions.contains( getFileExtension(new HttpUrl(headers.peekBytes(), headers.getHeaderValueStart(header_index), headers.getHeaderValueLength(header_index)) ) );

		}

		return staticurl;
	}


	public String getMimeType( HeaderSet headers )
	{
		final HeaderValueAttributesMap content_type = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if ( content_type == null )
			return null;
		else
			return content_type.getBaseValue();
	}

	/** Returns true if the default or derived MIME-type of the transaction's
	 * response is text. ("text" is defined as whether the MIME type
	 * contains the following strings: "text", "json", or "javascript".)
	****/

	public boolean isTextResponseContent( HttpTransaction txn )
	{
		String mime_type = getMimeType(txn.getResponse().getHeaders());
		if ( mime_type == null )
		{
			// if we don't have the MIME-type in the header, then let's try deriving
			// it from the extension.
			String url_extension = getFileExtension( txn.getRequest().getRequestLine().getUrl() );
			if ( url_extension == null )
				return false;
			// The MIME type is guessed from the extension only when the response has no
			// Content-Type.
			mime_type = _mime_db.getMimeTypeForExtension(url_extension);
			if ( mime_type == null )
				return false;
		}
		// These are substring tests, so "text/html", "application/json" and
		// "application/x-javascript" all count as text.
		return mime_type.contains("text")
			   || mime_type.contains("json")
			   || mime_type.contains("javascript");
	}

	final private MimeDatabase _mime_db = MimeDatabase.getExtensiveDatabase();
	final private Pattern X_PREFIX_PATTERN = Pattern.compile("(?<=(^|/))x-", Pattern.CASE_INSENSITIVE);
	// matches an empty ETag value, optionally marked weak
	final private Pattern ETAG_UNDEFINED_VALUE = Pattern.compile("(?:\\w/)?\"{0,2}");

	public String removeMimeXPrefixes( CharSequence mime )
	{
		return X_PREFIX_PATTERN.matcher(mime).replaceAll("");
	}

	@Override
	public void close()
	{
		// A failure to close is logged, so close() never throws.
		try { _mime_db.close(); }
		catch (IOException ex)
		{
			Debug.log.out("HttpTransactionAnalyzer.close() - unable to close MIME table",ex);
		}
	}

	/**
	 * The extension comes from the last dot onward and is lowercased, so "a.tar.GZ" gives "gz". It
	 * is null when there is no last segment or no dot.
	 */
	private static String getFileExtension( HttpUrl url )
	{
		String extension = url.getLastPathSegment();
		if ( extension != null )
		{
			int dot_pos = extension.lastIndexOf('.');
			if ( dot_pos >= 0 )
				extension = extension.substring(dot_pos+1).toLowerCase();
			else
				extension = null;
		}
		return extension;
	}

	private static final long MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS = 2000L;

	private boolean _emit_time_format_errors = true;
}
