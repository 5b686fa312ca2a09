package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Filters the value (not including parameters) of a HTTP URI path segment, which is
 * resolved at runtime from a resource within a user state.
  */
public class UrlPathSegmentFilter extends BaseFilter
	implements Serializable
{
	/**
	 * Creates an instance of this object,
	 * to replace the value of the specified path parameter
	 * (URI value up to but not including the first '?')
	 * with the value of the specified user state variable.
	 *
	 * @param segment	Index of the path segment
	 * @param variable_name	name of the user state variable to use
	 * @param priority	Priority of this filter
	 */
	public UrlPathSegmentFilter(int segment, String variable_name, int priority)
	{
		// Each constructor sets exactly one substitution source and leaves the others null.
		// resolveFilter picks the source by which field is non-null.
		_segment = segment;
		_variable_name = variable_name;
		_priority = priority;
	}

	/**
	 * Creates an instance of this object, to replace the value of the specified url path segment
	 * with a constant value.
	 *
	 * @param segment	Index of the path segment
	 * @param constant	A constant to be substituted into the URL
	 * @param priority	Priority of this filter
	 */
	public UrlPathSegmentFilter(int segment, int priority, String constant)
	{
		_segment = segment;
		// The constant is converted with the platform default charset, and resolveFilter
		// URL-encodes these bytes on every call.
		_constant = constant.getBytes();
		_priority = priority;
	}

	/**
	 * Creates an instance of this object, to replace the value of the specified path segment
	 * with a parameter value obtained from a ParameterProvider.
	 *
	 * @param segment	Index of the path segment
	 * @param param_id	Identifier for the parameter that this filter is replacing.
	 * @param priority	Priority of this filter
	 */
	public UrlPathSegmentFilter(int segment, ParamID param_id, int priority)
	{
		_segment = segment;
		_param_id = param_id;
		_priority = priority;
	}


	/**
	 * Creates an instance of this object,
	 * to replace the value of the specified URL path segment
	 * with the current value of the named cookie.
	 *
	 * @param segment	Index of the path segment
	 * @param cookie_name	cookie name to use
	 * @param priority	Priority of this filter
	 */
	public UrlPathSegmentFilter(int segment, byte [] cookie_name, int priority)
	{
		_segment = segment;
		_cookie_name = cookie_name;
		_priority = priority;
	}

	// Filter interface implementation

	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		HttpUrl url = ((HttpRequest)message).getRequestLine().getUrl();
		// The target covers only the segment at index _segment, with offset and length read from
		// the request URL.
		target._offset = url.getPathSegmentStart(_segment);
		target._length = url.getPathSegmentLength(_segment);
		return target;
	}

	public byte [] resolveFilter(
		HttpMessage message,
		UserState user_state,
		NetworkContext network_context,
		FilterMap map,
		FilterDataBuffer data_buf,
		FilterTarget target)
		throws OutOfDataError
	{
		byte [] result_value;
		// Sources are tested in a fixed order: constant, variable, cookie, then parameter.
		// Constant and cookie bytes are encoded here. Variable and parameter values are fetched
		// through the encoded accessors.
		if(_constant != null)
			// constant substitution
			result_value = URLEncoder.encode(_constant);
		else if(_variable_name != null)
			// variable substitution
			result_value = user_state.getEncodedVariable(_variable_name);
		else if(_cookie_name != null)
			// cookie substitution
			result_value = URLEncoder.encode(user_state.getCookieJar().peekValue(_cookie_name));
		else
			// parameter substitution
			result_value = user_state.getParameterProvider().getEncodedValue(_param_id);
		return result_value;

	}

	protected URLEncoder getResultUrlEncoding()
	{
		return URLEncoder.PATH_SEGMENT_ENCODER;
	}

	public CharSequence getDescription()
	{
		CharSequence replacement_description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
		// With no data-field description, the text falls back to the constant in single quotes.
		if(replacement_description != null)
			return TextFactory.getText(
				"UrlPathSegmentFilter.description",
				new Object [] { _segment, replacement_description });
		else
			return TextFactory.getText(
				"UrlPathSegmentFilter.description",
				new Object [] { _segment, "'" + new String(_constant) + "'" });
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public void setVariableName(String variable_name)
	{
		_variable_name = variable_name;
		// Clearing the param id keeps just one of the two runtime sources. A constant is not
		// cleared, though, and resolveFilter tests it before the variable.
		_param_id = null;
	}

	public ParamID getParamID()
	{
		return _param_id;
	}

	public void setParamID(ParamID param_id)
	{
		_param_id = param_id;
		// The variable must be cleared because resolveFilter tests it before the param id, so a
		// leftover name would win.
		_variable_name = null;
	}

	public byte [] getConstant()
	{
		return _constant;
	}

	public byte [] getCookieName()
	{
		return _cookie_name;
	}

	public int getPathSegment()
	{
		return _segment;
	}

	public int getPriority()
	{
		return _priority;
	}

	public int getMessageSegment()
	{
		return 0;
	}

	// ///////////////////////////////////////
	// Data

	protected int _segment = 0;
	private byte [] _constant = null;
	private String _variable_name = null;
	private byte [] _cookie_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;

	static final long serialVersionUID = 7408553299785134858L;
}
