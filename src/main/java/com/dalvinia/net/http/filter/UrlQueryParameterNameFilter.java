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
 * Filters the name of a HTTP URI query parameter, which is
 * resolved at runtime from a resource within a user state.
  */
public class UrlQueryParameterNameFilter extends BaseFilter
	implements Serializable
{
	/**
	 * Creates an instance of this object,
	 * to replace the name of the specified query parameter
	 * (URI value beyond the first '?')
	 * with the value of the specified user state variable.
	 *
	 * @param parameter	Index of the parameter in the query list
	 * @param variable_name	name of the user state variable to use
	 * @param priority	Priority of this filter
	 */
	public UrlQueryParameterNameFilter(int parameter, String variable_name, int priority)
	{
		// Each constructor sets one source only, and the other stays null.
		_parameter = parameter;
		_priority = priority;
		_variable_name = variable_name;
	}

	/**
	 * Creates an instance of this object, to replace the value of the specified parameter
	 * name with a parameter value obtained from a ParameterProvider at runtime.
	 *
	 * @param parameter	Index of the parameter in the query list
	 * @param param_id	Identifier for the parameter that this filter is replacing.
	 * @param priority	Priority of this filter
	 */
	public UrlQueryParameterNameFilter(int parameter, ParamID param_id, int priority)
	{
		_parameter = parameter;
		_priority = priority;
		_param_id = param_id;
	}


	// Filter interface implementation

	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		HttpUrl url = ((HttpRequest)message).getRequestLine().getUrl();
		// The target starts at the parameter start and spans only the name, so '=' and the value
		// stay in place. For "id=42" the length is 2.
		target._offset = url.getQueryParameterStart(_parameter);
		target._length = url.getQueryParameterNameLength(_parameter);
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
		// The variable is tested before the param id. The setters clear the other source, so only
		// one is set at a time.
		if(_variable_name != null)
			result =  user_state.getEncodedVariable(_variable_name);
		else
			result =  user_state.getParameterProvider().getEncodedValue(_param_id);

		// The logged name is read from the current request URL by parameter index.
		if(_debug_show_filtration)
			Debug.log.out("UrlQueryParameterNameFilter.resolveFilter(): replacing URL parameter name "
				+ ((HttpRequest)message).getRequestLine().getUrl().getQueryParameterName(_parameter)
				+"(#" + _parameter + ")"
				+ " with " + new String(result)
				+ "\n  in: " + message.getStartLine());

		return result;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		// The new name is encoded with the same query component rules as a value.
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText(
			"UrlQueryParameterNameFilter.description",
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
		// Clearing the param id keeps a single runtime source.
		_param_id = null;
	}

	public ParamID getParamID()
	{
		return _param_id;
	}

	public void setParamID(ParamID param_id)
	{
		_param_id = param_id;
		// Without clearing the variable, resolveFilter would keep using it, since it is tested
		// first.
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

	static final long serialVersionUID = -5684113162568693288L;
}
