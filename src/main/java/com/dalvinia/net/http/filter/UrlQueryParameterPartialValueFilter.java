package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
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
 * Filters portions of a URL query parameter's value.
 * A URL query parameter is of the form name=value.  This filter replaces the part of
 * the "value" that matches the given content with stored content.
  */
public class UrlQueryParameterPartialValueFilter extends BaseFilter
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
	 * @param replace_content	The variable content that should be replaced.
	 * @param priority	Priority of this filter
	 */
	public UrlQueryParameterPartialValueFilter(int parameter, String variable_name,
		byte [] replace_content, int priority)
	{
		_parameter = parameter;
		_variable_name = variable_name;
		_replace_content = replace_content;
		_priority = priority;
	}

	// Filter interface implementation

	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		RequestLine req = ((HttpRequest)message).getRequestLine();
		HttpUrl url = req.getUrl();
		// The search is limited to the value part of the parameter, so a match in the name or in
		// other parameters is never used.
		target._offset = url.getQueryParameterValueStart(_parameter);
		target._length = url.getQueryParameterValueLength(_parameter);

		int found = ByteArrayUtils.findSubarray(req.peekBytes(), target._offset, target._length, _replace_content);
		// With no match the filter has no target and returns null.
		if(found < 0)
			return null;

		// The length is clipped to the bytes left in the value after the match. It is computed
		// before the offset is overwritten because it needs the old offset. Example: a value at 10
		// with length 8, a match at 14 and content length 6 give min(6, 8 + 10 - 14) = 4.
		target._length = Math.min(_replace_content.length, target._length + target._offset - found);
		target._offset = found;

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

		// Only a user state variable is supported, and there is no parameter provider source.
		result =  user_state.getEncodedVariable(_variable_name);

		if(_debug_show_filtration)
			Debug.log.out("UrlQueryParameterFilter.resolveFilter(): replacing URL parameter #" + _parameter
				+ " with " + new String(result)
				+ "\n  in: " + message.getStartLine());

		return result;
	}

	protected URLEncoder getResultUrlEncoding()
	{
		return URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText(
			"UrlQueryParameterPartialValueFilter.description",
			new Object [] {
				new String(_replace_content),
				_parameter,
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, true)}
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
		StringBuilder buf = new StringBuilder(80);
		if(_tag != null)
			buf.append('[').append(_tag).append("] ");
		buf.append("Filter Query parameter value ").append(_parameter);
		buf.append(" with dynamic segment=").append(new String(_replace_content));
		buf.append(" from user state variable ").append(_variable_name);
		return buf.toString();
	}

	// ///////////////////////////////////////
	// Private data

	private final int _parameter;
	/**
	 * All fields are final and set once in the constructor, so the source cannot be changed
	 * afterwards.
	 */
	private final String _variable_name;
	private final int _priority;
	private final byte [] _replace_content;

	private static final long serialVersionUID = -1756538418862211632L;
}
