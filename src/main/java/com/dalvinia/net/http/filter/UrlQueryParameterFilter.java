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
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Filters the value of a HTTP URI query parameter, which is
 * resolved at runtime from a resource within a user state.
  */
public class UrlQueryParameterFilter extends BaseFilter
	implements Serializable
{
	/**
	 * Creates an instance of this object,
	 * to replace the value of the specified query parameter
	 * (URI value beyond the first '?')
	 * with the value of the specified user state variable.
	 *
	 * @param parameter	Index of the parameter in the query list
	 * @param variable_name	name of the user state variable to use
	 * @param priority	Priority of this filter
	 */
	public UrlQueryParameterFilter(int parameter, String variable_name, int priority)
	{
		// Index and priority are set by the private constructor. Each public constructor then sets
		// one of the two sources.
		this(parameter, priority);
		_variable_name = variable_name;
	}

	/**
	 * Creates an instance of this object, to replace the value of the specified parameter
	 * with a parameter value obtained from a ParameterProvider at runtime.
	 *
	 * @param parameter	Index of the parameter in the query list
	 * @param param_id	Identifier for the parameter that this filter is replacing.
	 * @param priority	Priority of this filter
	 */
	public UrlQueryParameterFilter(int parameter, ParamID param_id, int priority)
	{
		this(parameter, priority);
		_param_id = param_id;
	}

	private UrlQueryParameterFilter(int parameter, int priority)
	{
		_parameter = parameter;
		_priority = priority;
	}

	// Filter interface implementation

	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		HttpUrl url = ((HttpRequest)message).getRequestLine().getUrl();
		// A parameter with '=' has only its value replaced. A bare parameter is replaced whole.
		if(url.isQueryParameterNameValuePair(_parameter))
		{
			// address only the value of a name-value pair
			target._offset = url.getQueryParameterValueStart(_parameter);
			// The value length is the full parameter minus the name and the '=' sign. For "id=42"
			// that is 5 - 2 - 1 = 2.
			target._length = url.getQueryParameterLength(_parameter) - url.getQueryParameterNameLength(_parameter) - 1;
		}
		else
		{
			// address the entire parameter string
			target._offset = url.getQueryParameterStart(_parameter);
			target._length = url.getQueryParameterLength(_parameter);
		}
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
		byte [] result = null;
		// The variable is tested first, so the param id is used only when no variable name is set.
		if(_variable_name != null)
			result =  user_state.getEncodedVariable(_variable_name);
		else
			result =  user_state.getParameterProvider().getEncodedValue(_param_id);

		// This is only for tracing. The result is shown decoded with the platform default charset.
		if(_debug_show_filtration)
			Debug.log.out("UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter
				+ " with " + new String(result)
				+ "\n  in: " + message.getStartLine());

		return result;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText(
			"UrlQueryParameterFilter.description",
			new Object [] { _parameter, BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)}
		);
	}

	public int getParameterIndex()
	{
		return _parameter;
	}

	public String getVariableName()
	{
		return _variable_name;
	}

	public void setVariableName(String variable_name)
	{
		_variable_name = variable_name;
		_param_id = null;
	}

	public ParamID getParamID()
	{
		return _param_id;
	}

	public void setParamID(ParamID param_id)
	{
		_param_id = param_id;
		// Clearing the variable is required for the param id to take effect, since resolveFilter
		// tests the variable first.
		_variable_name = null;
	}

	public int getPriority()
	{
		return _priority;
	}

	public int getMessageSegment()
	{
		return 0;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		// Results are encoded as a query parameter component, not as a path segment.
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer(80);
		if(_tag != null)
			buf.append('[').append(_tag).append("] ");
		buf.append("Filter Query parameter value ").append(_parameter);
		if(_variable_name != null)
			buf.append(" from user state variable ").append(_variable_name);
		else
			buf.append(" from parameter provider id=").append(_param_id);

		return buf.toString();
	}

	// ///////////////////////////////////////
	// Private data

	private int _parameter = -1;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;

	static final long serialVersionUID = -7200059633985574755L;
}
