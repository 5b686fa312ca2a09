/*
 * Replaces one query parameter of the request URL, chosen by its position in the query string,
 * with a user state variable or a dataset parameter. The public constructors chain to a private
 * one that stores index and priority, then each sets one source, and the setters switch sources by
 * clearing the other. mapFilter targets only the value of a name=value pair, or the whole
 * parameter when it is not such a pair; resolveFilter returns the value already encoded by user
 * state or the parameter provider.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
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
	Replacement filter for a specific query parameter in an http::get query string
	*<em>Implemented without regard for concurrency or thread-safety</em>
*/
public class UrlQueryParameterFilter
	extends
		BaseFilter
	implements
		Serializable
{
	public UrlQueryParameterFilter(
		int parameter,
		String variable_name,
		int priority
		)
	{
		// The private constructor sets index and priority before the source is stored.
		this(parameter, priority);
		_variable_name = variable_name;
	}
	
	public UrlQueryParameterFilter(
		int parameter,
		ParamID param_id,
		int priority
		)
	{
		this(parameter, priority);
		_param_id = param_id;
	}
	
	private UrlQueryParameterFilter(
		int parameter,
		int priority
		)
	{
		super();
		_parameter = parameter;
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
		// E.g. for "id=42" the parameter length is 5 and the name length 2, so minus 1 for '='
		// leaves a value length of 2, starting at the value's start.
		if (url.isQueryParameterNameValuePair(_parameter))
		{
			target._offset = url.getQueryParameterValueStart(_parameter);
			target._length = 
				url.getQueryParameterLength(_parameter)
				- url.getQueryParameterNameLength(_parameter)
				- 1	// don't forget the '=' sign between the name and value
				;
		}
		else
		{
			// A parameter that is not a name-value pair, such as a bare "flag", is replaced as a
			// whole.
			target._offset = url.getQueryParameterStart(_parameter);
			target._length = url.getQueryParameterLength(_parameter);
		}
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
		byte[] value = null;
		// A variable, when set, wins; otherwise the parameter ID is used.
		if (_variable_name != null)
			value = user_state.getEncodedVariable(_variable_name);
		else
			value = user_state.getParameterProvider().getEncodedValue(_param_id);
		if (_debug_show_filtration)
		{
			// The log line shows the parameter index, the replacement and the start line it goes
			// into.
			Debug.log.out(
				"UrlQueryParameterFilter.resolveFilter(): replacing URL parameter "
					+ "#" + _parameter + " with " + new String(value)
					+ "\n  in: " + message.getStartLine()
			);
		}
		return(value);
	}
	
	public CharSequence getDescription()
	{
		return(
			TextFactory.getText(
				"UrlQueryParameterFilter.description",
				Integer.valueOf(_parameter),
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)
				)
			);
	}
	
	public int getParameterIndex()
		{ return(_parameter); }
	
	public String getVariableName()
		{ return(_variable_name); }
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
	
	public int getPriority()
		{ return(_priority); }
	
	public int getMessageSegment()
		{ return(0); }	// start line
	
	protected URLEncoder getResultUrlEncoding()
		{ return URLEncoder.URL_ENCODER; }
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(80);
		// The inherited tag, when present, is shown first in brackets.
		if (_tag != null)
		{
			buffer.append('[');
			buffer.append(_tag);
			buffer.append("] ");
		}
		buffer.append("Filter Query parameter value ");
		buffer.append(_parameter);
		// Exactly one of the two sources is named, variable first, matching the order in
		// resolveFilter.
		if (_variable_name != null)
		{
			buffer.append(" from user state variable ");
			buffer.append(_variable_name);
		}
		else
		{
			buffer.append(" from parameter provider id=");
			buffer.append(_param_id);
		}
		return(buffer.toString());
	}

	// private members
	private int _parameter = -1;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;
	
	// standard serial
	static final long serialVersionUID = -7200059633985574755L;
}
