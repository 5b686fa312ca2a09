package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;

/**
 * FileDownloadIntercept provides a response using the contents of a file for its body.  See the
 * constructor for details.
 */
public class FileDownloadIntercept implements ProxyIntercept
{
	/**
	 * Constructor.  Any request matching <code>host_path_query</code> will cause a response to be generated
	 * using the content of <code>response_data</code>.  See HttpResponseFactory.createWithFileContent()
	 * for details on how the file is processed.
	 *
	 * @param	max_usages	the maximum number of requests for the given URL that this object will intercept
	 * @param	close_connection	if true, the connection will be closed after sending the response
	 */
	public FileDownloadIntercept(String host_path_query,
                                 File response_data,
                                 int max_usages,
                                 boolean close_connection)
	{
		// The counter counts down the remaining uses. A max_usages of zero or less means this
		// intercept never matches.
		_usage_counter = max_usages;
		_response_data = response_data;
		_host_path_query = host_path_query;
		_close_connection = close_connection;
	}

	/**
	 * Implements an abstract method from the ProxyIntercept interface.  If the request's host path
	 * query and the host path query of this object match, this method returns the response
	 * generated from the file.
	 */
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		String requested_host_path_query = request.getHostPathQuery();
		// The host/path/query must match exactly. The usage check comes second, so non-matching
		// requests never consume a use.
		if ((requested_host_path_query.equals(_host_path_query)) && (isValid()))
		{
			// Every successful match uses up one use. For example, with max_usages 2 the third
			// matching request gets null.
			_usage_counter--;
			return makeResponse();
		}
		else
		{
			return null;
		}
	}

	private HttpResponse makeResponse()
	{
		// The response is built from the file only once. Later matches return the same cached
		// object.
		if (_response == null)
		{
			try
			{
                _response = HttpResponseFactory.createWithFileContent(_response_data, _close_connection);
			}
			catch (Exception e)
			{
                Debug.log.out("FileDownloadIntercept.makeResponse()", e);
				// A failed build is not cached, so the next match reads the file again. The failed
				// match still consumed a use.
				return HttpResponseFactory.createExceptionResponse("Unable to export file.", e, 404, "File not found");
			}
		}
		return _response;
	}

	/**
	 * Request modification is not supported by this class, so this method returns null always.
	 */
	public HttpRequest getRequest(HttpTransaction txn, HttpResponse response)
	{
		return null;
	}

	/**
	 * Implements an abstract method from the ProxyIntercept interface.  Returns true as long as
	 * no more than 'max_usages' requests have been intercepted.
	 */
	public boolean isValid()
	{
		if (_usage_counter > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private int _usage_counter;
	private String _host_path_query;
	private File _response_data;
	private HttpResponse _response;
	private boolean _close_connection = false;
}
