package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Goal: parse HTTP header values of the following form into base and name/value pairs:
 * 
 * base value; ...; name=value; ...; name="value"; ...
 * 
 */
public class HeaderValueAttributesMap 
{
	/** the data being mapped (complete message) */
	private byte[] _data = null;	
	private int _start = -1;
	private int _length = -1;
	
	/** the base value, if any */
	private int _base_value_start = -1;
	private int _base_value_length = -1;
	
	/** a list of mapped name/value pairs */
	private List<AttributeMap> _detail_maps = new ArrayList<AttributeMap>();

	/** turn on/off debugging for tracing */
	public static boolean _debug_progress = DebugProperties.getDebugState("HeaderValueAttributesMap.progress");
	
	/**
	 * Constructor.
	 */
	public HeaderValueAttributesMap(byte[] data, int start, int length)
	{
		_data = data;
		_start = start;
		_length = length;
		
		// parse base value and details
		mapDetails();
	}
	
	/**
	 * Constructor, maps entire byte array 
	 */
	public HeaderValueAttributesMap(byte[] data)
	{
		this(data, 0, data.length);
	}
	
	/**
	 * Constructor, for convenience takes a String. Creates a byte array internally.
	 */
	public HeaderValueAttributesMap(String value)
	{
		this(value.getBytes());
	}
	
	/**
	 * Parse the data into:
	 * 
	 * base_value [; attribute name=value]...
	 */
	private void mapDetails()
	{
		int i = ByteArrayUtils.findChar((byte) ';', _data, _start, _length);
		
		// is there no detail attribution?
		if (i == -1)
		{
			_base_value_start = _start;
			_base_value_length = _length;
			return;
		}
		
		// note the base value
		_base_value_start = _start;
		_base_value_length = i - _start;
		
		// continue with remaining details
		int end = _start + _length;
		while (i != -1)
		{
			// skip whitespace to front of name
			int nstart = i + 1;
			while (nstart < end && ByteUtils.isLinearWhitespace(_data[nstart]))
				nstart++;
			
			// look for next detail
			i = ByteArrayUtils.findChar((byte) ';', _data, nstart, end - nstart);
			
			// is there no value?
			int seg_end = (i == -1) ? end : i;
			int eq_index = ByteArrayUtils.findChar((byte) '=', _data, nstart, seg_end - nstart);
			if (eq_index == -1)
				continue;
			int nlen = eq_index - nstart;
			
			// parse the value, observing double-quotes, if needed
			int vstart, vlen;
			if (eq_index + 1 < end && _data[eq_index + 1] == '"')
			{
				// find first quote
				vstart = ByteArrayUtils.findChar((byte) '"', _data, nstart, end - nstart);
				if (vstart == -1)
					return;	// abort, malformed detail
				vstart++;
				
				// find last quote
				vlen = ByteArrayUtils.findChar((byte) '"', _data, vstart, end - vstart);
				if (vlen == -1)
					return;	// abort, malformed detail
				vlen -= vstart;
				
				// next detail starts after the closing quote
				int qend = vstart + vlen + 1;
				i = ByteArrayUtils.findChar((byte) ';', _data, qend, end - qend);
			}
			else
			{
				// un-quoted value - scan to next semi-colon or end (without trimming)
				vstart = eq_index + 1;
				int semi = ByteArrayUtils.findChar((byte) ';', _data, vstart, end - vstart);
				if (semi == -1)
					vlen = (_start + _length) - vstart;
				else
					vlen = semi - vstart;
			}
			
			// create name/value mapper
			AttributeMap map = new AttributeMap(nstart, nlen, vstart, vlen);
			if (_debug_progress)
				Debug.log.out("HeaderValueAttributesMap.mapDetails() - found an attribute: " + map.toString(_data));
			_detail_maps.add(map);
		}
	}
	
	/**
	 * Returns the base value.
	 */
	public String getBaseValue()
	{
		return new String(_data, _base_value_start, _base_value_length);
	}
	
	/**
	 * Returns the value for the given name, or null.
	 */
	public String getDetailValue(String name)
	{
		for (AttributeMap map : _detail_maps)
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return new String(_data, map._value_start, map._value_length);
		return null;
	}
	
	/**
	 * Returns the value start index for the given name, or -1.
	 */
	public int getDetailValueStart(String name)
	{
		for (AttributeMap map : _detail_maps)
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return map._value_start;
		return -1;
	}

	/**
	 * Returns the value length for the given name, or -1.
	 */
	public int getDetailValueLength(String name)
	{
		for (AttributeMap map : _detail_maps)
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return map._value_length;
		return -1;
	}
	
	/**
	 * Returns the name start index for the given name, or -1.
	 */
	public int getDetailNameStart(String name)
	{
		for (AttributeMap map : _detail_maps)
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return map._name_start;
		return -1;
	}

	/**
	 * Returns the name length for the given name, or -1.
	 */
	public int getDetailNameLength(String name)
	{
		for (AttributeMap map : _detail_maps)
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return map._name_length;
		return -1;
	}
	
	/**
	 * Returns the number of detail pairs parsed.
	 */
	public int getNumberDetails()
	{
		return _detail_maps.size();
	}
	
	/**
	 * Returns the detail name at the given index.
	 */
	public String getDetailName(int index)
	{
		AttributeMap map = _detail_maps.get(index);
		return new String(_data, map._name_start, map._name_length);
	}
	
	/**
	 * Returns the detail value at the given index.
	 */
	public String getDetailValue(int index)
	{
		AttributeMap map = _detail_maps.get(index);
		return new String(_data, map._value_start, map._value_length);
	}
	
	/**
	 * Returns the index of the given detail name, or -1 if not found.
	 */
	public int findDetail(String name)
	{
		int i = 0;
		for (AttributeMap map : _detail_maps)
		{
			if (ByteArrayUtils.equals(_data, map._name_start, map._name_length, name))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Returns a copy of the value bytes at the given index.
	 */
	public byte[] getDetailValueBytes(int index)
	{
		AttributeMap map = _detail_maps.get(index);
		return ByteArrayUtils.copy(_data, map._value_start, map._value_length);
	}
}
