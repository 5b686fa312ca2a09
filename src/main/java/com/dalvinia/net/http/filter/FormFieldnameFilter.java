/*
 * Substitutes the name of one form field in a message body, or a fixed substring of that name,
 * with the value of a user variable or a dataset parameter. mapFilter locates the field by index,
 * or by name when the index is negative, and turns it into a FilterTarget giving the offset and
 * length to replace; resolveFilter then supplies the replacement bytes. mapFilter also records
 * whether the field needs URL encoding, and resolveFilter, getDescription and isResultUrlEncoded
 * read that flag, so mapFilter must run on a message before those give results that match it.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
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

public class FormFieldnameFilter
	extends BaseFilter
	implements FormFilter, Serializable
	{
	/**
		Constructor - configure for replacing the entire name of specified form field
	*/
	public FormFieldnameFilter(final int field_index,
	                           final String field_name,
	                           final ParamID param_id,
	                           final int priority)
		{
		_field_index = field_index;
		_field_name = field_name;
		_param_id = param_id;
		_priority = priority;
		}

	/**
		Constructor - configure for replacing the entire name of specified form field
	*/
	public FormFieldnameFilter(final int field_index,
	                           final String field_name,
	                           final String variable_name,
	                           final int priority)
		{
		_field_index = field_index;
		_field_name = field_name;
		_variable_name = variable_name;
		_priority = priority;
		}

	/**
		Constructor - configure for replacing part of specified form field name with variable content
	*/
	public FormFieldnameFilter(final int field_index,
	                           final String field_name,
	                           final String variable_name,
	                           final String dynamic_part,
	                           final int priority)
		{
		_field_index = field_index;
		_field_name = field_name;
		_variable_name = variable_name;
		_dynamic_part = dynamic_part;
		_priority = priority;
		}

	/**
		Constructor - configure for replacing part of specified form field name with dataset parameter content
	*/
	public FormFieldnameFilter(final int field_index,
	                           final String field_name,
	                           final ParamID param_id,
	                           final String dynamic_part,
	                           final int priority)
		{
		_field_index = field_index;
		_field_name = field_name;
		_param_id = param_id;
		_dynamic_part = dynamic_part;
		_priority = priority;
		}

	/**
		Map this filter to a specific location in the specified message.
	*/
	public FilterTarget mapFilter(final HttpMessage message)
		{
		final BodyFieldMap map = BodyFieldMap.getMap(message);
		// A negative index means the field is looked up by name: with index 3, field 3 is used
		// whatever its name, and with index -1, findField decides.
		final int field_num = _field_index >= 0 ? _field_index : map.findField(_field_name);
		// An out-of-range index, or a name that findField reports with a negative result, yields
		// null, so no target is mapped.
		if (field_num < map.getNumberFields()
		 && field_num >= 0)
			{
			final int name_start = map.getFieldNameStart(field_num);
			final int name_length = map.getFieldNameLength(field_num);
			final FilterTarget target = new FilterTarget();
			target._filter = this;
			if (_dynamic_part == null)
				{
				target._offset = name_start;
				target._length = name_length;
				}
			else // find dynamic part
				{
				// Searches only this field's name bytes for the first occurrence of the dynamic
				// part; for example, with dynamic part "123" in the name "item123qty", the target
				// covers just those three bytes and the rest of the name is left as is.
				final int dynamic_part_index = ByteArrayUtils.findSubarray(message.getBody().peekBytes(),
				                                                           name_start, name_length,
				                                                           _dynamic_part.getBytes());
				// If the dynamic part is absent from this message's field name, the filter does
				// not apply to the message.
				if (dynamic_part_index != -1)
					{
					target._offset = dynamic_part_index;
					target._length = _dynamic_part.length();
					}
				else
					return null;
				}
			
			// Kept on the filter rather than on the target, so the flag reflects the most recently
			// mapped message, and that is the value resolveFilter and getDescription use later.
			_encoding_required = map.requiresUrlEncoding(field_num);
			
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
		byte[] result;
		// A variable name takes precedence over a parameter ID when both are set; the encoded
		// getters are used when the mapped field needs URL encoding.
		if (_variable_name != null)
			{
			if (_encoding_required)
				result = user.getEncodedVariable(_variable_name);
			else
				result = user.getVariable(_variable_name);
			}
		else if (_encoding_required)
			result = user.getParameterProvider().getEncodedValue(_param_id);
		else
			result = user.getParameterProvider().getByteValue(_param_id);
		
		if (_debug_show_filtration)
			{
			String var_name = _variable_name;
			// The log label falls back to the parameter ID when the value came from the dataset.
			if (var_name == null)
				var_name = _param_id.toString();
			if (_field_index >= 0) // found by index
				{
				if (_dynamic_part == null)
					{
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field"
					          + " replacing field name #" + _field_index + "(" + _field_name + ")"
					          + " with " + new String(result) + " from " + var_name
					          + "\n  in: " + message.getStartLine());
					}
				else // replacing dynamic part
					{
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field"
					          + " replacing " + _dynamic_part + " in #" + _field_index + "(" + _field_name + ")"
					          + " with " + new String(result) + " from " + var_name
					          + "\n  in: " + message.getStartLine());
					}
				}
			else // found by name
				{
				if (_dynamic_part == null)
					{
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field"
					          + " replacing field name " + _field_name
					          + " with " + new String(result) + " from " + var_name
					          + "\n  in: " + message.getStartLine());
					}
				else // replacing dynamic part
					{
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field"
					          + " replacing " + _dynamic_part + " in " + _field_name
					          + " with " + new String(result) + " from " + var_name
					          + "\n  in: " + message.getStartLine());
					}
				}
			}
		
		return result;
		}

	public CharSequence getDescription()
		{
		// Chooses the full-name or the partial-name message text; the partial form also names the
		// dynamic part.
		if (_dynamic_part == null)
			return TextFactory.getText("FormFieldnameFilter.description.full",
			                           new Object[] {_field_name, 
			                           	BaseVUDataSource.suggestDataFieldDescriptionFor(this,_encoding_required)});
		else
			return TextFactory.getText("FormFieldnameFilter.description.partial",
			                           new Object[] {_field_name, _dynamic_part, 
			                           	BaseVUDataSource.suggestDataFieldDescriptionFor(this,_encoding_required)});
		}

	public String getFieldName()
		{
		return _field_name;
		}

	public int getFieldIndex()
		{
		return _field_index;
		}

	public void setFieldIndex(int idx)
		{
		_field_index = idx;
		}

	public String getVariableName()
		{
		return _variable_name;
		}

	public void setVariableName(String variable_name)
		{
		_variable_name = variable_name;
		// Switching to a variable drops the parameter ID; setParamID does not clear the variable
		// name, and resolveFilter checks the variable first.
		_param_id = null;
		}

	public ParamID getParamID()
		{
		return _param_id;
		}

	public void setParamID(ParamID param_id)
		{
		_param_id = param_id;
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
		// Segment 2 is the value findFiltersAffectingRange matches against; the offsets from
		// mapFilter index the body bytes.
		return 2;
		}

	public String toString()
		{
		return "FormFieldnameFilter" + getSuperString();
		}

	public String getSuperString()
		{
		String result;
		// Shows the index form whenever mapFilter would locate the field by index.
		if (_field_index >= 0) // found by index
			result = ", replace form field #" + _field_index + "(" + _field_name + ") from ";
		else // found by name
			result = ", replace form field " + _field_name + " from ";
		if (_variable_name != null)
			result += "user variable " + _variable_name;
		else
			result += "dataset parameter " + _param_id;
		result += super.getSuperString();
		return result;
		}

	public boolean isResultUrlEncoded()
		{
		return _encoding_required;
		}

	protected URLEncoder getResultUrlEncoding()
		{
		// Form encoding applies only when the last mapped field required it; otherwise the result
		// is null.
		if (isResultUrlEncoded())
			return URLEncoder.FORM_URL_ENCODER;
		else
			return null;
		}

	/**
	 * Negative means the field is looked up by _field_name.
	 */
	private int _field_index = -1;
	private String _field_name = null;
	private String _variable_name = null;
	private ParamID _param_id = null;
	/**
	 * Null means the whole field name is replaced; otherwise only this substring of it is.
	 */
	private String _dynamic_part = null;
	private int _priority = 0;
	/**
	 * Set only by mapFilter, and false until the first mapping.
	 */
	private boolean _encoding_required;

	static final long serialVersionUID = 8071414213374870561L;
	}
