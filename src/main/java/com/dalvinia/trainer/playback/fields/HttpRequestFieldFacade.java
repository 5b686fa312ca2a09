/*
 * Specialises the message facade for the request of one transaction. The current source is the
 * transaction's RequestDataSource. setSource and applyReplacements write any new source back to
 * the transaction. The facade adds a URL component ahead of the inherited ones. Child parsers come
 * from the constructor's registry layered with the transaction's parser preferences.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.PreferencedParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A facade which wraps the request from a transaction.
 * 
 * can get all the usual children like headers, and request line, but also can get a URL field
 * which has additional field values to modify.
 * 
 */
public class HttpRequestFieldFacade
extends HttpMessageFieldFacade
{
	public HttpRequestFieldFacade(HttpTransaction txn)
	{
		// txn.getRequest() runs before the field is set, so a null transaction throws here.
		super(txn.getRequest());
		_txn = txn;
	}
	
	public HttpRequestFieldFacade(HttpTransaction txn, ParserRegistry registry)
	{
		super(txn.getRequest(), registry);
		_txn = txn;
	}
	
	@Override
	public RequestDataSource getCurrentSource()
	{
		return _txn.getRequestDataSource();
	}
	
	/**
	 * Builds a new request source from the recorded sources of the url, start line, headers and body.
	 */
	@Override
	public DataSource getRecordedSource()
	{
		DataSourceInitializer dsinit = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		
		DataSource bodysource;
		BodyFacade body = getBody();
		if (body != null)
		{
			bodysource = body.getRecordedSource();
		}
		else
		{
			// With no body facade, an empty zero-length byte source stands in, so the
			// RequestDataSource still gets a body argument.
			bodysource = ByteArrayDataSource.createFromByteArray(dsinit, ByteArrayUtils.EMPTY_DATA, 0, 0);
		}
		
		// A new source is built on every call; only the empty body source uses dsinit, while the
		// other parts come from each child's own recorded source.
		return new RequestDataSource(
			dsinit, 
			getUrl().getRecordedSource(), 
			getStartLine().getRecordedSource(), 
			getHeaderSet().getRecordedSource(), 
			bodysource
			);
	}
	
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode)
	{
		// Any source that is not a RequestDataSource throws ClassCastException. Both flags are
		// ignored.
		_txn.setRequestDataSource((RequestDataSource)source);
	}
	
	@Override
	public Class<? extends DataSource> getSupportedDataSourceType()
	{
		return RequestDataSource.class;
	}
	
	public static boolean DEBUG_CHANGE_TO_SELF = false;
	
	@Override
	protected void applyReplacements(DataSourceReplacementContext context)
	{
		RequestDataSource request = getCurrentSource();
		// replaceReferences returns either the same instance or a new one. The identity comparison
		// below decides whether the transaction is updated.
		DataSource replacement = request.replaceReferences(context);
		
		if (replacement != request)
		{
			_txn.setRequestDataSource((RequestDataSource)replacement);
		}
		else if (DEBUG_CHANGE_TO_SELF)
		{
			Debug.log.out("HttpRequestFieldFacade - change requested, but no change was made. Possible attempt to set a field to itself?");
		}
	}
	
	public UrlFieldFacade getUrl()
	{
		return new UrlFieldFacade(this);
	}
	
	@Override
	public List<FieldFacade> getChildren()
	{
		// Entries are the URL, start line and headers, then the body only when it is present.
		List<FieldFacade> fields = new ArrayList<FieldFacade>(3);
		
		fields.add(getUrl());
		fields.add(getStartLine());
		fields.add(getHeaderSet());
		
		BodyFacade body = getBody();
		if (body != null)
		{
			fields.add(body);
		}
		
		return fields;
	}
	
	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> children)
	{
		// Putting the URL first makes the map iterate URL, start line, headers, body.
		children.put(HttpMessageFieldData.COMPONENT_URL, getUrl());
		
		super.addComponents(children);
	}
	
	public HttpTransaction getTransaction()
	{
		return _txn;
	}
	
	private final HttpTransaction _txn;
	
	@Override
	protected ParserRegistry getChildParserRegistry()
	{
		// A new wrapper is created per call, combining the base registry with the transaction's
		// current preferences.
		return new PreferencedParserRegistry(super.getChildParserRegistry(), _txn.getParserPreferences());
	}
	
	@Override
	public HttpRequest getMessage()
	{
		// The stored message came from txn.getRequest(), so the cast matches what the constructors
		// passed up.
		return (HttpRequest)super.getMessage();
	}
}
