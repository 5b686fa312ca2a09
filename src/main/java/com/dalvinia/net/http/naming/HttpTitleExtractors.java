/*
 * Provides one shared extractor that tries a fixed chain in order (the HTML title extractor in
 * slot 0, then FileDownloadTitler, then RequestTitleGenerator) and returns the first non-null,
 * non-empty title. Slot 0 can be replaced through setHtmlTitleExtractor, and it holds null if its
 * construction threw; null slots are skipped.
 */
package com.dalvinia.net.http.naming;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpTitleExtractors implements HttpTitleExtractor
{
	/**
	 * The singleton instance.
	 */
	private static final HttpTitleExtractors INSTANCE = new HttpTitleExtractors();

	/**
	 * List of HttpTitleExtractor instances.
	 */
	private final List<HttpTitleExtractor> _titlers;

	// Singleton.
	private HttpTitleExtractors()
	{
		HttpTitleExtractor htmltitle = null;
		try
		{
			htmltitle = new InnerHtmlTitleExtractor();
		}
		catch (RuntimeException re)
		{
			Debug.log.out("HttpTitleExtractors: Unable to initialize html title extractor", re);
			htmltitle = null;
		}
		// A CopyOnWriteArrayList lets set() on slot 0 run while extractTitle iterates over its
		// snapshot.
		_titlers = new CopyOnWriteArrayList<HttpTitleExtractor>(new HttpTitleExtractor[] {
			htmltitle,
			new FileDownloadTitler(),
			new RequestTitleGenerator()
		});
	}

	/** {@inheritDoc} */
	public String extractTitle(HttpTransaction t, boolean is_webpage)
	{
		String result = null;
		Iterator<HttpTitleExtractor> extractors = _titlers.iterator();
		// An extractor that throws is logged and skipped, keeping the prior result; if none yields
		// text, null or an empty string is returned.
		while ((result == null || result.length() == 0)	&& extractors.hasNext())
		{
			HttpTitleExtractor extractor = extractors.next();
			if (extractor != null)
			{
				try
				{
					result = extractor.extractTitle(t, is_webpage);
				}
				catch (RuntimeException re)
				{
					Debug.log.out("HttpTitleExtractors.extractTitle - title extractor failed", re);
				}
			}
		}
		return result;
	}

	public static HttpTitleExtractor getTitleExtractor()
	{
		return INSTANCE;
	}

	public static void setHtmlTitleExtractor(HttpTitleExtractor extractor)
	{
		INSTANCE._titlers.set(0, extractor);
	}
}
