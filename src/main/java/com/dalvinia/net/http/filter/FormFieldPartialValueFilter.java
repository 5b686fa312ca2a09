package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Filter which finds substrings of a field to replace with some string.<br>
 *
 */
public class FormFieldPartialValueFilter extends BaseFilter
	implements Serializable, FormFilter
{
	/**
	 * Constructor using a user state variable to source values from
	 *
	 * @param field_index the index of the form field to replace (NOT the offset of the field)
	 * @param user_state_name user state variable to get values from
	 * @param replace the field in the form will be searched for these bytes, which are replaced
	 * @param priority the priority of this filter
	 */
	public FormFieldPartialValueFilter(int field_index, String user_state_name, byte[] replace,
									   int priority)
	{
		_field = field_index;
		_variable_name = user_state_name;
		_replace_content = replace;
		_priority = priority;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#mapFilter(com.dalvinia.net.http.HttpMessage)
	 */
	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;
		BodyFieldMap fieldmap = BodyFieldMap.getMap(message);
		// A field index past the last field gives no target.
		if (_field >= fieldmap.getNumberFields())
			return null;
		// Only the field's value is searched, never the field name.
		target._offset = fieldmap.getFieldValueStart(_field);
		target._length = fieldmap.getFieldValueLength(_field);
		// Check to see if the field contains the content to replace
		int literal_start = ByteArrayUtils.findSubarray(message.getContent().peekByteArray(),
														target._offset, target._length, _replace_content);
		if (literal_start < 0)
			return null;
		// Keep the replaced range from overflowing past the end of the field
		target._length = Math.min(_replace_content.length, target._length + target._offset -
																			   literal_start);
		// The offset must change only after the length is computed, because that computation uses
		// the value's original offset.
		target._offset = literal_start;
		// As in FormFieldFilter, the encoding flag is stored on the filter and used by the next
		// resolveFilter call.
		_encoding_required = fieldmap.requiresUrlEncoding(_field);
		return target;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#resolveFilter(com.dalvinia.net.http.HttpMessage, com.dalvinia.net.http.UserState, com.dalvinia.net.http.NetworkContext, com.dalvinia.net.http.filter.FilterMap, com.dalvinia.net.http.filter.FilterDataBuffer, com.dalvinia.net.http.filter.FilterTarget)
	 */
	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext conn_state,
								FilterMap message_map, FilterDataBuffer filter_buffer,
								FilterTarget filter_target)
		throws OutOfDataError
	{
		byte[] result;
		// Values come only from the user variable named at construction.
		if (_encoding_required)
			result = user.getEncodedVariable(_variable_name);
		else
			result = user.getVariable(_variable_name);
		if (_debug_show_filtration)
			Debug.log.out("FormFieldFilter.resolveFilter(): form field #" + _field + " with " +
						  new String(result) + " from " + _variable_name + "\n  in: " +
						  message.getStartLine());
		return result;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getDescription()
	 */
	public CharSequence getDescription()
	{
		//Partially replace form field member_id,  zzzzz with recorded data from member_id
		return TextFactory.getText("FormFieldPartialValueFilter.description",
								   new Object[] { new String(_replace_content),
								   				  Integer.valueOf(_field),
								   				  BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required)});
	}


	/**
	 * @see com.dalvinia.net.http.filter.FormFilter#getFieldIndex()
	 */
	public int getFieldIndex()
	{
		return _field;
	}


	/**
	 * @see com.dalvinia.net.http.filter.FormFilter#setFieldIndex(int)
	 */
	public void setFieldIndex(int idx)
	{
		_field = idx;
	}


	/**
	 * @return the name of the user variable which supplies value
	 */
	public String getVariableName()
	{
		return _variable_name;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getPriority()
	 */
	public int getPriority()
	{
		return _priority;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getMessageSegment()
	 */
	public int getMessageSegment()
	{
		// Segment 2 is the request body.
		return 2;
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "FormFieldPartialValueFilter, " + getSuperString();
	}


	/**
	 * @see com.dalvinia.net.http.filter.BaseFilter#getSuperString()
	 */
	public String getSuperString()
	{
		StringBuilder result = new StringBuilder(80);
		result.append("replace form field #").append(_field);
		result.append(" dynamic segment= ").append(new String(_replace_content));
		result.append(" from user variable ").append(_variable_name);
		result.append(super.getSuperString());
		return result.toString();
	}


	/**
	 * @see com.dalvinia.net.http.filter.FormFilter#isResultUrlEncoded()
	 */
	public boolean isResultUrlEncoded()
	{
		return _encoding_required;
	}


	/**
	 * @see com.dalvinia.net.http.filter.BaseFilter#getResultUrlEncoding()
	 */
	@Override
	protected URLEncoder getResultUrlEncoding()
	{
		if (isResultUrlEncoded())
			return URLEncoder.FORM_URL_ENCODER;
		else
			return null;
	}


	/** Index of the form field to replace */
	private int _field;
	/** Name of HttpUserState variable to use */
	private final String _variable_name;
	/** The priority of this filter */
	private final int _priority;
	/** The bytes searched for in the field; the match is what gets replaced */
	private final byte[] _replace_content;
	/** Does this filter require URL Encoding? */
	private boolean _encoding_required;
	/** Serialization id */
	private static final long serialVersionUID = -7597382882416874751L;
};
