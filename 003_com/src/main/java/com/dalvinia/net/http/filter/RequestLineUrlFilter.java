/*
 * Replaces a fixed byte sequence found in the request line with a value fetched during playback
 * from one of three sources: a user state variable, a cookie from the user's cookie jar, or a
 * dataset parameter. mapFilter searches the request line for the target bytes and records where
 * they lie; resolveFilter fetches the current value and URL-encodes it with the configured
 * encoder. Each constructor sets exactly one source, and resolveFilter checks variable first, then
 * cookie, then parameter.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.MissingCookieError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
	Smart data replacement filter for artifacts in the URL requested in
	HTTP requests (must be ONE of parameter, user state variable, or cookie)
	<em>Implemented without regard for concurrency or thread-safety</em>
*/
public class RequestLineUrlFilter
	extends
		BaseFilter
	implements
		Serializable
{
	public RequestLineUrlFilter(
		byte[] target,
		String variable_name,
		int priority
		)
	{
		_target = target;
		_variable_name = variable_name;
		_priority = priority;
	}
	
	public RequestLineUrlFilter(
		byte[] target,
		byte[] cookie_name,
		int priority
		)
	{
		_target = target;
		_cookie_name = cookie_name;
		_priority = priority;
	}
	
	public RequestLineUrlFilter(
		String target,
		ParamID param_id,
		int priority
		)
	{
		_target = target.getBytes();
		_param_id = param_id;
		_priority = priority;
	}

	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		RequestLine request_line = ((HttpRequest)message).getRequestLine();
		// The search runs over the whole request line, from byte 0 up to its length.
		int target_index = ByteArrayUtils.findSubarray(
			request_line.peekBytes(),
			0,																	// request line start
			request_line.getLength(),						// request line end
			_target
			);
		// A negative index means the target bytes are absent, and then no target is mapped.
		if (target_index >= 0)
		{
			FilterTarget target = new FilterTarget();
			target._filter = this;
			// The offset is the match position within the request line, e.g. target "abc" in "GET
			// /x?id=abc HTTP/1.1" gives offset 10 and length 3.
			target._offset = target_index;
			target._length = _target.length;
			if (_debug_show_mapping)
			{
				// dump the mapping to the debug log
				Debug.log.out(
					"RequestLineUrlFilter.mapFilter() - resolved to replace '" + new String(request_line.peekBytes(),target._offset, target._length) + "'"
						+ " in '" + request_line.toString() + "'"
				);
			}
			return(target);
		}
		else
			return(null);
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
		byte[] value;
		URLEncoder encoding = getResultUrlEncoding();
		// The setters below clear only the variable or the parameter, so a cookie name given at
		// construction still wins over a parameter set later.
		if (_variable_name != null)
			value = encoding.toEncodedForm(
				user_state.getVariable(_variable_name)
				);
		else if (_cookie_name != null)
			try
			{
				value = encoding
					.toEncodedForm(
						user_state.getCookieJar().peekValue(_cookie_name)
						)
					;
			}
			catch (NullPointerException exception)
			{
				throw new MissingCookieError(new String(_cookie_name));
			}
		else
			value = encoding.toEncodedForm(
				user_state.getParameterProvider().getByteValue(_param_id)
				);
		if (_debug_show_filtration)
		{
			// dump the replacement value to the debug log
			Debug.log.out("RequestLineUrlFilter.resolveFilter() - replacing source with '" + new String(value) + "'");
		}
		return(value);
	}
	
	public URLEncoder getResultUrlEncoding(
		)
	{
		// With no encoder set through setUrlEncoder, the standard URL encoder is used, so
		// resolveFilter always has one.
		URLEncoder encoder = _encoder;
		if (encoder == null)
			encoder = URLEncoder.URL_ENCODER;
		return(encoder);
	}
	
	public CharSequence getDescription()
	{
		CharSequence description = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
		// When no description can be suggested from a variable or parameter, the cookie name is
		// used to describe the source.
		if (description == null)
			description = TextFactory.getText("Cookie_X_value", new String(_cookie_name));
		return(
			TextFactory.getText("RequestLineUrlFilter.description", new String(_target), description));
	}
	
	public String getVariableName()
		{ return(_variable_name); }
	public void setVariableName(String name)
	{
		// Choosing a variable clears the parameter so the two never both apply; a cookie name is
		// left as it is.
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
	
	public byte[] getCookieName()
		{ return(_cookie_name); }
	
	/**
	 * Only a parameter-backed filter can depend on a dataset; variable and cookie sources always
	 * answer false.
	 */
	public boolean isUsing(
		DataSet dataset
		)
			{ return(_param_id != null && _param_id.usesDataSet(dataset)); }
	
	public int getPriority()
		{ return(_priority); }
	
	public int getMessageSegment()
		{ return(0); }	// start line
	
	public byte[] getTarget()
		{ return(_target); }

	public void setUrlEncoder(
		URLEncoder encoder
		)
			{ _encoder = encoder; }

	public String toString()
		{ return("RequestLineUrlFilter" + getSuperString()); }
	
	public String getSuperString()
	{
		// The order here is variable, parameter, cookie, which differs from the order
		// resolveFilter uses.
		if (_variable_name != null)
			return(", replace '" + new String(_target) + "' with userstate variable " + _variable_name + super.toString());
		else if (_param_id != null)
			return(", replace '" + new String(_target) + "' with dataset parameter " + _param_id + super.toString());
		else if (_cookie_name != null)
			return(", replace '" + new String(_target) + "' with cookie " + new String(_cookie_name) + super.toString());
		else
			return(", unknown configuration" + super.toString());
	}
	
	private byte[] _target = null;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;
	/**
	 * Null means the standard URL encoder is used.
	 */
	private URLEncoder _encoder = null;
	private byte[] _cookie_name = null;
	
	// standard serial
	static final long serialVersionUID = 2095255057297876142L;
}
