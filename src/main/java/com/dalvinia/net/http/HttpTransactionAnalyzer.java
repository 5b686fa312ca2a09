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

/**
 * Miscellaneous methods for analyzing HTTP {@linkplain HttpTransaction transactions}.
 */
public class HttpTransactionAnalyzer implements Closeable
{
	/**
	 * Determines if a specified transaction represents a static resource. <br>
	 * <pre>
	 * Static resources provide no guarantee that they are
	 * actually static; they simply appear to be static.
	 * 
	 * The following indicators are examined, in order:
	 * 	* the response must be a full (200) response
	 * 	* if an ETag header field is present, the resource is static
	 * 	  unless the ETag value is empty
	 * 	* if a Last-Modified header field is present, the resource is static
	 * 	  if it was last modified at least two seconds before delivery
	 * 	* otherwise, the file extension of the URL (or Content-Location)
	 * 	  is compared with the extensions known for the response's MIME type
	 * </pre>
	 * @param txn  the HTTP transaction to be analyzed
	 * @return  <code>true</code> if this resource appears to be static; <code>false</code> if it does not or cannot be determined to be static
	 */
	public boolean appearsStatic(final HttpTransaction txn)
	{
		final HttpResponse response = txn.getResponse();
		if (HttpTypeClassifier.getResponseType(response) != HttpConstants.STATUS_GROUP_SUCCESS)
			return false;                                       // not a full response
		final HeaderSet respheaders = response.getHeaders();
		int etaghdr = respheaders.findHeaderByID(HeaderID.ETAG);
		if (etaghdr >= 0)
		{
			final String etag = respheaders.getHeaderValue(etaghdr);
			// A present ETag decides the result alone; Last-Modified and the MIME checks are never
			// reached. Values matching ETAG_UNDEFINED_VALUE count as no ETag: "" and W/"" give
			// false, "abc123" gives true.
			return !ETAG_UNDEFINED_VALUE.matcher(etag).matches();
		} else
		{
			int lastmodheader = respheaders.findHeaderByID(HeaderID.LAST_MODIFIED);
			if (lastmodheader >= 0)
			{
				try
				{
					Date lastmod = HttpParsers.parseDate(respheaders.getHeaderValue(lastmodheader));
					int dateheader = respheaders.findHeaderByID(HeaderID.DATE);
					final Date deliverydate;
					if (dateheader >= 0)
						deliverydate = HttpParsers.parseDate(respheaders.getHeaderValue(dateheader));
					else
						deliverydate = new Date();
					// Example: Last-Modified one second before Date gives 1000 ms, below the 2000
					// ms minimum, so the resource is treated as dynamic.
					if (deliverydate.getTime() - lastmod.getTime() >= MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS)
						return true;// resource was modified well before it was delivered, so likely static
					else
						return false;
				} catch (ParseException pe)
				{
					// A bad date is logged only the first time per analyzer; then the method falls
					// through to the MIME-type check rather than returning.
					if (_emit_time_format_errors)
					{
						Debug.log.out("HttpTransactionAnalyzer.appearsStatic - invalid date format in transaction", pe); 
						_emit_time_format_errors = false;
					}
				}
			}
			String mime = getMimeType(respheaders);
			if (mime == null)
				return false;                                   // default to dynamic
			Set<String> extensions = new HashSet<String>();
			_mime_db.collectExtensions(extensions, mime);
			String noxprefix = removeMimeXPrefixes(mime);
			if (!mime.equals(noxprefix))
				_mime_db.collectExtensions(extensions, noxprefix);
			// A MIME type with no known extensions is treated as static, not dynamic.
			if (extensions.isEmpty())                           // MIME type has no entry in the MIME database
				return true;
			boolean staticurl = extensions.contains(getFileExtension(txn.getRequest().getRequestLine().getUrl()));
			// Content-Location is consulted only when the request URL's extension did not match.
			if (!staticurl)
			{
				int clheader = respheaders.findHeaderByID(HeaderID.CONTENT_LOCATION);
				if (clheader >= 0)
					staticurl =
						extensions.contains
							(
								getFileExtension
									(
										new HttpUrl
											(
												respheaders.peekBytes(),
												respheaders.getHeaderValueStart(clheader),
												respheaders.getHeaderValueLength(clheader)
											)
									)
							);
			}
			return staticurl;
		}
	}

