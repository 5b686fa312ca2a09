/*
 * Writes the value of a Host header from a URL source rather than from recorded header bytes. When
 * the URL child is a UrlDataSource, its host-and-port child is written directly. Otherwise the
 * child's value is parsed with HttpUrlFieldParser and its HOSTPORT component is written. A missing
 * component or a parse failure is raised as UnresolvableFieldError. Replacement returns null when
 * the URL child is removed, this when it is unchanged, or a copy around the new child.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

import java.util.Collection;
import java.util.Collections;

/** A Host: header which might not be the actual origin of the request if there's a proxy in the way. */
public class HostHeaderSource extends AbstractCompoundDataSource<Http>
{
	private final DataSource _url_source;

	public HostHeaderSource(DataSourceInitializer init, DataSource urlsource)
	{
		super(init);
		// The URL child is required; construction fails at once rather than at write time.
		if(urlsource == null)
			throw new NullPointerException("url");
		_url_source = urlsource;
	}
	
	@Override
	public Collection<DataSource<Http>> getReferences()
	{
		return Collections.singleton(_url_source);
	}
	
	@Override
	public void write(Http assembler) throws OutOfDataError
	{
		// The host child is passed on as-is, so whatever that child writes, including nothing,
		// becomes the header value.
		if(_url_source instanceof UrlDataSource)
		{
			DataSourceAssembler.write(assembler, ((UrlDataSource)_url_source).getHostAddressSource());
		}
		else
		{
			try
			{
				ParsedComponentFieldData<ParsedBinaryFieldData> url;
				// The URL is assembled in full and parsed again at each write, so the host tracks
				// any change made to the URL child.
				url = (ParsedComponentFieldData<ParsedBinaryFieldData>)DataSourceAssembler.getParsedValue(assembler, _url_source, HttpUrlFieldParser.INSTANCE);
				ParsedBinaryFieldData host = url.getComponents().get("HOSTPORT");
				if(host == null)
					throw new UnresolvableFieldError("HOSTPORT");
				assembler.getAssembler().write(host.getValue());
			}
			catch(ParsingException pe)
			{
				throw new UnresolvableFieldError("HOSTPORT", pe);				
			}
		}
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
	{
		DataSource urlreplacement = _url_source.replaceReferences(replacements);
		// Without a URL source there is no host to echo, so this header is removed as well.
		if(urlreplacement == null)
			return null;
		// Identity means no change below, so the same header source is kept.
		if(urlreplacement == _url_source)
			return this;
		return new HostHeaderSource(DataSourceInitializer.createCopyContext(this), urlreplacement);		
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("Host_header");
	}
	
	private static final long serialVersionUID = 1484926288292624037L;
}
