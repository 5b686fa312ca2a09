/*
 * Wraps one HTTP message and exposes its start line, header set and optional body as child
 * facades, each built fresh from an HttpMessageFieldData on every call. The facade has no parent,
 * and its UID is "message(<uuid>)" from the message's UUID. Its recorded source joins the
 * children's recorded sources in order. Its own current source is null and setting a source
 * throws. Subclasses supply a current source and extra components through getCurrentSource and
 * addComponents.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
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

public class HttpMessageFieldFacade
extends BaseComponentFieldFacade
implements ComponentFieldFacade
{
	public HttpMessageFieldFacade(HttpMessage message)
	{
		this(message, ParserRegistry.getGlobalParserRegistry());
	}
	
	public HttpMessageFieldFacade(HttpMessage message, ParserRegistry registry)
	{
		// message.getUUID() is called before any check, so a null message fails here with a
		// NullPointerException.
		super(null, new FieldFacadeRelativeUID("message(" + message.getUUID().toString() + ")"), "transaction");
		
		_message = message;
		_field = new HttpMessageFieldData(message);
		
		// This check runs after super and the field assignments, but a null registry still aborts
		// construction.
		if (registry == null)
		{
			throw new NullPointerException("parser registry");
		}
		_parser_registry = registry;
	}
	
	@Override
	public HttpMessageFieldData getField()
	{
		return _field;
	}
	
	/**
	 * Delegates to {@link #getCurrentSource()}; the encoding flag is not used.
	 */
	@Override
	public DataSource getCurrentSource(boolean ignore_required_encoding)
	{
		return getCurrentSource();
	}
	
	/**
	 * A plain message has no current source; subclasses may supply one.
	 */
	public DataSource getCurrentSource()
	{
		return null;
	}
	
	@Override
	public DataSource getRecordedSource()
	{
		// The capacity of 3 covers the start line, the headers and the optional body.
		List<DataSource> sources = new ArrayList<DataSource>(3);
		
		sources.add(getStartLine().getRecordedSource());
		sources.add(getHeaderSet().getRecordedSource());
		
		BodyFacade body = getBody();
		// The body is null when the field data has none, for example a GET request with an empty
		// body; the recorded source then covers only the start line and headers.
		if (body != null)
		{
			sources.add(body.getRecordedSource());
		}
		
		// The list is concatenated in order under a fresh context authored as Recorded.
		return new ConcatenatingDataSource<DataSource>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), sources);
	}
	
	@Override
	public String getDisplayValue()
	{
		throw new UnsupportedOperationException("not yet");
	}
	
	/**
	 * The message as a whole cannot be set.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode)
	{
		throw new IllegalArgumentException("setting datasource on response not supported");
	}
	
	public HeaderSetFacade getHeaderSet()
	{
		// Each call builds a new facade, so two calls never return the same instance.
		return new HeaderSetFacade(this, _field.getHeaders());
	}
	
	public BodyFacade getBody()
	{
		BinaryValueFieldData field = _field.getBody();
		
		BodyFacade body = null;
		if (field != null)
		{
			// The facade gets the message's own header set along with the raw body field.
			body = new BodyFacade(this, TextFactory.getText("(POST_content)"), field, _message.getHeaders());
		}
		
		return body;
	}
	
	public StartLineFacade getStartLine()
	{
		return new StartLineFacade(this, _field.getStartLine());
	}

	@Override
	public Map<String, FieldFacade> getComponents()
	{
		// LinkedHashMap keeps insertion order, so iteration follows the order in which
		// addComponents puts entries.
		LinkedHashMap<String, FieldFacade> children = new LinkedHashMap<String, FieldFacade>(6);
		
		addComponents(children);
		
		return children;
	}
	
	/**
	 * Adds the standard components; subclasses may add further ones.
	 */
	protected void addComponents(LinkedHashMap<String, FieldFacade> children)
	{
		children.put(HttpMessageFieldData.COMPONENT_START_LINE, getStartLine());
		children.put(HttpMessageFieldData.COMPONENT_HEADERS, getHeaderSet());
		// getBody may return null, so the map can hold a null value under the body key.
		children.put(HttpMessageFieldData.COMPONENT_BODY, getBody());
	}
	
	@Override
	protected ParserRegistry getChildParserRegistry()
	{
		// This is the registry given to the constructor, or the global one when none was given.
		return _parser_registry;
	}
	
	@Override
	public String toString()
	{
		StringBuilder text = BaseFieldFacade.toString(this);
		return text.toString();
	}
	
	@Override
	public String getStringValue()
	{
		return _message.toString();
	}
	
	protected final HttpMessage _message;
	protected final HttpMessageFieldData _field;
	private final ParserRegistry _parser_registry;

	public HttpMessage getMessage()
	{
		return _message;
	}
}
