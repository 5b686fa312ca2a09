/*
 * Represents a request URL as three child sources written in order: protocol, then host-and-port,
 * then path-and-query. The public constructor slices host and path out of the recorded request.
 * For a proxified request line both come from the request line's URL; otherwise the host comes
 * from the Host header and the path is the whole request-line URL. During reference replacement, a
 * removed child is rebuilt from the recorded request held by the removal context. Labels are given
 * to children by matching object identity.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import java.util.Arrays;
import java.util.Collection;

/** Container object for URL pieces. */
public class BaseUrlDataSource extends AbstractCompoundDataSource<Http> implements UrlDataSource, LabeledDataSource<Http>
{
	private final DataSource<Http> _protocol;
	private final DataSource<Http> _host_port;
	private final DataSource<Http> _path;

	/** Construct the url source based on what sort of source it was at recording time. */
	public BaseUrlDataSource(DataSourceInitializer init, DataSourceInitializer childinit, HttpRequest request)
	{
		super(init);

		// The protocol is not cut from recorded bytes; TransactionProtocolSource chooses it from
		// the transaction at write time.
		_protocol = new TransactionProtocolSource(init);

		RequestLine requestline = request.getRequestLine();
		if(requestline.isProxified())
		{
			HttpUrl url = requestline.getUrl();
			HttpUrlMap map = url.getMap();

			int protocol_end = map.getHostStart();
			int path_offset = map.getHostPortEnd();

			// Both slices are taken from a single ByteArrayDataSource over the request-line bytes.
			ByteArrayDataSource requestlinebytes = new ByteArrayDataSource(childinit, requestline.peekBytes());
			_host_port = requestlinebytes.getSourceAt(protocol_end, path_offset-protocol_end);
			int urlend = requestline.getUrlStart() + requestline.getUrlLength();
			_path = requestlinebytes.getSourceAt(path_offset, urlend-path_offset);
		}
		else
		{
			HeaderSet headers = request.getHeaders();
			int hostheader = headers.findHeaderByID(HeaderID.HOST);
			// When there is no Host header, the host child stays null. The private constructor
			// also allows a null host, while it rejects a null protocol or path.
			if(hostheader >= 0)
				_host_port = ByteArrayDataSource.createFromByteArray(childinit, headers.peekBytes(), headers.getHeaderValueStart(hostheader), headers.getHeaderValueLength(hostheader));
			else
				_host_port = null;
			_path = ByteArrayDataSource.createFromByteArray(childinit, requestline.peekBytes(), requestline.getUrlStart(), requestline.getUrlLength());
		}
	}

	private BaseUrlDataSource(DataSourceInitializer init, DataSource<Http> protocol, DataSource<Http> hostport, DataSource<Http> path)
	{
		super(init);

		if(protocol == null)
			throw new NullPointerException("protocol");
		_protocol = protocol;

		_host_port = hostport;

		if(path == null)
			throw new NullPointerException("path");
		_path = path;
	}

	@Override
	public void write(Http assembler) throws OutOfDataError
	{
		DataSourceAssembler.write(assembler, _protocol);

		DataSourceAssembler.write(assembler, _host_port);

		DataSourceAssembler.write(assembler, _path);
	}

	@Override
	public DataSource<Http> getProtocolSource()
	{
		return _protocol;
	}

	@Override
	public DataSource<Http> getHostAddressSource()
	{
		return _host_port;
	}
	@Override
	public DataSource<Http> getPathSource()
	{
		return _path;
	}

	@Override
	protected DataSource<Http> wrapChildReplacements(DataSourceReplacementContext<Http> replacements)
	{
		// A null result means the protocol child was removed; a new TransactionProtocolSource is
		// created with the automated initializer so the URL still has a protocol.
		DataSource<Http> protrep = _protocol.replaceReferences(replacements);
		if(protrep == null)
		{
			protrep = new TransactionProtocolSource(replacements.getRemovalContext().getAutomatedDataSourceInitializer());
		}
		DataSource<Http> hostrep = null;
		// The host is only re-derived when a host child existed. A removed host is rebuilt from
		// the recorded request using the same slicing rules as the constructor. It can remain null
		// if that request has no Host header.
		if(_host_port != null)
		{
			hostrep = _host_port.replaceReferences(replacements);
			if(hostrep == null)
			{
				DataSourceRemovalContext removalcontext = replacements.getRemovalContext();

				HttpRequest request = removalcontext.getRecordedRequest();
				RequestLine requestline = request.getRequestLine();
				if(requestline.isProxified())
				{
					HttpUrlMap urlmap = requestline.getUrl().getMap();
					int hoststart = urlmap.getHostStart();
					hostrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(), requestline.peekBytes(), hoststart, urlmap.getHostPortEnd()-hoststart);
				}
				else
				{
					HeaderSet headers = request.getHeaders();
					int hostidx = headers.findHeaderByID(HeaderID.HOST);
					if(hostidx >= 0)
					{
						hostrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(), headers.peekBytes(), headers.getHeaderValueStart(hostidx), headers.getHeaderValueLength(hostidx));
					}
				}
			}
		}
		DataSource<Http> pathrep = _path.replaceReferences(replacements);
		if(pathrep == null)
		{
			DataSourceRemovalContext removalcontext = replacements.getRemovalContext();
			RequestLine requestline = removalcontext.getRecordedRequest().getRequestLine();

			if(requestline.isProxified())
			{
				HttpUrlMap urlmap = requestline.getUrl().getMap();
				int pathstart = urlmap.getHostPortEnd();
				int pathend = requestline.getUrlStart() + requestline.getUrlLength();
				pathrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(), requestline.peekBytes(), pathstart, pathend-pathstart);
			}
			else
				pathrep = ByteArrayDataSource.createFromByteArray(removalcontext.getRecordedValueInitializer(), requestline.peekBytes(), requestline.getUrlStart(), requestline.getUrlLength());
			// Of the three children, only the rebuilt path is reported to the context, which is
			// told which recorded-value source takes the old path's place.
			replacements.suggestReplacement(_path, pathrep);
		}

		// If every child came back as the identical object, this instance is reused; any change
		// yields a copy built with a copy-context initializer.
		if(_protocol == protrep && _host_port == hostrep && _path == pathrep)
			return this;
		return new BaseUrlDataSource(DataSourceInitializer.createCopyContext(this), protrep, hostrep, pathrep);
	}

	@Override
	public Collection<DataSource<Http>> getReferences()
	{
		return Arrays.asList(_protocol, _host_port, _path);
	}

	@Override
	public String getLabelForChild(DataSource child)
	{
		// Matching is by reference, so only the exact child objects get a label; any other child,
		// or null, gets null.
		if(child != null)
		{
			if(child == _protocol)
				return TextFactory.getText("protocol");
			if(child == _host_port)
				return TextFactory.getText("Host_and_maybe_port");
			if(child == _path)
				return TextFactory.getText("Path_and_Query");
		}
		return null;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText("URL");
	}

	private static final long serialVersionUID = 6248768645416204896L;
}
