package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Http;

/**
 * A URL split into three sources. Writing protocol, host, and path in order gives the full URL.
 */
public interface UrlDataSource extends CompoundDataSource<Http>
{
	/**
	 * @return A source for the protocol portion of the URL.
	 */
	public DataSource<Http> getProtocolSource();

	/**
	 * @return A source for the host and, if present, optional port portion of
	 *         the URL
	 */
	public DataSource<Http> getHostAddressSource();

	/**
	 * @return A source for the path and query string portion of the URL.
	 */
	public DataSource<Http> getPathSource();
}
