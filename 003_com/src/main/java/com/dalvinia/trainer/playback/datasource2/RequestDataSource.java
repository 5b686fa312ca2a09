package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * Extends AbstractCompoundDataSource and implements LabeledDataSource.
 *
 * @see com.dalvinia.trainer.playback.datasource2.url.UrlDataSource
 */
public class RequestDataSource extends AbstractCompoundDataSource implements LabeledDataSource
{
	/**
	 * write never outputs _url. It is reached through getReferences and feeds the start line and
	 * headers that are rebuilt after a removal.
	 */
	private final UrlDataSource _url;
	// The start line for the request
	private final DataSource _start_line;
	// The headers for the request
	private final DataSource _headers;
	// The body for the request
	private final DataSource _body;

	/**
	 * Simply stores the parameters as member fields.
	 * @param init The DataSourceInitializer that will provide an authoring context to store these DataSources
	 * @param url The DataSource to use for defining the URL
	 * @param start_line The DataSource to use for defining the first line of the request
	 * @param headers The DataSource to use to define the headers
	 * @param body The DataSource to use to define the body
	 */
	public RequestDataSource(DataSourceInitializer init, UrlDataSource url, DataSource start_line, DataSource headers, DataSource body)
	{
		// Nothing is checked for null, yet wrapChildReplacements dereferences all four parts.
		super(init);
		_url = url;
		_start_line = start_line;
		_headers = headers;
		_body = body;
	}

	/**
	 * Writes 3 DataSources to assembler in sequence: _start_line, _headers, _body
	 */
	@Override public void write(DataSourceAssembler assembler) throws OutOfDataError
	{
		// The order gives the request bytes as sent: the request line, then the headers, then the
		// body.
		assembler.write(_start_line);
		assembler.write(_headers);
		assembler.write(_body);
	}

	/**
	 * Returns the member field _url
	 */
	public UrlDataSource getUrlSource() {return _url;}

	/**
	 * Returns the member field _body
	 */
	public DataSource getBodySource()
	{
		return _body;
	}

	/**
	 * Returns the member field _start_line
	 */
	public DataSource getStartLineSource()
	{
		return _start_line;
	}

	/**
	 * Returns the member field _headers
	 */
	public DataSource getHeaderSource()
	{
		return _headers;
	}

