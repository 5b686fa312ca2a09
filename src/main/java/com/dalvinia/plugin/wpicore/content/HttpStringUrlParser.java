/*
 * Adapts a java.net.URL to the UrlParser interface, mostly by delegation. The HttpUrl form is
 * built on the first request and cached until dispose() clears it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpUrl;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parses URLs in string form using {@link URL}
 */
public class HttpStringUrlParser implements UrlParser {
	
	/**
	 * Constructor
	 * @param s URL in string form to be parsed
	 * @throws MalformedURLException
	 */
	public HttpStringUrlParser(String s) throws MalformedURLException
	{
		_url = new URL(s);
	}
	
	/**
	 * Constructor
	 * @param url URL to be reflected.
	 */
	public HttpStringUrlParser(URL url) {
		if (url == null)
			throw new NullPointerException("url");
		_url = url;
	}
	
	@Override
	public int getPort() {
		int port = _url.getPort();
		if (port < 0)
			port = _url.getDefaultPort();
		return port;
	}

	@Override
	public String getHost() {
		return _url.getHost();
	}

	@Override
	public String getPathAndQuery() {
		// URL.getFile() returns the path plus the query, for example "/a/b?x=1".
		return _url.getFile();
	}

	@Override
	public String getPath() {
		return _url.getPath();
	}

	@Override
	public String getQuery() {
		return _url.getQuery();
	}

	@Override
	public String getProtocol() {
		return _url.getProtocol();
	}

	@Override
	public String toExternalForm() {
		return _url.toExternalForm();
	}

	@Override
	public UrlParser resolve(String url) throws MalformedURLException {
		return new HttpStringUrlParser(new URL(_url, url));
	}

	@Override
	public synchronized HttpUrl asHttpUrl() {
		// Synchronized so that concurrent callers share one cached instance; after dispose() the
		// next call builds it again.
		if (_http_url == null) {
			_http_url = new HttpUrl(_url.toExternalForm());
		}
		return _http_url;
	}
	
	@Override
	public final synchronized void dispose() {
		_http_url = null;
	}
	
	@Override
	public String toString() {
		return _url.toString();
	}
	
	private final URL _url;
	private HttpUrl _http_url;
}
