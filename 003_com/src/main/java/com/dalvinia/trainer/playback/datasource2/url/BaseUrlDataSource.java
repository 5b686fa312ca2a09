/*
 * Represents a recorded request's URL as three child sources: protocol, host with optional port,
 * and path with query. They are written in that order to rebuild the whole URL. The protocol is
 * generated from the transaction at write time. Host and path are slices of the recorded bytes:
 * for a proxified request both come from the absolute URL in the request line, otherwise from the
 * Host header and the request-line URL. Replacement rebuilds removed children from the recorded
 * request held by the removal context, and creates a new instance only when some child changed.
 */
package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrlMap;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import java.util.Arrays;
import java.util.Collection;

public class BaseUrlDataSource extends AbstractCompoundDataSource implements UrlDataSource, LabeledDataSource
{
	private final DataSource _protocol;
	/**
	 * Null when a non-proxified recorded request had no Host header, so every reader of this field
	 * must allow for null.
	 */
	private final DataSource _host_port;
	private final DataSource _path;

	private static final long serialVersionUID = 6248768645416204896L;

	public BaseUrlDataSource(DataSourceInitializer a_automated_context,
			DataSourceInitializer a_recorded_value_context, HttpRequest a_request)
	{
		super(a_automated_context);
		_protocol = new TransactionProtocolSource(a_automated_context);

		RequestLine requestLine = a_request.getRequestLine();
		// A proxified request line carries an absolute URL, so host and path are cut from it. The
		// map's offsets are used as positions in the request-line bytes, the same coordinates as
		// getUrlStart.
		if (requestLine.isProxified ())
		{
			HttpUrlMap urlMap = requestLine.getUrl ().getMap ();
			final int hostStart = urlMap.getHostStart ();
			final int pathStart = urlMap.getHostPortEnd ();

			ByteArrayDataSource array = new ByteArrayDataSource(a_recorded_value_context,
					requestLine.peekBytes ());

			_host_port = array.getSourceAt (hostStart, pathStart - hostStart);
			// The path runs from the end of host and port to the end of the URL. For example, URL
			// start 4, length 18 and host-port end 17 give a path of 4 + 18 - 17 = 5 bytes.
			_path = array.getSourceAt (pathStart, requestLine.getUrlStart () +
					requestLine.getUrlLength () - pathStart);
		}
		else
		{
			HeaderSet headers = a_request.getHeaders ();

			int headerIndex = headers.findHeaderByID (HeaderID.HOST);
			if (headerIndex >= 0)
			{
				_host_port = ByteArrayDataSource.createFromByteArray (a_recorded_value_context,
						headers.peekBytes (), headers.getHeaderValueStart (headerIndex), headers
								.getHeaderValueLength (headerIndex));
			}
			else
			{
				_host_port = null;
			}

			_path = ByteArrayDataSource.createFromByteArray (a_recorded_value_context,
					requestLine.peekBytes (), requestLine.getUrlStart (), requestLine
							.getUrlLength ());
		}
	}

	/**
	 * Used for replacements. Protocol and path must be non-null, while host may be null, matching
	 * what the public constructor can produce.
	 */
	private BaseUrlDataSource(DataSourceInitializer a_context, DataSource a_protocol,
			DataSource a_host_port, DataSource a_path)
	{
		super(a_context);
		if (a_protocol == null)
		{
			throw new NullPointerException ("protocol");
		}
		_protocol = a_protocol;
		_host_port = a_host_port;
		if (a_path == null)
		{
			throw new NullPointerException ("path");
		}
		_path = a_path;
	}

	@Override
	public void write(DataSourceAssembler a_output) throws OutOfDataError
	{
		a_output.write (_protocol);
		a_output.write (_host_port);
		a_output.write (_path);
	}

	@Override
	public DataSource getProtocolSource()
	{
		return _protocol;
	}

	@Override
	public DataSource getHostAddressSource()
	{
		return _host_port;
	}

