package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpUrl;

import java.net.MalformedURLException;

/**
 * The parts of a URL requested by the content viewer's browser, used to find the recorded
 * transaction that answers it.
 */
public interface UrlParser {

	/**
	 * @return the port, or the protocol's default port when the URL names none
	 */
	public int getPort();

	public String getHost();

	public String getPathAndQuery();

	public String getPath();

	public String getQuery();

	public String getProtocol();

	public String toExternalForm();

	/**
	 * @return the URL that url, possibly relative, names against this one
	 */
	public UrlParser resolve(String url) throws MalformedURLException;

	public HttpUrl asHttpUrl();

	/**
	 * Releases what the parser holds.
	 */
	public void dispose();
}
