package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MimeTypeMap;

/**
 * HTTP Transaction Titler that generates items based on the request's path.
 */
public class RequestTitleGenerator implements HttpTitleExtractor
{
	/**
	 * Initializes a new instance of the RequestTitleGenerator class.
	 */
	public RequestTitleGenerator()
	{
	}

	/** {@inheritDoc} */
	public String extractTitle(HttpTransaction t, boolean is_webpage)
	{
		// isSecure() decides the scheme of the rebuilt URL.
		HttpUrl u = new HttpUrl(t.getRequest().getFullURL(t.isSecure()));
		return getTitle(u, t.getResponse(), is_webpage);
	}

	/**
	 * Returns the title for an {@link HttpTransaction}, as derived from
	 * its {@link HttpUrl} and {@link HttpResponse}.
	 * @param u the {@link HttpUrl} of the {@link HttpTransaction}.
	 * @param response the {@link HttpResponse} to the title derivation, if any.
	 * @param is_webpage <code>true</code> iff a link factor was used to
	 * determine that this {@link HttpTransaction} was a web page.
	 * @return the title for this {@link HttpTransaction}; never <code>null</code>.
	 */
	public static String getTitle(HttpUrl u, HttpResponse response, boolean is_webpage)
	{
		String title = u.getLastPathSegment();
		if (title != null)
		{
			// Path parameters after the last ';' are dropped, e.g. "cart.jsp;jsessionid=1" becomes
			// "cart.jsp". A ';' at index 0 is left in place.
			int sep = title.lastIndexOf(';');
			if (sep > 0)
				title = title.substring(0, sep);
			// A segment without '.' is replaced: web pages get PAGE_TITLE, others get the
			// Content-Type category in angle brackets, or the host in parentheses if no category
			// is known. With no response and not a web page, the segment is kept.
			if (title.indexOf('.') < 0)
			{
				if (is_webpage) title = HttpTransaction.PAGE_TITLE;
				else if (response != null)
				{
					String mimeCat = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
					mimeCat = MimeTypeMap.getMimeCategory(MimeTypeMap.getMimeTypeFromContentTypeHeader(mimeCat));
					if (mimeCat == null) title = "(" + u.getHost() + ")";
					else title = "<" + mimeCat + ">";
				}
			}
		}
		else
		{
			// With no last path segment, the title is the host, e.g. "(example.com)". The result
			// is never null.
			title = "(" + u.getHost() + ")";
		}
		return title;
	}
}