	/**
	 * creates a new version of this instance with new references from the given context.
	 * First _url is processed, replacing it with a new BaseUrlDataSource if the replaceReferences
	 * on _url returns a null DataSource.
	 * Next _body is processed, replacing it with a new ByteArrayDataSource if the replaceReferences
	 * on _body returns a null DataSource.
	 * Next _start_line is processed, replacing it with a new ByteArrayDataSource with replacements
	 * in it's bytes for url changes, if the replaceReferences on _start_line returns a null DataSource.
	 * Next _headers is processed, replacing it with a new ByteArrayDataSource with replacements
	 * for hosts, content lengths and cookies.
	 * If any of these DataSources are modified via the context, (e.g. new urls) then a new instance
	 * of this class is created and returned. If no changes are made then this instance is returned. 
	 */
	@Override protected DataSource wrapChildReplacements(DataSourceReplacementContext context)
	{
		// The URL is resolved first because a rebuilt start line, Host header or Cookie header all
		// wrap r_url.
		UrlDataSource r_url = (UrlDataSource)_url.replaceReferences(context);
		if (r_url == null)
		// The url was removed, a new base is generated to satisfy the need
		{
			DataSourceRemovalContext rem = context.getRemovalContext();
			r_url = new BaseUrlDataSource(rem.getAutomatedDataSourceInitializer(), rem.getRecordedValueInitializer(), rem.getRecordedRequest());
			context.suggestReplacement(_url, r_url);
		}

		// The body is resolved before the headers because a rebuilt Content-Length value is
		// computed from r_body.
		DataSource r_body = _body.replaceReferences(context);
		if (r_body == null)
		// The body has been removed, a new source is created from the recorded body
		{
			byte[] bytes = null;
			int len = 0;

			DataSourceRemovalContext rem = context.getRemovalContext();
			MessageBody body = rem.getRecordedRequest().getBody();
			if (body != null)
			{
				bytes = body.peekBytes();
				len = body.getLength();
			}

			// A missing body, or one with no peekable bytes, becomes an empty array. len is reset
			// so it matches that array.
			if (bytes == null)
			{
				bytes = ByteArrayUtils.EMPTY_DATA;
				len = 0;
			}
			r_body = ByteArrayDataSource.createFromByteArray(rem.getRecordedValueInitializer(), bytes, 0, len);
			context.suggestReplacement(_body, r_body);
		}

		DataSource r_line = _start_line.replaceReferences(context);
		if (r_line == null)
		// The start line has been removed, a new source is created from the recorded request line
		{
			DataSourceRemovalContext rem = context.getRemovalContext();
			RequestLine line = rem.getRecordedRequest().getRequestLine();
			// The rebuilt line keeps the recorded bytes except for the URL span, which is bound to
			// r_url so that it follows later URL changes.
			r_line = ByteArrayDataSource.createFromByteArray(rem.getRecordedValueInitializer(), line.peekBytes(), 0, line.getLength())
					.replaceRegion(line.getUrlStart(), line.getUrlLength(), new RequestLineUrlPathSource(DataSourceInitializer.createAutomaticContext(), r_url, line), DataSourceReplacementConflictHandler.NEVER_REPLACE);
			context.suggestReplacement(_start_line, r_line);
		}

		DataSource r_headers = _headers.replaceReferences(context);
		if (r_headers == null)
		// The headers have been removed, a new source is created from the recorded headers
		{
			DataSourceRemovalContext rem = context.getRemovalContext();
			HeaderSet headers = rem.getRecordedRequest().getHeaders();
			PartitionableDataSource p_headers = ByteArrayDataSource.createFromByteArray(rem.getRecordedValueInitializer(), headers.peekBytes(), 0, headers.getLength());

			DataSourceInitializer new_auth = DataSourceInitializer.createAutomaticContext();
			// Header positions come from the recorded header set, not from p_headers, and the
			// headers are visited from last to first.
			for (int hi = headers.getNumberHeaders()-1; hi >= 0; hi--)
			{
				final HeaderID id = headers.getHeaderType(hi);
				
				if (HeaderID.HOST.equals(id))
					//Replace the host header with a new HostHeaderSource
					p_headers = p_headers.replaceRegion(	headers.getHeaderValueStart(hi), 
															headers.getHeaderValueLength(hi), 
															new HostHeaderSource(new_auth, r_url), 
															DataSourceReplacementConflictHandler.NEVER_REPLACE);
															
				else if (HeaderID.CONTENT_LENGTH.equals(id))
					p_headers = p_headers.replaceRegion(	headers.getHeaderValueStart(hi), 
															headers.getHeaderValueLength(hi), 
															new TransformedDataSource(new_auth, r_body, ByteLengthTransform.INSTANCE), 
															DataSourceReplacementConflictHandler.NEVER_REPLACE);
				
				else if (HeaderID.COOKIE.equals(id))
				{
					// Unlike Host and Content-Length, the whole Cookie header span is replaced,
					// not just its value.
					HeaderSetMap map = headers.getMap();
					p_headers = p_headers.replaceRegion(	map.getHeaderStartIndex(hi), 
															map.getHeaderLength(hi), 
															new CookieHeaderDataSource(new_auth, hi, r_url), 
															DataSourceReplacementConflictHandler.NEVER_REPLACE);
				}
			}
			r_headers = p_headers;
			context.suggestReplacement(_headers, r_headers);
		}

		// Identity comparison on all four parts; when nothing changed, this instance is kept.
		if (_url == r_url && _start_line == r_line && _headers == r_headers && _body == r_body)
			return this;
		// At least one of the parts changed
		return new RequestDataSource(DataSourceInitializer.createCopyContext(this), r_url, r_line, r_headers, r_body);
	}

	/**
	 * returns members fields in a list, (in the order listed): _url, _start_line, _headers, _body
	 */
	@Override public Collection<DataSource> getReferences()
	{
		// The order is url, start line, headers, body; it differs from write, which skips _url.
		return Arrays.asList(new DataSource[]{_url, _start_line, _headers, _body});
	}

	/**
	 * returns:
	 *    <ul>
	 *    <li>TextFactory.getText("URL") for _url</li>
	 *    <li>TextFactory.getText("Request_Line") for _start_line</li>
	 *    <li>TextFactory.getText("Headers") for _headers</li>
	 *    <li>TextFactory.getText("Body") for _body</li>
	 *    <li>null otherwise or when source is null</li>
	 *    </ul>
	 */
	@Override public String getLabelForChild(DataSource source)
	{
		if (source != null)
		{
			// Matching is by identity, so an equal but distinct source gets null.
			if (source == _url) return TextFactory.getText("URL");
			if (source == _start_line) return TextFactory.getText("Request_Line");
			if (source == _headers) return TextFactory.getText("Headers");
			if (source == _body) return TextFactory.getText("Body");
		}

		return null;
	}

	private static final long serialVersionUID = 2283195980824580037L;
}
