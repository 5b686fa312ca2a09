/*
 * Presents the URL of an HTTP request as a field with two children, host/port and path/query, each
 * built over bytes of the recorded request. The parent is expected to be an
 * HttpRequestFieldFacade, and most methods cast it to reach the transaction's request line.
 * Host/port is taken from the request line URL when it has a host, otherwise from the Host header.
 * Sources flow through the parent's URL source: the children look up their slice of a
 * UrlDataSource, and setSource replaces the whole URL source.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlFieldFacade
	extends BaseComponentFieldFacade
	implements ComponentFieldFacade
{
	public UrlFieldFacade(HttpRequestFieldFacade parent)
	{
		super(parent, new FieldFacadeRelativeUID("URL"), TextFactory.getText("URL"));
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		// getComponents builds a fresh map on every call. values() is a live view of that map, so
		// removing nulls drops those entries from it and changes no shared state.
		Collection<FieldFacade> kids = 
				getComponents().values();
		kids.removeAll(Collections.singleton(null));
		return kids;
	}

	@Override
	public Map<String, FieldFacade> getComponents()
	{
		// Insertion order is host/port, then path/query. Either value is null when that part is
		// absent, for example when the request line has no host and there is no Host header.
		Map<String, FieldFacade> components = 
				new LinkedHashMap<String, FieldFacade>(3);

		HttpRequest request = 
			((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
		RequestLine requestline = request.getRequestLine();
		HttpUrl url = requestline.getUrl();

		BinaryValueFieldData hostport = getHostPortField();
		HostPortFieldFacade hostport_facade = null;
		if (hostport != null)
		{
			hostport_facade = new HostPortFieldFacade(this, hostport);
		}
		components.put(COMPONENT_HOSTPORT, hostport_facade);
		components.put(COMPONENT_PATHQUERY, getPathQuery(url));
		
		return components;
	}
	
	private BaseBinaryValueFieldData getHostPortField()
	{
		HttpRequest request = 
			((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
		RequestLine requestline = request.getRequestLine();
		HttpUrl url = requestline.getUrl();
		HttpUrlMap urlmap = url.getMap();
		// The range runs from host start to host-port end, so it includes any port. For example, a
		// host start of 11 and a host-port end of 20 give a length of 9.
		if (url.getHost() != null)
		{
			return 
				new BaseBinaryValueFieldData(
					requestline.peekBytes(),
					urlmap.getHostStart(), urlmap.getHostPortEnd() - urlmap.getHostStart());
		}
		
		HeaderSet headers = request.getHeaders();
		int hostheader_index = headers.findHeaderByID(HeaderID.HOST);
		// A negative index means there is no Host header, so no host/port field exists.
		if (hostheader_index < 0)
		{
			return null;
		}
		
		return 
			new BaseBinaryValueFieldData(
				headers.peekBytes(),
				headers.getHeaderValueStart(hostheader_index), 
				headers.getHeaderValueLength(hostheader_index));
		
	}
	
	private PathQueryFieldFacade getPathQuery(HttpUrl url)
	{
		ParsedComponentFieldData<?> pathquery = url.createPathAndQueryField();
		
		// The URL yields no path/query field here, so no child facade is made.
		if (pathquery == null)
		{
			return null;
		}
		
		return new PathQueryFieldFacade(this, pathquery);
	}
	
	@Override
	public FieldData getField()
	{
		// Repeats the host lookup of getHostPortField, but returns raw field data instead of
		// facades. Null entries are kept in the map, unlike getChildren.
		Map<String, BinaryValueFieldData> components = new LinkedHashMap<String, BinaryValueFieldData>(3);

		HttpRequest request = 
			((HttpRequestFieldFacade)getParent()).getTransaction().getRequest();
		RequestLine requestline = request.getRequestLine();
		HttpUrl url = requestline.getUrl();
		HttpUrlMap urlmap = url.getMap();
		BaseBinaryValueFieldData hostport_field;
		if (url.getHost() != null)
		{
			hostport_field =
				new BaseBinaryValueFieldData(
					requestline.peekBytes(),
					urlmap.getHostStart(), 
					urlmap.getHostPortEnd() - urlmap.getHostStart());
		}
		else
		{
			HeaderSet headers = request.getHeaders();
			int hostheader_index = headers.findHeaderByID(HeaderID.HOST);
			if (hostheader_index >= 0)
			{
				hostport_field = 
					new BaseBinaryValueFieldData(
						headers.peekBytes(),
						headers.getHeaderValueStart(hostheader_index), 
						headers.getHeaderValueLength(hostheader_index));
			}
			else
			{
				hostport_field = null;
			}
		}
		components.put(COMPONENT_HOSTPORT, hostport_field);
		components.put(COMPONENT_PATHQUERY, url.createPathAndQueryField());

		return new BaseComponentFieldData<BinaryValueFieldData>(components);
	}

	@Override
	public String getStringValue()
	{
		HttpTransaction txn = ((HttpRequestFieldFacade)getParent()).getTransaction();
		// The full URL is rebuilt from the request, and isSecure decides the scheme part.
		return txn.getRequest().getFullURL(txn.isSecure());
	}
	
	@Override
	protected boolean isValueRenderedEncoded()
	{
		return true;
	}

	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		// A UrlDataSource is returned as is. Any other source goes through
		// getSourceWithEncodingRequest with the whole-URL encoder and hide_parent_encoding.
		DataSource source = ((HttpRequestFieldFacade)getParent()).getCurrentSource().getUrlSource();
		if (!(source instanceof UrlDataSource))
		{
			source = 
				getSourceWithEncodingRequest(
					source, hide_parent_encoding, 
					HttpUrl.WHOLE_URL_ENCODER);
		}
		return source;
	}
	
	@Override
	public UrlDataSource getRecordedSource()
	{
		FieldFacade parent = getParent();
		// Returns null instead of casting when the parent is not a request facade. Otherwise it
		// builds a URL source authored as Recorded from the parent's message.
		if (!(parent instanceof HttpRequestFieldFacade))
		{
			return null;
		}
		return 
			new BaseUrlDataSource(
				DataSourceInitializer.createAutomaticContext(),
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
				((HttpRequestFieldFacade)parent).getMessage());
	}
	
	@Override
	public void setSource(DataSource newsource, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode)
	{
		// A UrlDataSource always forces the override. Passing false together with a UrlDataSource
		// therefore acts as true.
		override_parent_encoding |= newsource instanceof UrlDataSource;
		newsource = toSourceWithEncodingHonored(newsource, override_parent_encoding, HttpUrl.WHOLE_URL_ENCODER);

		// The old source is fetched with hide_parent_encoding set to the inverse of the override
		// flag. It is then substituted by the new source under the caller's replacement mode, and
		// applyReplacements commits the change.
		DataSourceReplacementContext context = 
			new DataSourceReplacementContext<DataSource<HttpUrl>>(replacementMode);

		// replace the source field only

		context.substitueReplacement(getCurrentSource(!override_parent_encoding), newsource);
  
		applyReplacements(context);
	}
	
	static class HostPortFieldFacade
		extends BaseBinaryFieldFacade
	{
		public HostPortFieldFacade(UrlFieldFacade parent, BinaryValueFieldData field)
		{
			super(parent, new FieldFacadeRelativeUID(COMPONENT_HOSTPORT), COMPONENT_HOSTPORT, field);
		}

		@Override
		protected DatasourceLookupResult lookupCurrentSource()
		{
			// Without a UrlDataSource on the parent, the host/port part has no separate source, so
			// the overlapped result is reported.
			DataSource parentsource = getParent().getCurrentSource(false);
			if (!(parentsource instanceof UrlDataSource))
			{
				return DatasourceLookupResult.OVERLAPPED_RESULT;
			}
			
			DataSource source = ((UrlDataSource)parentsource).getHostAddressSource();
			// Results are cached per source, so repeated lookups with the same source skip
			// createResult.
			DatasourceLookupResult result = lookupCachedResult(source);
			if (result == null)
			{
				result = DatasourceLookupResult.createResult(getField(), source);
				cacheLookupResult(source, result);
			}
			return result;
		}
		
		@Override
		public DataSource getRecordedSource()
		{
			return ((UrlFieldFacade)getParent()).getRecordedSource().getHostAddressSource();
		}

		@Override
		public String getDisplayName()
		{
			return TextFactory.getText("HostPortFieldFacade.name");
		}

		@Override
		public Collection<FieldType> getTypes()
		{
			return Collections.singletonList(FieldType.HostPort);
		}
	}
	
	public static class PathQueryFieldFacade
		extends ComponentBinaryFieldFacade
	{
		public PathQueryFieldFacade(UrlFieldFacade parent, ParsedComponentFieldData<?> field)
		{
			super(parent, new FieldFacadeRelativeUID(COMPONENT_PATHQUERY), COMPONENT_PATHQUERY, field);
		}

		@Override
		protected DatasourceLookupResult lookupCurrentSource()
		{
			DataSource parentsource = getParent().getCurrentSource(false);
			// Same rule as host/port, but the path source of the parent's UrlDataSource is used.
			if (!(parentsource instanceof UrlDataSource))
			{
				return DatasourceLookupResult.OVERLAPPED_RESULT;
			}
			
			DataSource source = ((UrlDataSource)parentsource).getPathSource();
			DatasourceLookupResult result = lookupCachedResult(source);
			if (result == null)
			{
				result = DatasourceLookupResult.createResult(getField(), source);
				cacheLookupResult(source, result);
			}
			return result;
		}
		@Override
		public DataSource getRecordedSource()
		{
			return ((UrlFieldFacade)getParent()).getRecordedSource().getPathSource();
		}
	}
	
	public static final String COMPONENT_HOSTPORT = "HOSTPORT";
	public static final String COMPONENT_PATHQUERY = "PATHQUERY";

}
