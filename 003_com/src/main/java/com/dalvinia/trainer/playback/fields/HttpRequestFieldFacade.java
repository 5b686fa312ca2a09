package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.ByteArrayUtils;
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
 * The field facade for the request of an HTTP transaction.
 * It consists of a URL, a start line, headers, and a body.
 *
 */
public class HttpRequestFieldFacade
	extends HttpMessageFieldFacade
{
	/**
	 * Create a field facade for an HTTP request
	 * @param txn the transaction it describes
	 */
	public HttpRequestFieldFacade(HttpTransaction txn)
	{
		// The transaction must be non-null, because getRequest is called on it before it is
		// stored.
		super(txn.getRequest());
		_txn = txn;
	}
	
	/**
	 * Create a field facade for an HTTP request
	 * @param txn the transaction it describes
	 * @param registry the parser registry for child fields
	 */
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
	
	@Override
	public DataSource getRecordedSource()
	{
		// One context is shared by the empty-body placeholder and the resulting request source.
		DataSourceInitializer context = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
		DataSource body;
		BodyFacade body_facade = getBody();
		if (body_facade != null)
		{
			body = body_facade.getRecordedSource();
		}
		else
		{
			// A request without a body gets a zero-length byte source, so RequestDataSource always
			// receives four parts.
			body = ByteArrayDataSource.createFromByteArray(context, ByteArrayUtils.EMPTY_DATA, 0, 0);
		}
		// Parts are passed in order: URL, start line, headers, body.
		return new RequestDataSource(
			context, 
			getUrl().getRecordedSource(),
			getStartLine().getRecordedSource(),
			getHeaderSet().getRecordedSource(),
			body);
	}

	/**
	 * Change the request data source of the transaction.
	 * @param source the datasource to read from
	 */
	@Override
	public void setSource(DataSource source, boolean useReference,
		DataSourceReplacementConflictHandler handler)
	{
		// The source must be a RequestDataSource, or a ClassCastException is thrown. The
		// useReference and handler arguments are not used.
		_txn.setRequestDataSource((RequestDataSource) source);
	}

	@Override
	protected void applyReplacements(DataSourceReplacementContext substitutions)
	{
		// The transaction is only updated when replaceReferences returns a different object. The
		// result must be a RequestDataSource.
		RequestDataSource current = getCurrentSource();
		DataSource replaced = current.replaceReferences(substitutions);
		if (replaced != current)
		{
			_txn.setRequestDataSource((RequestDataSource) replaced);
		}
	}

	/**
	 * Retrieve a facade on the URL for this request
	 * @return the facade
	 */
	public UrlFieldFacade getUrl()
	{
		return new UrlFieldFacade(this);
	}
	
	@Override
	public List<FieldFacade> getChildren()
	{
		// With a body there are four children, so the capacity of 3 is only a hint.
		List<FieldFacade> children = new ArrayList<FieldFacade>(3);
		children.add(getUrl());
		children.add(getStartLine());
		children.add(getHeaderSet());
		BodyFacade body_field = getBody();
		if (body_field != null)
		{
			children.add(body_field);
		}
		return children;
	}
	
	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> components)
	{
		// The URL is put before calling super, so it comes ahead of STARTLINE, HEADERS and BODY in
		// the map.
		components.put("URL", getUrl());
		super.addComponents(components);
	}

	/**
	 * Retrieve the transaction this facade describes
	 * @return the transaction
	 */
	public HttpTransaction getTransaction()
	{
		return _txn;
	}
	
	@Override
	protected ParserRegistry getChildParserRegistry()
	{
		// The base registry is wrapped with this transaction's parser preferences, and a new
		// wrapper is built on every call.
		return new PreferencedParserRegistry(super.getChildParserRegistry(), _txn.getParserPreferences());
	}
	
	private final HttpTransaction _txn;
}
