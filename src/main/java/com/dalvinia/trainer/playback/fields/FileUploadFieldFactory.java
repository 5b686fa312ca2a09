/*
 * Builds a file-upload field from one buffer range. Callers set the name, value and filename
 * ranges before the field is generated. If the filename is not set, the data constructor throws a
 * NullPointerException.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

/**
 * A factory for creating a FileUploadFieldData field with a filename tag.
 *
 */
public class FileUploadFieldFactory extends FieldFactory
{
	public FileUploadFieldFactory(ListFieldFactory parent, int offset, int length)
	{
		super(parent, offset, length);
	}

	public FileUploadFieldFactory(BinaryValueFieldData field, int offset, int length)
	{
		super(field, offset, length);
	}
	
	public FileUploadFieldFactory(ComponentFieldFactory parent, int offset, int length, String name)
	{
		super(parent, offset, length, name);
	}
	
	public void setName(int offset, int length)
	{
		// getValue hands back a duplicate, so the factory's own buffer keeps its position and
		// limit. The offset is relative to the factory's range: with the range starting at
		// position 100, setName(5,4) covers bytes 105 to 109 and records offset 5.
		_name = createLeaf(validateConstraints(getValue(), offset, length), offset);
	}
	
	public void setValue(int offset, int length)
	{
		_value = createLeaf(validateConstraints(getValue(), offset, length), offset);
		// The value leaf is tagged FileUpload as well as the whole field.
		_value.addType(FieldType.FileUpload);
	}
	public void setFilename(int offset, int length)
	{
		_filename = createLeaf(validateConstraints(getValue(), offset, length), offset);
	}
	
	@Override
	protected ParsedBinaryFieldData generateField()
	{
		// Node encoding is only logged. The field is always built with a null whole encoder.
		if (_node_encoding != null)
			Debug.log.out("FileUploadFieldFactory - creating field with both a file upload and parent encoding is not supported - encoding will be ignored");
		FileUploadFieldData<ParsedBinaryFieldData> field = new FileUploadFieldData<ParsedBinaryFieldData>(getValue(), _offset, _name, _value, _filename, null);
		field.addType(FieldType.FileUpload);
		return field;
	}

	private ParsedBinaryFieldData _name;
	private ParsedBinaryFieldData _value;
	private ParsedBinaryFieldData _filename;
}
