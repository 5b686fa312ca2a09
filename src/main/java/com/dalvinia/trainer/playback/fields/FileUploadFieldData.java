package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A name-value pair which contains a filename preceding the field value.</p>
 *
 * @param <F> the value type of the name, value and filename fields
 */
public class FileUploadFieldData <F extends ParsedBinaryFieldData>
		extends BaseNameValueFieldData<F>
{
	/**
	 * Constructs this root field with at least one sub-field.
	 * @param buffer - the full repository of binary content for this program's memory
	 * @param offset - the offset in buffer where this field's content begins
	 * @param name - the name tag, which must be constrained within the overall bounds of this field's content
	 * @param value - the value tag, which must be constrained within the overall bounds of this field's content
	 * @param filename - a file-name tag, which should be constrained within the overall bounds of this field's content
	 * @param whole_encoder - content and sub-fields are decoded by this encoding being applied and reversed by its inverse
	 */
	public FileUploadFieldData(ByteBuffer buffer, int offset, F name, F value, F filename, SanitizingTransform whole_encoder)
	{
		super(buffer, offset, name, value, whole_encoder);
		// Only the filename range is checked here. It must lie within 0 to buffer.remaining().
		Coordinates1D.validateRangeContainsRange(0, buffer.remaining(), filename.getSourceOffset(), filename.getSourceLength());
		_filename = filename;
	}

	@Override
	public Collection<F> getChildren()
	{
		// Fixed-size list, always in the order name, value, filename.
		return Arrays.asList(getNameField(), getValueField(), _filename);
	}

	@Override
	public Map<String, F> getComponents()
	{
		// A new map is built on every call, keyed "Name", "Value" and COMPONENT_FILENAME.
		Map<String, F> components = new HashMap<String, F>(3);
		components.put("Name", getNameField());
		components.put("Value", getValueField());
		components.put(COMPONENT_FILENAME, _filename);
		return components;
	}
	
	public F getFilenameField()
	{
		return _filename;
	}
	
	@Override
	public boolean isContentEqual(FieldData field)
	{
		if (!super.isContentEqual(field))
			return false;
		// This is reached only after the superclass comparison passes. The cast then lets the
		// filename be compared too.
		FileUploadFieldData<?> that = (FileUploadFieldData<?>) field;
		return _filename.isContentEqual(that._filename);
	}
	
	private final F _filename;
	
	public static final String COMPONENT_FILENAME = "Filename";
}
