/*
 * Collects URLs, parsed from single strings or from newline-separated text, into a list that
 * callers iterate to get them back in the order they were added.
 */
package com.aldelix.trainer.model.urlasm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UrlAssemblyRequest implements Iterable<URL> {

	public UrlAssemblyRequest addUrl(String url) throws MalformedURLException {
		url = url.trim();
		_urls.add(new URL(url));
		return this;
	}

	public UrlAssemblyRequest addUrlList(String urls) throws MalformedURLException {
		// Splits on runs of CR and LF, so "a\r\n\r\nb" gives two lines and whitespace-only lines
		// are skipped; a malformed line throws before any later lines are added.
		for ( String url : urls.split("[\\n\\r]++") ) {
			if ( !url.trim().isEmpty() ) {
				addUrl(url);
			}
		}
		return this;
	}

	@Override
	public Iterator<URL> iterator() {
		return _urls.iterator();
	}

	private List<URL> _urls = new ArrayList<>();

}
