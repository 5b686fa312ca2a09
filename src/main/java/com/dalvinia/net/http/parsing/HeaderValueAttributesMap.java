package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a header value such as "text/html; charset=utf-8" into a base value and name=value
 * details, holding only offsets into the caller's array.
 */
public class HeaderValueAttributesMap {
	
	//	==============
	//	PUBLIC METHODS
	//	==============
	
	public HeaderValueAttributesMap(byte[] data, int start, int length) {
		// The array is kept by reference, so every offset below indexes into it, and later changes
		// to its bytes show up in the returned strings.
		_data  = data;
		_start = start;
		_length = length;
		
		// Parsing runs once, here; every getter reads the offsets it stores.
		mapDetails();
	}
	
	public HeaderValueAttributesMap(byte[] data) {
		this(data, 0, data.length);
	}
	
	public HeaderValueAttributesMap(String value) {
		// String.getBytes() uses the platform default charset, and the String results below decode
		// with it too.
		this(value.getBytes());
	}
	
	//	find all of the attributes
	private void mapDetails() {
		//	start by finding the top-level attribute value
		int separator = ByteArrayUtils.findChar( (byte) ';',
										      _data, _start, _length );
		
		//	see if there are no attributes
		if (separator == -1) {       
			// With no ';' the whole region is the base value and the detail list stays empty.
			_base_value_start  = _start;
			_base_value_length = _length;
			return;
		} 
		
		//	else, we found our base attribute
		_base_value_start  = _start;
		// The base value stops just before the first ';' and keeps any whitespace before it:
		// "text/html; charset=utf-8" gives "text/html", length 9.
		_base_value_length = (separator - _start);
		
		//	now tokenize the rest of the string
		int end = (_start + _length);

		// Each pass handles the text after one ';' and then moves to the next one; the loop ends
		// after the last detail.
		while (separator != -1) {
			//	jump after the current separator
			int value_index = (separator + 1);
			
			//	skip any whitespace 
			while (value_index < end && ByteUtils.isLinearWhitespace(_data[value_index]))
				value_index++;
			
			//	find the next separator
			separator = ByteArrayUtils.findChar( (byte) ';',
											  _data, value_index, (end - value_index) );
			
			//	find the equals sign (between the attribute name and value)
			int detail_end = (separator == -1) ? end : separator;
			int equals = ByteArrayUtils.findChar( (byte) '=',
											   _data, value_index, (detail_end - value_index) );
			
			//	skip this detail if it is not name=value formatted 
			if (equals == -1)  continue;
			
			//	assume that the attribute name starts at the beginning and
			//	runs to the equals sign
			int attr_name_index = value_index;
			// Only leading whitespace was skipped, so any whitespace before '=' stays part of the
			// name.
			int attr_name_len   = (equals - attr_name_index);
			
			//	don't determine the end of the value yet -- we don't know if it is
			//  quoted or not
			int attr_value_index = 0;
			int attr_value_len;
			
			// A '"' right after '=' marks a quoted value; the quotes themselves are left out of
			// the stored value.
			if (equals + 1 < end && _data[equals + 1] == '"') {
				//	find the opening quote mark
				int end_quote = ByteArrayUtils.findChar( (byte) '"',
						                              _data, attr_name_index,
						                              (end - attr_name_index) );
				// An unmatched quote stops all parsing; the details found so far are kept.
				if (end_quote == -1) return;
				
				//	assume that we don't need any quoted string escaping
				attr_value_index = (end_quote + 1);
				int value_end    = ByteArrayUtils.findChar( (byte) '"',
						                                 _data, attr_value_index,
						                                 (end - attr_value_index) );
				// No closing quote: this detail and any after it are dropped.
				if (value_end == -1) return;
				
				attr_value_len   = (value_end - attr_value_index);
				
				//	the next detail starts after the closing quote
				separator = ByteArrayUtils.findChar( (byte) ';',
												  _data, value_end + 1, (end - value_end - 1) );
				
			} else {
				//	not quoted and we have no embedded separators
				attr_value_index = (equals +1);
				int new_separator = ByteArrayUtils.findChar( (byte) ';',
														  _data, attr_value_index,
														  (end - attr_value_index) );
				if (new_separator == -1) {
					// The last unquoted value runs to the end of the region: in "a; x=1" it is
					// "1", length 1.
					attr_value_len = ((_start + _length) - attr_value_index);
				} else {
					attr_value_len = (new_separator - attr_value_index);
				}
			}  //	end if "not quoted" attribute value
			
			
			//	add this detail to our data
			AttributeMap new_detail = new AttributeMap(attr_name_index,
					                                   attr_name_len,
													   attr_value_index,
													   attr_value_len);
			
			// The flag is read once, when the class loads.
			if (_debug_progress) {
				Debug.log.out("HeaderValueAttributesMap.mapDetails() - found an attribute: " + new_detail.toString(_data));
			}
			
			_detail_maps.add(new_detail);
			
		}	//	end main outer while
	
	}	
	
	
	//	---------------------
	public String getBaseValue() {
		return new String( _data, _base_value_start, _base_value_length );
	}
	
	
	//	------------------------
	public String getDetailValue(String name) {
		for (AttributeMap map : _detail_maps) {
			// With duplicate names the first detail in header order is returned; the other lookups
			// by name follow the same rule.
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return new String( _data, map._value_start, map._value_length );
		}
		
		//	not found
		return null;
	}
	
	
	//	---------------------------------
	public int getDetailValueStart(String name) {
		for (AttributeMap map : _detail_maps) {
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return map._value_start;
		}
		
		//	not found
		return -1;
	}
	
