/*
 * Replaces a fixed byte sequence in a request's request line with a value taken from a user
 * variable, a cookie in the user's cookie jar, or a dataset parameter. mapFilter finds the first
 * occurrence of the target bytes in the request line and records its offset and length.
 * resolveFilter then fetches the value and passes it through a URL encoder before it is inserted.
 * The encoder is the one given to setUrlEncoder, or the URI query parameter component encoder when
 * none was set.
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

public class RequestLineUrlFilter
	extends BaseFilter
	implements Serializable
	{
	/**
		Configure a filter to replace the indicated bytes with the contents of a named variable.
	*/
	public RequestLineUrlFilter(final byte[] bytes,
	                            final String variable_name,
	                            final int priority)
		{
		_target = bytes;
		_variable_name = variable_name;
		_priority = priority;
		}

	/**
		Configure a filter to replace the indicated bytes with the value of a named cookie.
	*/
	public RequestLineUrlFilter(final byte[] bytes,
	                            final byte[] cookie_name,
	                            final int priority)
		{
		_target = bytes;
		_cookie_name = cookie_name;
		_priority = priority;
		}

	/**
		Configure a filter to replace the indicated target text with the value of a dataset parameter.
	*/
	public RequestLineUrlFilter(final String target,
	                            final ParamID param_id,
	                            final int priority)
		{
		// The target text becomes bytes in the platform default charset, so matching in mapFilter
		// depends on that charset.
		_target = target.getBytes();
		_param_id = param_id;
		_priority = priority;
		}

	/**
		Map this filter to a specific location in the specified message.
	*/
	public FilterTarget mapFilter(final HttpMessage message)
		{
		// A message that is not an HttpRequest makes this cast throw ClassCastException.
		final RequestLine request_line = ((HttpRequest)message).getRequestLine();
		// Searches the whole request line from offset 0, line terminators included, and takes only
		// the first occurrence; for example, target "abc" in "GET /x?id=abc&q=abc" maps to the
		// first "abc".
		final int offset = ByteArrayUtils.findSubarray(request_line.peekBytes(),
                                                   0, request_line.getLengthWithLineTerminators(),
			                                             _target);
		// A negative result means the target is not in this request line, so the filter is not
		// mapped.
		if (offset >= 0)
			{
			final FilterTarget target = new FilterTarget();
			target._filter = this;
			target._offset = offset;
			target._length = _target.length;
			if (_debug_show_mapping)
				Debug.log.out("RequestLineUrlFilter.mapFilter()"
				          + " - resolved to replace '" 
				          + new String(request_line.peekBytes(),target._offset,target._length) + "'"
				          + " in '" + request_line.toString() + "'");
			return target;
			}
		else
			return null;
		}

	/**
		Resolve filter to actual bytes to be inserted into request at the matched target location.
	*/
	public byte[] resolveFilter(final HttpMessage message,
	                            final UserState user,
	                            final NetworkContext network,
	                            final FilterMap map,
	                            final FilterDataBuffer buffer,
	                            final FilterTarget target)
		throws OutOfDataError
		{
		// The same encoder is applied to every source, so variable, cookie and parameter values
		// are all encoded alike.
		final URLEncoder encoder = getResultUrlEncoding();
		byte[] result;
		// Sources are checked as variable, then cookie, then parameter; each constructor sets just
		// one of them.
		if (_variable_name != null) // get value from a variable
			result = encoder.toEncodedForm(user.getVariable(_variable_name));
		else if (_cookie_name != null) // value based on a cookie
			{
			// A NullPointerException raised while reading or encoding the cookie value is reported
			// as a MissingCookieError naming the cookie.
			try
				{ result = encoder.toEncodedForm(user.getCookieJar().peekValue(_cookie_name)); }
			catch (NullPointerException npe)
				{ throw new MissingCookieError(new String(_cookie_name)); }
			}
		else // get value from a parameter
			result = encoder.toEncodedForm(user.getParameterProvider().getByteValue(_param_id));

		if (_debug_show_filtration)
			Debug.log.out("RequestLineUrlFilter.resolveFilter()"
			          + " - replacing source with '" + new String(result) + "'");
		return result;
		}

	public CharSequence getDescription()
		{
		// Passes true for the encoded flag because resolveFilter always encodes its result.
		Object source = BaseVUDataSource.suggestDataFieldDescriptionFor(this, true);
		// A null suggestion is treated as the cookie case, and the cookie-value text becomes the
		// source shown.
		if(source == null)
			source = TextFactory.getText("Cookie_X_value", new Object[]{new String(_cookie_name)});
		return TextFactory.getText("RequestLineUrlFilter.description",
		                             new Object[] {new String(_target), source});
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
		// Switching to a parameter clears the variable name but not the cookie name, and
		// resolveFilter checks the cookie before the parameter.
		_variable_name = null;
		}

	public byte[] getCookieName()
		{
		return _cookie_name;
		}

	public boolean isUsing(final DataSet set)
		{
		// Only a parameter source can use a dataset; variable and cookie sources give false.
		if (_param_id != null)
			{
			if (_param_id.usesDataSet(set))
				return true;
			else
				return false;
			}
		else
			return false;
		}

	/**
		Returns the priority of this filter.
	*/
	public int getPriority()
		{
		return _priority;
		}

	public int getMessageSegment()
		{
		// Segment 0 is the value findFiltersAffectingRange matches against; the offsets from
		// mapFilter index the request line bytes.
		return 0;
		}

	public byte[] getTarget()
		{
		return _target;
		}

	public void setUrlEncoder(final URLEncoder encoder)
		{
		_encoder = encoder;
		}

	public String toString()
		{
		return "RequestLineUrlFilter" + getSuperString();
		}

	public String getSuperString()
		{
		if (_variable_name != null)
			return ", replace '" + new String(_target) + "' with userstate variable " + _variable_name + super.toString();
		else if (_param_id != null)
			return ", replace '" + new String(_target) + "' with dataset parameter " + _param_id + super.toString();
		else if (_cookie_name != null)
			return ", replace '" + new String(_target) + "' with cookie " + new String(_cookie_name) + super.toString();
		else
			return ", unknown configuration" + super.toString();
		}

	public URLEncoder getResultUrlEncoding()
		{
		// Null means setUrlEncoder was never given an encoder.
		URLEncoder enc = _encoder;
		if (enc == null)
			enc = URLEncoder.URI_QUERY_PARAMETER_COMPONENT;
		return enc;
		}

	private byte[] _target = null;
	private String _variable_name = null;
	private ParamID _param_id = null;
	private int _priority = 0;
	/**
	 * Optional encoder override, read through getResultUrlEncoding.
	 */
	private URLEncoder _encoder = null;
	private byte[] _cookie_name = null;

	static final long serialVersionUID = 2095255057297876142L;
	}
