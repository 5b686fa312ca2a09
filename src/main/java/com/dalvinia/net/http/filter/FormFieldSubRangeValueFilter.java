package com.dalvinia.net.http.filter;

import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.Coordinates1D;

/**
 * This extends the FormFieldFilter to only match a certain subregion of the input field.<br>
 *
 */
public class FormFieldSubRangeValueFilter extends FormFieldFilter
{
	/**
	 * Constructor using a user state variable to source values from
	 *
	 * @param off offset into the field value to start replacing at
	 * @param len number of bytes to replace
	 */
	public FormFieldSubRangeValueFilter(int field_index, String field_name, String user_state_name,
							   int the_priority, int off, int len)
	{
		super(field_index, field_name, user_state_name, the_priority);
		// OR-ing keeps the sign bit if either value is negative. For example, off=3 with len=-1
		// gives a negative result.
		if ((off | len) < 0)
			throw new IllegalArgumentException();
		_offset = off;
		_length = len;
	}


	public FormFieldSubRangeValueFilter(int field_index, String field_name, ParamID param_id,
							   			   int the_priority, int off, int len)
	{
		super(field_index, field_name, param_id, the_priority);
		if ((off | len) < 0)
			throw new IllegalArgumentException();
		_offset = off;
		_length = len;
	}


	public FormFieldSubRangeValueFilter(int field_index, String field_name, VUStateDataSource source,
							   			   int the_priority, int off, int len)
	{
		super(field_index, field_name, source, the_priority);
		if ((off | len) < 0)
			throw new IllegalArgumentException();
		_offset = off;
		_length = len;
	}


	/**
	 * @see com.dalvinia.net.http.filter.FormFieldFilter#mapFilter(com.dalvinia.net.http.HttpMessage)
	 */
	public FilterTarget mapFilter(HttpMessage message)
	{
		// The parent first finds the field's range, by index or name. The subrange is then taken
		// relative to it.
		FilterTarget target = super.mapFilter(message);
		if (target == null)
			return target;
		// adjust for offset requested in this subclass
		// Make sure this is still within bounds
		int destination_offset = target._offset + _offset;
		if (!Coordinates1D.canRangeContainRange(target._offset, target._length,
												destination_offset, _length))
		{
			// This is logged whether or not filtration debugging is on. Returning null leaves the
			// field unfiltered for this message.
			Debug.log.out("FormFieldSubRangeValueFilter - attempted to filter subrange off=" + _offset + ", len=" + _length +
						  " into field of dimensions off=" + target._offset + ", len=" +
						  target._length);
			return null;
		}
		// set the destination range we just determined
		target._offset = destination_offset;
		// The replaced length is always the fixed _length, whatever the field's length.
		target._length = _length;
		return target;
	}


	/**
	 * @return how many bytes from beginning of form field this filter starts
	 */
	public int getOffsetFromField()
	{
		return _offset;
	}


	/**
	 * @return how many bytes long is this filter
	 */
	public int getLengthOfFilter()
	{
		return _length;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getDescription()
	 */
	public CharSequence getDescription()
	{
		return TextFactory.getText("FormFieldSubRangeValueFilter.description",
							   	   new Object[] { getFieldName(),
							   	   		  		  BaseVUDataSource.suggestDataFieldDescriptionFor(this, isResultUrlEncoded()),
									  			  Integer.valueOf(_offset),
									  			  Integer.valueOf(_length)});
	}


	/** Offset into the field value that this filter starts replacing at */
	protected final int _offset;
	/** The number of bytes this filter replaces */
	protected final int _length;
	/** Serialization id */
	private static final long serialVersionUID = 325302101286976894L;
};