	//	-----------------------------------
	public int getDetailValueLength(String name) {
		for (AttributeMap map : _detail_maps) {
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return map._value_length;
		}
		
		//	not found
		return -1;
	}

	//	---------------------------------
	public int getDetailNameStart(String name) {
		for (AttributeMap map : _detail_maps) {
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return map._name_start;
		}
		
		//	not found
		return -1;
	}
	
	
	//	-----------------------------------
	public int getDetailNameLength(String name) {
		for (AttributeMap map : _detail_maps) {
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return map._name_length;
		}
		
		//	not found
		return -1;
	}
	
	//	---------------------------------
	public int getNumberDetails() {
		return _detail_maps.size();
	}
	
	//	------------------------
	public String getDetailName(int offset) {
		// An offset outside 0 to getNumberDetails() - 1 makes List.get throw
		// IndexOutOfBoundsException.
		AttributeMap map = _detail_maps.get(offset);
		return new String( _data, map._name_start, map._name_length );
	}
	
	
	//	-------------------------
	public String getDetailValue(int offset) {
		AttributeMap map = _detail_maps.get(offset);
		return new String( _data, map._value_start, map._value_length );
	}
	
	//	------------------------------
	public int findDetail(String name) {
		// The returned index fits getDetailName(int) and getDetailValue(int); -1 means no match.
		int counter = 0;
		
		for (AttributeMap map : _detail_maps) {
			if ( ByteArrayUtils.equals(_data, map._name_start, map._name_length, name) )
				return counter;
			
			counter++;
		}
		
		//	not found
		return -1;		
	}
	
	public byte[] getDetailValueBytes(int offset) {
		AttributeMap map = _detail_maps.get(offset);
		return ByteArrayUtils.copy(_data, map._value_start, map._value_length);
	}
	
	
	//	===============
	//	PRIVATE FIELDS
	//	===============
	
	//	pointer to the value
	private byte[] _data;
	private int _start;
	private int _length;
	
	//	the base value
	private int _base_value_start;
	private int _base_value_length;
	
	//	list of all the attribute details
	private List<AttributeMap> _detail_maps = new ArrayList<AttributeMap>();
	
	//	==============
	//	DEBUG FIELDS
	//	==============
	public static boolean _debug_progress
	= DebugProperties.getDebugState("HeaderValueAttributesMap.progress");

}
