/*
 * Replaces the name, not the value, of one query parameter in the request URL, chosen by its
 * position in the query string. The new name comes from a user state variable or a dataset
 * parameter, and each constructor sets one of these; the setters switch sources by clearing the
 * other. mapFilter maps the span from the start of the parameter over the length of its name, and
 * resolveFilter returns the value already encoded by user state or the parameter provider.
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
	Replacement filter for a specific query parameter name in an http::get query string
	*<em>Implemented without regard for concurrency or thread-safety</em>
*/
public class UrlQueryParameterNameFilter
	extends
		BaseFilter
	implements
		Serializable
{
	public UrlQueryParameterNameFilter(
		int parameter,
		String variable_name,
		int priority
		)
	{
		_parameter = parameter;
		_priority = priority;
		_variable_name = variable_name;
	}
	
	public UrlQueryParameterNameFilter(
		int parameter,
		ParamID param_id,
		int priority
		)
	{
		_parameter = parameter;
		_priority = priority;
		_param_id = param_id;
	}
	
	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine request_line = ((HttpRequest)message).getRequestLine();
		HttpUrl url = request_line.getUrl();
		// E.g. for "id=42" the span covers "id" only, so "=42" stays in place after the new name.
		target._offset = url.getQueryParameterStart(_parameter);
		target._length = url.getQueryParameterNameLength(_parameter);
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
		// The current name is looked up from the request URL when the value is resolved, so the
		// log shows what is being replaced.
		if (_debug_show_filtration)
		{
			Debug.log.out(
				"UrlQueryParameterNameFilter.resolveFilter(): replacing URL parameter name "
					+ ((HttpRequest)message).getRequestLine().getUrl().getQueryParameterName(_parameter) 
					+ "(#" + _parameter + ")"
					+ " with " + new String(value)
					+ "\n  in: " + message.getStartLine()
			);
		}
		return(value);
	}

	/**
	 * Reports the standard URL encoder as the encoding of this filter's results.
	 */
	protected URLEncoder getResultUrlEncoding()
		{ return URLEncoder.URL_ENCODER; }
	
	public CharSequence getDescription()
	{
		return(
			TextFactory.getText(
				"UrlQueryParameterNameFilter.description",
				Integer.valueOf(_parameter),
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)
				)
			);
	}
	
	public int getParameterIndex()
		{ return(_parameter); }
	
	public String getVariableName()
		{ return(_variable_name); }
	/**
	 * Choosing a variable clears the parameter so only one source applies.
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
	
	public int getPriority()
		{ return(_priority); }
	
	public int getMessageSegment()
		{ return(0); }	// start line
	
	/**
	 * Builds a one-line summary: an optional bracketed tag, the parameter index, then the source
	 * in the same order as resolveFilter.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(80);
		if (_tag != null)
		{
			buffer.append('[');
			buffer.append(_tag);
			buffer.append("] ");
		}
		buffer.append("Filter Query parameter value ");
		buffer.append(_parameter);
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
	static final long serialVersionUID = -5684113162568693288L;
}
