package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a parsed name/value pair
 *
 */
public class NameValueFieldFactory
	extends FieldFactory
{
	/**
	 * Field factory for a name/value pair
	 * @param parent the list this is within
	 * @param offset the offset within the parent data where the pair starts
	 * @param length the length of the field
	 */
	public NameValueFieldFactory(ListFieldFactory parent,
		int offset,
		int length)
	{
		super(parent, offset, length);
	}
	
	/**
	 * Field factory for a name/value pair
	 * @param parent the data this nests within
	 * @param offset the offset within the parent data where the pair starts
	 * @param length the length of the field
	 */
	public NameValueFieldFactory(BinaryValueFieldData parent,
		int offset,
		int length)
	{
		super(parent, offset, length);
	}
	
	/**
	 * Field factory for a name/value pair
	 * @param parent
	 * @param offset
	 * @param length
	 * @param data
	 */
	public NameValueFieldFactory(ComponentFieldFactory parent, int offset, int length,
		String data)
	{
		super(parent, offset, length, data);
	}
	
	public void setName(int offset, int length)
	{
		// The span is checked against this factory's value, and the leaf is tagged Name. Calling
		// this again replaces the earlier name.
		_name = createLeaf(validateConstraints(getValue(), offset, length), offset);
		_name.addType(FieldType.Name);
	}
	
	public void setValue(int offset, int length)
	{
		// This follows the same rule as setName, and the leaf is tagged Value.
		_value = createLeaf(validateConstraints(getValue(), offset, length), offset);
		_value.addType(FieldType.Value);
	}
	
	@Override
	protected ParsedBinaryFieldData generateField()
	{
		// A name or value never set is passed as null. The collected types go on the pair only,
		// not on its name or value leaves.
		BaseNameValueFieldData<ParsedBinaryFieldData> nvp = new BaseNameValueFieldData<ParsedBinaryFieldData>(getValue(), _offset, _name, _value);
		for (FieldType type : _types)
		{
			nvp.addType(type);
		}
		return nvp;
	}

	/**
	 * Add a type to apply to the generated field
	 * @param type
	 */
	public void addType(FieldType type)
	{
		// Types are applied only in generateField, so calling this before or after setName and
		// setValue gives the same result.
		_types.add(type);
	}
	
	private ParsedBinaryFieldData _name;
	private ParsedBinaryFieldData _value;
	private final List<FieldType> _types = new ArrayList<FieldType>();
}
