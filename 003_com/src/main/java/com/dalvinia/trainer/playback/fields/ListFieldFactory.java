package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Field factory for a list or document, which is composed of arbitrary
 * other fields.
 * 
 */
public class ListFieldFactory 
	extends FieldFactory
{
	public ListFieldFactory(BinaryValueFieldData parent, int offset, int length)
	{
		super(parent, offset, length);
	}
	
	public ListFieldFactory(ListFieldFactory parent, int offset, int length)
	{
		super(parent, offset, length);
	}
	
	public ListFieldFactory(byte[] buffer, int offset)
	{
		super(buffer, offset);
	}
	
	public ListFieldFactory(BinaryValueFieldData parent)
	{
		super(parent);
	}
	
	public ListFieldFactory(ComponentFieldFactory parent, int offset, int length,
		String data)
	{
		super(parent, offset, length, data);
	}
	
	/**
	 * Add a new sub-field
	 * @param field
	 */
	public void addField(ParsedBinaryFieldData field)
	{
		// Types are copied onto the field when it is added, so types added later are not applied
		// to fields already in the list.
		for (FieldType type : _types)
		{
			field.addType(type);
		}
		_children.add(field);
	}
	
	public ByteBuffer getValue(int offset, int length)
	{
		// offset and length are checked against this factory's value by validateConstraints.
		return validateConstraints(getValue(), offset, length);
	}

	/**
	 * Add a new field with the given span
	 * @param offset
	 * @param length
	 */
	public void addField(int offset, int length)
	{
		addField(createLeaf(getValue(offset, length), offset));
	}

	/**
	 * Start a name/value pair
	 * @param offset
	 * @param length
	 */
	public NameValueFieldFactory startNameValuePair(int offset, int length)
	{
		return new NameValueFieldFactory(this, offset, length);
	}

	public FileUploadFieldFactory startFileUpload(int offset, int length)
	{
		return new FileUploadFieldFactory(this, offset, length);
	}
	
	@Override
	protected ParsedBinaryFieldData generateField()
	{
		// The child list is passed uncopied. The generated field wraps it only as an unmodifiable
		// view, so fields added afterwards also show up in it.
		return new ParsedListFieldData<ParsedBinaryFieldData>(_buffer, _offset, _children);
	}

	public void addType(FieldType type)
	{
		// These types go to sub-fields added after this call, not to the generated list field
		// itself.
		_types.add(type);
	}
	
	private final List<ParsedBinaryFieldData> _children = new ArrayList<ParsedBinaryFieldData>();
	private final List<FieldType> _types = new ArrayList<FieldType>();
}
