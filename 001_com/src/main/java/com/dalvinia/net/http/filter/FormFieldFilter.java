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
 * Dynamic section resolver that looks for value of a variable or of a dataset
 * variable and sets it as newer value of a text element within element of a form.
 */
public class FormFieldFilter extends BaseFilter implements FormFilter, Serializable
	{
	/**
	 * Shared by the public constructors, each of which then sets exactly one value source.
	 */
	private FormFieldFilter(int field, String field_name, int priority)
		{
		super();
		_field = field;
		_field_name = field_name;
		_priority = priority;
		}



	public FormFieldFilter(int field, String field_name, String variable_name, int priority)
		{
		this( field, field_name, priority );
		_variable_name = variable_name;
		}



	public FormFieldFilter(int field, String field_name, ParamID param_id, int priority)
		{
		this( field, field_name, priority );
		_param_id = param_id;
		}



	public FormFieldFilter(int field, String field_name, VUStateDataSource source, int priority)
		{
		this( field, field_name, priority );
		_source = source;
		}



	/**
	 * Produce a relationship to a target ready for subsequent resolution.
	 */
	public FilterTarget mapFilter(HttpMessage message)
		{
		FilterTarget target = new FilterTarget();
		target._filter = this;

		BodyFieldMap map = BodyFieldMap.getMap( message );
		int field_num;

		// A fixed index is used as is; the name is looked up only when no index is set.
		if (_field >= 0)
			field_num = _field;
		else
			field_num = map.findField( _field_name );

		// make sure value is set within this form
		if (field_num >= map.getNumberFields()
			|| field_num < 0)
			return null;

		// For name=value fields only the value bytes are replaced; otherwise the whole field is
		// replaced.
		if (map.isFieldNameValuePair( field_num ))
			{ // set value for an existing field
			target._offset = map.getFieldValueStart( field_num );
			target._length = map.getFieldValueLength( field_num );
			}
		else
			{ // replace whole field
			target._offset = map.getFieldStart( field_num );
			target._length = map.getFieldLength( field_num );
			}

		// Stored on the filter, not the target, and read by resolveFilter, so mapFilter must run
		// for the same message before resolving.
		_encoding_required = map.requiresUrlEncoding( field_num );

		return target;
		}



	/**
	 * Retrieve a new value that must be replaced into a found target.
	 */
	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map,
			FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError
		{
		byte[] result;
			
		// The value source is checked in this order: variable name, dataset parameter, then
		// _source. The setters clear the other sources, so normally only one is set.
		if (_variable_name != null)
			{
			// The encoded form is used when the field is URL-encoded in the body, so the inserted
			// value matches its surroundings.
			if (_encoding_required)
				result = user.getEncodedVariable( _variable_name );
			else
				result = user.getVariable( _variable_name );
			}

		else if (_param_id != null)
			{
			if (_encoding_required)
				result = user.getParameterProvider().getEncodedValue( _param_id );
			else
				result = user.getParameterProvider().getByteValue( _param_id );
			}

		else
			{
			if (_encoding_required)
				result = _source.getUrlEncodedValue( new ContextualUserStateFacade( user ));
			else
				result = _source.getDecodedValue( new ContextualUserStateFacade( user ));
			}

		if (_debug_show_filtration)
			{
			String var_name = _variable_name;
			if (var_name == null)
				var_name = String.valueOf( _param_id != null ? _param_id : _source );

			if (_field >= 0)
				{
				Debug.log.out( "FormFieldFilter.resolveFilter(): form field #" + _field + "(" + _field_name + ") with "
						+ new String( result ) + " from " + var_name + "\n  in: " + message.getStartLine() );
				}
			else
				{
				Debug.log.out( "FormFieldFilter.resolveFilter(): form field " + _field_name + " with "
						+ new String( result ) + " from " + var_name + "\n  in: " + message.getStartLine() );
				}
			}

		return result;
		}



	public CharSequence getDescription()
		{
		return TextFactory.getText(
				"FormFieldFilter.description",
				new Object[] { _field_name, BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required) } );
		}



	public String getFieldName()
		{
		return _field_name;
		}



	public int getFieldIndex()
		{
		return _field;
		}



	/**
	 * Allow to readapt this filter from matching one field to matching another field.
	 */
	public void setFieldIndex(int idx)
		{
		_field = idx;
		}



	/**
	 * @return	name of the playback variable to pull modification value from.
	 * Returns <code>null</code> if no variable name is used for this filter. 
	 */
	public String getVariableName()
		{
		// Falls back to the data source's variable only when that source is a UserStateSource.
		String var = _variable_name;

		if (var == null && _source instanceof UserStateSource)
			var = ((UserStateSource) _source).getVariableName();

		return var;
		}



	/**
	 * Set variable from which new field value will be pulled.
	 * Once this is set, all related data (i.e. pointer to dataset params) are erased.
	 */
	public void setVariableName(String variable_name)
		{
		// A null argument clears only the variable name and leaves the other sources untouched.
		_variable_name = variable_name;

		if (variable_name != null)
			{
			_param_id = null;
			_source = null;
			}
		}



	/**
	 * @return	ID of the dataset parameter to pull modification value from.
	 * Returns <code>null</code> if no ID is reference, or it can't be resolved by current data source. 
	 */
	public ParamID getParamID()
		{
		ParamID param = _param_id;

		if (param == null && _source instanceof DatasetParameterSource)
			param = ((DatasetParameterSource) _source).getParamID();

		return param;
		}



	/**
	 * Set dataset from which new field value will be pulled.
	 * Once this is set, all related data (i.e. variable name) are erased. 
	 */
	public void setParamID(ParamID param_id)
		{
		// A null argument clears only the parameter ID and leaves the other sources untouched.
		_param_id = param_id;

		if (param_id != null)
			{
			_variable_name = null;
			_source = null;
			}
		}



	public VUStateDataSource getSource()
		{
		return _source;
		}



	public int getPriority()
		{
		return _priority;
		}



	public int getMessageSegment()
		{
		// Segment 2 is the message body.
		return 2;
		}



	public String toString()
		{
		return "FormFieldFilter" + getSuperString();
		}



	public boolean isResultUrlEncoded()
		{
		return _encoding_required;
		}



	/**
	 * null means the result is used raw, without form URL encoding.
	 */
	protected URLEncoder getResultUrlEncoding()
		{
		if (isResultUrlEncoded())
			return URLEncoder.FORM_URL_ENCODER;
		else
			return null;
		}



	public String getSuperString()
		{
		String result;

		if (_field >= 0)
			result = ", replace form field #" + _field + "(" + _field_name + ") from ";
		else
			result = ", replace form field " + _field_name + " from ";

		// A filter with neither a variable name nor a dataset parameter names its source.
		if (_variable_name != null)
			result += "user variable " + _variable_name;
		else if (_param_id != null)
			result += "dataset parameter " + _param_id;
		else
			result += "source " + _source;

		result += super.getSuperString();
		return result;
		}



	//
	// --------------------------------------------------------------
	//
	/** index of the field within a form to fill */
	private int _field = -1;

	/** name of the field within a form to fill (may be empty) */
	private String _field_name = null;

	/**
	 * Only one of _variable_name, _param_id and _source is meant to supply the value.
	 */
	private String _variable_name = null;

	private ParamID _param_id = null;

	private VUStateDataSource _source = null;

	private int _priority = 0;

	/**
	 * Set on each mapFilter call; false until a message has been mapped.
	 */
	private boolean _encoding_required;



	static final long serialVersionUID = 8071414213374870561L;
	}
