package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

import java.io.Serializable;

/**
 * Filter for form field values in the request body.<br>
 *
 * The field number is zero based.
 *
 * You can target form values by where it occurs (i.e. form field number) or you can target by form field name.
 *
 * Dataset parameters are name values pairs, but form field values may have no name.
 *
 * To handle form field filtration generically this filter supports the following features:
 * <li>builds on top of VUStateDataSource for source values</li>
 * <li>filters by either form field number, or by name</li>
 */
public class FormFieldFilter extends BaseFilter
	implements FormFilter, Serializable
{
	/**
	 * Private Constructor
	 *
	 * @param field the index of the form field to replace
	 * @param field_name name of field to filter
	 * @param priority the priority of this filter
	 */
	private FormFieldFilter(int field, String field_name, int priority)
	{
		super();
		_field = field;
		_field_name = field_name;
		_priority = priority;
	}


	/**
	 * Constructor using a user state variable to source values from
	 *
	 * @param field_index the index of the form field to replace (NOT the offset of the field)
	 * @param field_name form field name to find by - used only if index is negative
	 * @param user_state_name user state variable to get values from
	 * @param priority the priority of this filter
	 */
	public FormFieldFilter(int field_index, String field_name, String user_state_name, int priority)
	{
		// Each public constructor sets exactly one value source and leaves the other two null.
		// resolveFilter checks them in the order variable name, parameter id, source object.
		this(field_index, field_name, priority);
		_variable_name = user_state_name;
	}


	/**
	 * Constructor using a dataset parameter name to source values from
	 *
	 * @param field_index the index of the form field to replace (NOT the offset of the field)
	 * @param field_name form field name to find by - used only if index is negative
	 * @param param_id dataset parameter name to get values from
	 * @param priority the priority of this filter
	 */
	public FormFieldFilter(int field_index, String field_name, ParamID param_id, int priority)
	{
		this(field_index, field_name, priority);
		_param_id = param_id;
	}


	/**
	 * Constructor using a source object to source values from
	 *
	 * @param field_index the index of the form field to replace (NOT the offset of the field)
	 * @param field_name form field name to find by - used only if index is negative
	 * @param source source object to get values from
	 * @param priority the priority of this filter
	 */
	public FormFieldFilter(int field_index, String field_name, VUStateDataSource source, int priority)
	{
		this(field_index, field_name, priority);
		_source = source;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#mapFilter(com.dalvinia.net.http.HttpMessage)
	 */
	public FilterTarget mapFilter(HttpMessage message)
	{
		FilterTarget target = new FilterTarget();
		target._filter = this;

		BodyFieldMap map = BodyFieldMap.getMap(message);
		// A negative index means look the field up by name. Any result outside 0 to
		// getNumberFields()-1 counts as not found.
		int field = _field >= 0 ? _field : map.findField(_field_name);
		if (field < map.getNumberFields() && (field >= 0))
		{
			// For a name=value field only the value is replaced, so "a=1" keeps "a=". A field with
			// no name is replaced whole.
			if (map.isFieldNameValuePair(field))
			{
				target._offset = map.getFieldValueStart(field);
				target._length = map.getFieldValueLength(field);
			}
			else
			{
				target._offset = map.getFieldStart(field);
				target._length = map.getFieldLength(field);
			}
			// The encoding requirement is stored on the filter itself. resolveFilter and
			// getDescription therefore use whatever the most recently mapped message set.
			_encoding_required = map.requiresUrlEncoding(field);
		}
		else // not found
			target = null;
		return target;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#resolveFilter(com.dalvinia.net.http.HttpMessage, com.dalvinia.net.http.UserState, com.dalvinia.net.http.NetworkContext, com.dalvinia.net.http.filter.FilterMap, com.dalvinia.net.http.filter.FilterDataBuffer, com.dalvinia.net.http.filter.FilterTarget)
	 */
	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext conn_state,
								FilterMap message_map, FilterDataBuffer result_buffer, FilterTarget filter_target)
		throws OutOfDataError
	{
		byte[] result;
		// A user variable takes precedence over a dataset parameter, and both take precedence over
		// the source object.
		if (_variable_name != null)
		{
			if (_encoding_required)
				result = user.getEncodedVariable(_variable_name);
			else
				result = user.getVariable(_variable_name);
		}
		else if (_param_id != null)
		{
			if (_encoding_required)
				result = user.getParameterProvider().getEncodedValue(_param_id);
			else
				result = user.getParameterProvider().getByteValue(_param_id);
		}
		else  // use the source object
		{
			// Each call wraps the user in a new ContextualUserStateFacade before reading from the
			// source.
			if (_encoding_required)
				result = _source.getUrlEncodedValue(new ContextualUserStateFacade(user));
			else
				result = _source.getDecodedValue(new ContextualUserStateFacade(user));
		}
		if (_debug_show_filtration)
		{
			String filter_variable = _variable_name;
			if (filter_variable == null)
				filter_variable = String.valueOf(_param_id != null ? _param_id : _source);
			if (_field >= 0)
				Debug.log.out("FormFieldFilter.resolveFilter(): form field #" + _field + "(" + _field_name +
							  ") with " + new String(result) + " from " + filter_variable + "\n  in: " +
							  message.getStartLine());
			else
				Debug.log.out("FormFieldFilter.resolveFilter(): form field " + _field_name +
							  " with " + new String(result) + " from " + filter_variable + "\n  in: " +
							  message.getStartLine());
		}
		return result;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getDescription()
	 */
	public CharSequence getDescription()
	{
		//Replace form field member_id with recorded data
		return TextFactory.getText("FormFieldFilter.description",
								   new Object[] { _field_name,
								   				  BaseVUDataSource.suggestDataFieldDescriptionFor(this,
								   						  					_encoding_required)});
	}


	/**
	 * @return the name of the form field this filter will replace /or null if not using form field name as key
	 */
	public String getFieldName()
	{
		return _field_name;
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
	 * @return the name of the user variable which supplies value (directly or through a user state source object),
	 *         or null if there is none
	 */
	public String getVariableName()
	{
		// The source object is used only when no variable name is set and the source reads from
		// user state.
		String result = _variable_name;
		if (result == null && _source instanceof UserStateSource)
			result = ((UserStateSource) _source).getVariableName();
		return result;
	}


	/**
	 * Set the name of the user variable which supplies value, and set source object to null
	 *
	 * @param name user variable name providing value
	 */
	public void setVariableName(String name)
	{
		// Setting null clears only the variable name; the parameter id and source are kept.
		_variable_name = name;
		// null out the dataset and other source object - if setting user variable name
		if (name != null)
		{
			_param_id = null;
			_source = null;
		}
	}


	/**
	 * Return the Param ID which supplies value (directly or through a dataset parameter source object)
	 *
	 * @return id for a parameter, or null if there is none
	 */
	public ParamID getParamID()
	{
		// The source object is used only when no parameter id is set and the source reads a
		// dataset parameter.
		ParamID result = _param_id;
		if (result == null && _source instanceof DatasetParameterSource)
			result = ((DatasetParameterSource) _source).getParamID();
		return result;
	}


	/**
	 * Set the dataset parameter which supplies value, and set user variable and source object to null
	 *
	 * @param id param id providing value
	 */
	public void setParamID(ParamID id)
	{
		// Setting null clears only the parameter id; the variable name and source are kept.
		_param_id = id;
		// null out the user variable and other source object - if setting dataset parameter
		if (id != null)
		{
			_variable_name = null;
			_source = null;
		}
	}


	/**
	 * @return the source object for value, which can be null
	 */
	public VUStateDataSource getSource() { return _source; }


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
		return "FormFieldFilter" + getSuperString();
	}


	/**
	 * @see com.dalvinia.net.http.filter.FormFilter#isResultUrlEncoded()
	 */
	public boolean isResultUrlEncoded()
	{
		return _encoding_required;
	}


	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.filter.BaseFilter#getResultUrlEncoding()
	 */
	@Override
	protected URLEncoder getResultUrlEncoding()
	{
		// The form encoder is returned only when the mapped field needed URL encoding; otherwise
		// null.
		if (isResultUrlEncoded())
			return URLEncoder.FORM_URL_ENCODER;
		else
			return null;
	}


	/**
	 * @return subclass portion of string
	 */
	public String getSuperString()
	{
		String form_field_name;
		if (_field >= 0)
			form_field_name = ", replace form field #" + _field + '(' + _field_name + ") from ";
		else
			form_field_name = ", replace form field " + _field_name + " from ";
		if (_variable_name != null)
			form_field_name += "user variable " + _variable_name;
		else if (_param_id != null)
			form_field_name += "dataset parameter " + _param_id;
		else
			form_field_name += "source " + _source;
		// Now add in info on the base class
		form_field_name += super.getSuperString();
		return form_field_name;
	}


	/** Index of the form field to replace - negative if finding by name */
	private int _field = -1;
	/** Name of field to find value for */
	private String _field_name = null;
	/** Name of HttpUserState variable to use - null if using a data set parameter */
	private String _variable_name = null;
	/** Data Source parameter to use - null if using user state variable or a source object */
	private ParamID _param_id = null;
	/** Data source object to use - if data source object is used; null if using a data set parameter */
	private VUStateDataSource _source = null;
	/** The priority of this filter */
	private int _priority = 0;
	/** Does this filter require a URL Encoding before being used? */
	private boolean _encoding_required;
	/** Serialization ID */
	static final long serialVersionUID = 8071414213374870561L;
};
