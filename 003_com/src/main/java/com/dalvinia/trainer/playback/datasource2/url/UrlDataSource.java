package com.dalvinia.trainer.playback.datasource2.url;

import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * A URL split into three sources. Writing protocol, host, and path in order gives the full URL.
 */
public interface UrlDataSource<Implementation> extends CompoundDataSource<Implementation>
{
	/**
	 * @return A source for the protocol portion of the URL.
	 */
	public DataSource<Implementation> getProtocolSource();

	/**
	 * @return A source for the host and, if present, optional port portion of
	 *         the URL
	 */
	public DataSource<Implementation> getHostAddressSource();

	/**
	 * @return A source for the path and query string portion of the URL.
	 */
	public DataSource<Implementation> getPathSource();
}