	@Override
	public DataSource getPathSource()
	{
		return _path;
	}

	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext a_replacer)
	{
		// A null result is treated as removal of the child. The protocol is then regenerated from
		// the automated initializer, since it depends only on the transaction.
		DataSource newProtocol = _protocol.replaceReferences (a_replacer);
		if (newProtocol == null)
		{
			newProtocol = new TransactionProtocolSource (a_replacer.getRemovalContext ()
					.getAutomatedDataSourceInitializer ());
		}

		DataSource newHostAndMaybePort = null;
		// A host that was null stays null. Otherwise a removed host is rebuilt from the recorded
		// request by the same rules as the public constructor, and it can still end up null if
		// that request has no Host header.
		if (_host_port != null)
		{
			newHostAndMaybePort = _host_port.replaceReferences (a_replacer);
			if (newHostAndMaybePort == null)
			{
				// Fall back to the recorded host value
				DataSourceRemovalContext removals = a_replacer.getRemovalContext ();
				HttpRequest recordedRequest = removals.getRecordedRequest ();
				RequestLine requestLine = recordedRequest.getRequestLine ();
				if (requestLine.isProxified ())
				{
					HttpUrlMap urlMap = requestLine.getUrl ().getMap ();
					final int hostStart = urlMap.getHostStart ();

					newHostAndMaybePort = ByteArrayDataSource.createFromByteArray (removals
							.getRecordedValueInitializer (), requestLine.peekBytes (), hostStart,
							urlMap.getHostPortEnd () - hostStart);
				}
				else
				{
					HeaderSet headers = recordedRequest.getHeaders ();
					int headerIndex = headers.findHeaderByID (HeaderID.HOST);
					if (headerIndex >= 0)
					{
						newHostAndMaybePort = ByteArrayDataSource.createFromByteArray (removals
								.getRecordedValueInitializer (), headers.peekBytes (), headers
								.getHeaderValueStart (headerIndex), headers
								.getHeaderValueLength (headerIndex));
					}
				}
			}
		}

		DataSource newPath = _path.replaceReferences (a_replacer);
		if (newPath == null)
		{
			DataSourceRemovalContext removals = a_replacer.getRemovalContext ();
			RequestLine newRequestLine = removals.getRecordedRequest ().getRequestLine ();
			if (newRequestLine.isProxified ())
			{
				HttpUrlMap urlMap = newRequestLine.getUrl ().getMap ();
				final int pathStart = urlMap.getHostPortEnd ();

				newPath = ByteArrayDataSource.createFromByteArray (removals
						.getRecordedValueInitializer (), newRequestLine.peekBytes (), pathStart,
						newRequestLine.getUrlStart () + newRequestLine.getUrlLength () -
								pathStart);
			}
			else
			{
				newPath = ByteArrayDataSource.createFromByteArray (removals
						.getRecordedValueInitializer (), newRequestLine.peekBytes (),
						newRequestLine.getUrlStart (), newRequestLine.getUrlLength ());
			}
			// Unlike the host fallback, the rebuilt path is also reported to the replacer as the
			// replacement for the old path.
			a_replacer.suggestReplacement (_path, newPath);
		}

		// Returning this when no child changed keeps the parent's identity. HostHeaderSource and
		// RequestLineUrlPathSource compare with == to decide whether to rebuild themselves.
		if ((_protocol == newProtocol) && (_host_port == newHostAndMaybePort) &&
				(_path == newPath))
		{
			return this;
		}
		else
		{
			DataSourceInitializer context;
			context = DataSourceInitializer.createCopyContext (this);
			return new BaseUrlDataSource (context, newProtocol, newHostAndMaybePort, newPath);
		}
	}

	@Override
	public Collection<DataSource> getReferences()
	{
		// The list holds a null entry when there is no host.
		return Arrays.asList (_protocol, _host_port, _path);
	}

	@Override
	public String getLabelForChild(DataSource a_child)
	{
		// Checked first so that a null argument cannot match a null host by identity.
		if (a_child == null)
		{
			return null;
		}
		if (a_child == _protocol)
		{
			return TextFactory.getText ("protocol");
		}
		else if (a_child == _host_port)
		{
			return TextFactory.getText ("Host_and_maybe_port");
		}
		else if (a_child == _path)
		{
			return TextFactory.getText ("Path_and_Query");
		}
		return null;
	}

	@Override
	public String toString()
	{
		return TextFactory.getText ("URL");
	}
}
