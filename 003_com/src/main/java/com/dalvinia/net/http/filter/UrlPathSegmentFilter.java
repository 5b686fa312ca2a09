/*
 * Replaces one segment, selected by index, of the path in the request URL with a value fetched
 * during playback. The value may be a fixed constant, a user state variable, a cookie or a dataset
 * parameter, and each constructor sets exactly one of these. mapFilter always maps the span that
 * HttpUrl reports for the segment index, and resolveFilter returns the URL-encoded replacement for
 * that span.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
	Data replacement filter for the segments in the path portion of a requested
	URL. This filter replaces ONE segment with an acquired value.
  *<em>Implemented without regard for concurrency or thread-safety</em>
*/
public class UrlPathSegmentFilter
	extends
		BaseFilter
	implements
		Serializable
{
	public UrlPathSegmentFilter(
		int segment,
		String variable_name,
		int priority
		)
	{
		_segment = segment;
		_variable_name = variable_name;
		_priority = priority;
	}

	public UrlPathSegmentFilter(
		int segment,
		int priority,
		String constant
		)
	{
		_segment = segment;
		_constant = constant.getBytes();
		_priority = priority;
	}

	public UrlPathSegmentFilter(
		int segment,
		ParamID param_id,
		int priority
		)
	{
		_segment = segment;
		_param_id = param_id;
		_priority = priority;
	}

	public UrlPathSegmentFilter(
		int segment,
		byte[] cookie_name,
		int priority
		)
	{
		_segment = segment;
		_cookie_name = cookie_name;
		_priority = priority;
	}
	
	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine request_line = ((HttpRequest)message).getRequestLine();
		HttpUrl url = request_line.getUrl();
		// A target is always returned, unlike RequestLineUrlFilter, and
		// UrlPartialPathSegmentFilter relies on this when it adjusts the offset.
		target._offset = url.getPathSegmentStart(_segment);
		target._length = url.getPathSegmentLength(_segment);
		return(target);
	}
	
	public byte[] resolveFilter(
		HttpMessage message,
		UserState user_state,
		NetworkContext network_context,
		FilterMap map,							// filter map for the same HttpMessage
		FilterDataBuffer message_data_buffer,
		FilterTarget target					// target for the same HttpMessage
		) throws OutOfDataError
	{
		// Sources are checked as constant, variable, cookie, parameter; the setters clear only
		// variable or parameter, so a constant or cookie from construction keeps precedence.
		if (_constant != null)
			return(URLEncoder.encode(_constant));
		else if (_variable_name != null)
			return(user_state.getEncodedVariable(_variable_name));
		else if (_cookie_name != null)
			return(
				URLEncoder.encode(
					user_state.getCookieJar().peekValue(_cookie_name)
					)
				);
		else
			return(
				user_state.getParameterProvider().getEncodedValue(_param_id)
				);
	}
	
	/**
	 * Reports the standard URL encoder as the encoding of this filter's results.
	 */
	protected URLEncoder getResultUrlEncoding()
		{ return URLEncoder.URL_ENCODER; }
	
	public CharSequence getDescription()
	{
		CharSequence description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
		// Without a suggested description the constant is quoted instead, e.g. "'home'".
		if (description != null)
			return(
				TextFactory.getText(
					"UrlPathSegmentFilter.description",
					Integer.valueOf(_segment),
					description
					)
				);
		else
			return(
				TextFactory.getText(
					"UrlPathSegmentFilter.description",
					Integer.valueOf(_segment),
					"'" + new String(_constant) + "'"
					)
				);
	}
	
	public String getVariableName()
		{ return(_variable_name); }
	/**
	 * Choosing a variable clears the parameter; constant and cookie are left as they are.
	 */
	public void setVariableName(String name)
	{
		_variable_name = name;
		_param_id = null;
	}
	
	public ParamID getParamID()
		{ return(_param_id); }
	public void setParamID(ParamID id)
	{
		_param_id = id;
		_variable_name = null;
	}
	
	public byte[] getConstant()
		{ return(_constant); }
	
	public byte[] getCookieName()
		{ return(_cookie_name); }
	
	public int getPathSegment()
		{ return(_segment); }
	
	public int getPriority()
		{ return(_priority); }
	
	public int getMessageSegment()
		{ return(0); }	// start line
	
	// members
	protected int _segment = 0;
	private byte[] _constant = null;
	private String _variable_name = null;
	private byte[] _cookie_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;
	
	// standard serial
	static final long serialVersionUID = 7408553299785134858L;
}
