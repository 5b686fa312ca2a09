/*
 * Produces the URL part of a request line. It writes the whole URL source when the request was
 * proxified, and only its path and query otherwise. The proxified flag is fixed at construction,
 * either read from a recorded request line or given directly. It is carried over unchanged when a
 * replaced URL produces a new instance.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.util.Collection;
import java.util.Collections;

public class RequestLineUrlPathSource extends AbstractCompoundDataSource
{
	private final UrlDataSource _url;
	private final boolean _proxify_start_line;

	private static final long serialVersionUID = -4623800740740732228L;

	public RequestLineUrlPathSource(DataSourceInitializer a_context, UrlDataSource a_url, RequestLine a_origin)
	{
		this (a_context, a_url, a_origin.isProxified ());
	}

	public RequestLineUrlPathSource(DataSourceInitializer a_context, UrlDataSource a_url, boolean a_proxify_start_line)
	{
		super(a_context);
		_url = a_url;
		_proxify_start_line = a_proxify_start_line;
	}

	public boolean isProxified()
	{
		return _proxify_start_line;
	}

	@Override
	public void write(DataSourceAssembler a_output) throws OutOfDataError
	{
		if (_proxify_start_line)
		{
			// For a BaseUrlDataSource this writes protocol, host and path in order, forming the
			// absolute URL a proxy request line needs.
			a_output.write (_url);
		}
		else
		{
			// A direct request line carries only the path and query; the host travels separately,
			// for example through HostHeaderSource.
			a_output.write (_url.getPathSource ());
		}
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext a_replacer)
	{
		DataSource newUrl = _url.replaceReferences (a_replacer);
		if (newUrl != _url)
		{
			// The cast is unchecked here, so a replacement that is not a UrlDataSource surfaces as
			// ClassCastException instead of a DataSourceReplacementException.
			return new RequestLineUrlPathSource (DataSourceInitializer.createCopyContext (this),
					(UrlDataSource) newUrl, _proxify_start_line);
		}
		else
		{
			return this;
		}
	}

	@Override
	public Collection<DataSource> getReferences()
	{
		return Collections.singleton ((DataSource) _url);
	}

	@Override
	public String toString()
	{
		return TextFactory.getText ("URI");
	}
}
