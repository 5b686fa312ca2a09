/*
 * Writes the URL part of an HTTP request line during playback. When the start line is proxified it
 * writes the whole URL child; otherwise it writes only the path-and-query. If the URL child is a
 * UrlDataSource, its path source is written directly; if not, the child's assembled value is
 * parsed with HttpUrlFieldParser and its PATHQUERY component is written. Reference replacement
 * rebuilds this source around the replaced URL child and keeps the proxify flag.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.UnresolvableFieldError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.RequestLine;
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

/** Request Line (GET /...) source, in whatever format it happens to be. */
public class RequestLineUrlPathSource extends AbstractCompoundDataSource<Http>
{
	public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, RequestLine req_line)
	{
		// Only the proxify flag is taken from the recorded request line; the request line itself
		// is not kept.
		this(init, url, req_line.isProxified());
	}
	
	public RequestLineUrlPathSource(DataSourceInitializer init, DataSource url, boolean proxify)
	{
		super(init);
		_url = url;
		_proxify_start_line = proxify;
	}
	
	public boolean isProxified()
	{
		return _proxify_start_line;
	}

	@Override
	public void write(Http assembler) throws OutOfDataError
	{
		// A proxified start line carries the complete URL, so the child is written unchanged.
		if(_proxify_start_line)
			DataSourceAssembler.write(assembler, _url);
		else if(_url instanceof UrlDataSource)
			DataSourceAssembler.write(assembler, ((UrlDataSource)_url).getPathSource());
		else
		{
			// Fallback for a URL child whose structure is unknown: its value is assembled and
			// parsed, and only the PATHQUERY component is emitted. A missing component and a parse
			// failure both end in UnresolvableFieldError for PATHQUERY.
			try
			{
				ParsedComponentFieldData<ParsedBinaryFieldData> url;
				url = (ParsedComponentFieldData<ParsedBinaryFieldData>)DataSourceAssembler.getParsedValue(assembler, _url, HttpUrlFieldParser.INSTANCE);
				ParsedBinaryFieldData path = url.getComponents().get("PATHQUERY");
				if(path == null)
					throw new UnresolvableFieldError("PATHQUERY");
				assembler.getAssembler().write(path.getValue());
			}
			catch(ParsingException pe)
			{
				throw new UnresolvableFieldError("PATHQUERY", pe);				
			}			
		}
	}
	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
	{
		DataSource replacement = _url.replaceReferences(replacements);
		// The check is by identity: getting the same object back means nothing below changed, so
		// this instance is reused. Any other result produces a copy that holds the new child and
		// the same proxify flag.
		if(replacement != _url)
			return new RequestLineUrlPathSource(DataSourceInitializer.createCopyContext(this), replacement, _proxify_start_line);
		return this;
	}
	
	@Override
	public Collection<DataSource<Http>> getReferences()
	{
		// The URL is the only child, so replacement and traversal see just that one reference.
		return Collections.<DataSource<Http>> singleton(_url);
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("URI");
	}
	
	private final DataSource _url; // This is the actual url, not necessarily whatever is in the request line.
	private final boolean _proxify_start_line; // Some shenanigans around how the URL is written out to the transaction.
	
	private static final long serialVersionUID = -4623800740740732228L;
}
