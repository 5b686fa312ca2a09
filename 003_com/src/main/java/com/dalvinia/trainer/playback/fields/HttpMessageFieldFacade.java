package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The field facade for an HTTP transmission, which may be a request or response.
 * It consists of a start line, headers, and a body.
 *
 */
public class HttpMessageFieldFacade
	extends BaseComponentFieldFacade
	implements ComponentFieldFacade
{
	/**
	 * Create a field facade for an HTTP transmission
	 * @param message the request or response it describes
	 */
	public HttpMessageFieldFacade(HttpMessage message)
	{
		// Children of this facade are parsed with the process-wide global parser registry.
		this(message, ParserRegistry.getGlobalParserRegistry());
	}
	
	/**
	 * Create a field facade for an HTTP transmission
	 * @param message the request or response it describes
	 * @param registry the parser registry for child fields; must not be <tt>null</tt>
	 */
	public HttpMessageFieldFacade(HttpMessage message, ParserRegistry registry)
	{
		// The UID is built from the message UUID, so a null message fails here with a
		// NullPointerException. Two facades on the same message get equal UIDs.
		super(null, 
			new FieldFacadeRelativeUID("message(" + message.getUUID().toString() + ")"),
			"transaction");
		_message = message;
		_field = new HttpMessageFieldData(message);
		// A null registry is rejected so that getChildParserRegistry never returns null. The field
		// data has already been built by this point.
		if (registry == null)
		{
			throw new NullPointerException("parser registry");
		}
		_parser_registry = registry;
	}

	/**
	 * @return the field data underlying this facade
	 */
	@Override
	public HttpMessageFieldData getField()
	{
		return _field;
	}
	
	/**
	 * The collapse flag has no effect here; both overloads return the same source.
	 */
	@Override
	public DataSource getCurrentSource(boolean collapse)
	{
		return getCurrentSource();
	}
	
	/**
	 * Return the data source that is currently associated with this field
	 * @return the data source
	 */
	public DataSource getCurrentSource()
	{
		return null;
	}

	@Override
	public DataSource getRecordedSource()
	{
		// Parts are concatenated in wire order: start line, headers, then body. A message without
		// a body contributes only the first two.
		List<DataSource> sources = new ArrayList<DataSource>(3);
		sources.add(getStartLine().getRecordedSource());
		sources.add(getHeaderSet().getRecordedSource());
		BodyFacade body = getBody();
		if (body != null)
		{
			sources.add(body.getRecordedSource());
		}
		return new ConcatenatingDataSource(
			DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
			sources);
	}
	
	@Override
	public String getDisplayValue()
	{
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Reject an attempt to set the data source on this field, as responses can't
	 * be changed.
	 * @param source the source to set, which is not allowed
	 * @throws IllegalArgumentException thrown always since responses cannot be changed
	 */
	@Override
	public void setSource(DataSource source, boolean useReference, 
		DataSourceReplacementConflictHandler handler)
	{
		throw new IllegalArgumentException("setting datasource on response not supported");
	}
	
	/**
	 * Get a facade on the headers.
	 * @return the header set facade
	 */
	public HeaderSetFacade getHeaderSet()
	{
		// A new facade is created on every call, so callers must not rely on getting the same
		// instance between calls.
		return new HeaderSetFacade(this, _field.getHeaders());
	}
	
	/**
	 * Get a facade on the body, if present
	 * @return the body facade, or <tt>null</tt> if no body is present
	 */
	public BodyFacade getBody()
	{
		// This is null when the field data has no body, so callers must check for null.
		BodyFacade body = null;
		BaseBinaryValueFieldData body_field = _field.getBody();
		if (body_field != null)
		{
			body = new BodyFacade(
				this,
				body_field,
				_message.getHeaders());
		}
		return body;
	}
	
	/**
	 * Get a facade onto the start line of the message, which is the request
	 * line for a request, or the status line for a response.
	 * @return the facade
	 */
	public StartLineFacade getStartLine()
	{
		return new StartLineFacade(this, _field.getStartLine());
	}

	@Override
	public Map<String, FieldFacade> getComponents()
	{
		// A LinkedHashMap keeps insertion order. Subclasses that put entries before calling
		// addComponents get those entries listed first.
		LinkedHashMap<String,FieldFacade> map = new LinkedHashMap<String,FieldFacade>(6);
		addComponents(map);
		return map;
	}
	
	/**
	 * Add the components of this message to an existing map.
	 * @param components the map to expand
	 */
	protected void addComponents(LinkedHashMap<String,FieldFacade> components)
	{
		components.put("STARTLINE", getStartLine());
		components.put("HEADERS", getHeaderSet());
		// The BODY key is always present, and its value is null when there is no body.
		components.put("BODY", getBody());
	}
	
	@Override
	protected ParserRegistry getChildParserRegistry()
	{
		return _parser_registry;
	}
	
	@Override
	public String toString()
	{
		return BaseFieldFacade.toString(this).toString();
	}
	
	@Override
	public String getStringValue()
	{
		// This is the message's own string form, not a rebuild from the child fields.
		return _message.toString();
	}

	/**
	 * Retrieve the message this facade describes
	 * @return the message
	 */
	public HttpMessage getMessage()
	{
		return _message;
	}

	protected final HttpMessage _message;
	protected final HttpMessageFieldData _field;
	private final ParserRegistry _parser_registry;
}
