/*
 * Supplies the Host header value by writing only the host-and-port child of a URL source. The
 * header therefore follows whatever host that URL source holds after replacements.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;

import java.util.Collection;
import java.util.Collections;

public class HostHeaderSource extends AbstractCompoundDataSource
{
	private final UrlDataSource _url_source;

	private static final long serialVersionUID = 1484926288292624037L;

	public HostHeaderSource(DataSourceInitializer a_context, UrlDataSource a_url_source)
	{
		super(a_context);
		if (a_url_source == null)
		{
			throw new NullPointerException ("url");
		}
		_url_source = a_url_source;
	}

	@Override
	public Collection<DataSource> getReferences()
	{
		// Only the URL is listed; its host child is reached through it.
		return Collections.singleton ((DataSource) _url_source);
	}

	@Override
	public void write(DataSourceAssembler a_output) throws OutOfDataError
	{
		a_output.write (_url_source.getHostAddressSource ());
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext a_replacer)
	{
		DataSource newUrl = _url_source.replaceReferences (a_replacer);
		// Identity means nothing was replaced, so this instance is reused.
		if (newUrl == _url_source)
		{
			return this;
		}

		UrlDataSource newUrlDataSource;
		try
		{
			// A null result passes the cast and then fails the constructor's null check with
			// NullPointerException. A source that is not a UrlDataSource is wrapped in
			// DataSourceReplacementException.
			newUrlDataSource = (UrlDataSource) newUrl;
		}
		catch (ClassCastException e)
		{
			throw new DataSourceReplacementException (e);
		}
		return new HostHeaderSource (DataSourceInitializer.createCopyContext (this),
				newUrlDataSource);
	}

	@Override
	public String toString()
	{
		return TextFactory.getText ("Host_header");
	}
}