	/**
	 * Retrieves the primary content type of the resource (without parameters). <br>
	 * <pre>
	 * 	* This method removes content type parameters such as charset.
	 * 	  To get an identical copy of the Content-Type header,
	 * 	  extract from its header value.
	 * </pre>
	 * 
	 * @param  headers  the header fields to be analyzed
	 * @return  the Content-Type or <code>null</code> if the headers do not have a Content-Type header value
	 */
	public String getMimeType(final HeaderSet headers)
	{
		final HeaderValueAttributesMap content_type = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (content_type == null)
			return null;
		// Parameters are dropped: "text/html; charset=UTF-8" gives "text/html".
		return content_type.getBaseValue();
	}
	private final MimeDatabase _mime_db = MimeDatabase.getExtensiveDatabase();

	/**
	 * Determines whether or not a transaction's response contains text.
	 * 
	 * @param txn  the transaction to be tested
	 * @return  <code>true</code> if this transaction's response contains text
	 */
	public boolean isTextResponseContent(final HttpTransaction txn)
	{
		String mime = getMimeType(txn.getResponse().getHeaders());
		if (mime == null)
		{
			// With no Content-Type, the type is guessed from the URL's extension; no extension or
			// an unknown one gives false.
			final String extension = getFileExtension(txn.getRequest().getRequestLine().getUrl());
			if (extension == null)
				return false;
			mime = _mime_db.getMimeTypeForExtension(extension);
			if (mime == null)
				return false;
		}
		// A substring test, so "text/css", "application/json" and "application/x-javascript" all
		// count as text.
		if (mime.contains("text") || mime.contains("json") || mime.contains("javascript"))
			return true;
		return false;
	}

	/**
	 * Removes all 'x-' prefixes in a specified MIME type string (e.g., "x-javascript", "application/x-compressed", etc.).
	 * 
	 * @param mime  the MIME type to be processed
	 * @return  the same MIME type with all 'x-' prefixes removed
	 */
	public String removeMimeXPrefixes(final CharSequence mime)
	{
		return X_PREFIX_PATTERN.matcher(mime).replaceAll("");
	}

	/**
	 * Frees any resources used.
	 */
	@Override
	public void close()
	{
		try
		{
			// A close failure is only logged, so close() never throws.
			_mime_db.close();
		}
		catch (IOException ex)
		{
			Debug.log.out("HttpTransactionAnalyzer.close() - unable to close MIME table", ex);
		}
	}
	/**
	 * The lookbehind strips "x-" only at the start or right after the slash:
	 * "application/x-compressed" gives "application/compressed", and "x-foo/x-bar" gives
	 * "foo/bar".
	 */
	private final Pattern X_PREFIX_PATTERN = Pattern.compile("(?<=(^|/))x-", Pattern.CASE_INSENSITIVE);

	// ----- private methods -----

	/**
	 * Returns the file extension of a URL.
	 * 
	 * @param url  the URL from which the file extension is to be retrieved
	 * @return  the lower-case file extension of a URL
	 */
	private static String getFileExtension(final HttpUrl url)
	{
		String extension = url.getLastPathSegment();
		if (extension != null)
		{
			final int dot = extension.lastIndexOf('.');
			if (dot >= 0)
				extension = extension.substring(dot + 1).toLowerCase();
			else
				extension = null;
		}
		return extension;
	}

	// ----- private data -----
	
	private boolean _emit_time_format_errors = true;
	
	// ----- private constants -----
	
	private static final long MINIMUM_STATIC_RESOURCE_LAST_MOD_LIFE_MS = 2000;
	/**
	 * Matches an optional one-character weak prefix and up to two quotes, so an empty value, ""
	 * and W/"" all match.
	 */
	private final Pattern ETAG_UNDEFINED_VALUE = Pattern.compile("(?:\\w/)?\"{0,2}");
}
