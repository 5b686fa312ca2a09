/*
 * Collects named child fields over a byte range and builds them into one parsed component field.
 * Callers add leaves by offset and length, add finished fields, or open nested list and component
 * factories. generateField then bundles the name map with the node encoding.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentFieldFactory extends FieldFactory
{
	/**
	 * Maps names to fields. Insertion order is kept only when the factory was made with ordered
	 * true, and adding a name twice keeps the later field.
	 */
	private final Map<String, ParsedBinaryFieldData> _components;

	public ComponentFieldFactory(byte[] content, int length, boolean ordered)
	{
		super(content, length);
		_components = createComponentMap(ordered);
	}
	public ComponentFieldFactory(byte[] content, int offset, int length, boolean ordered)
	{
		super(content, offset, length);
		_components = createComponentMap(ordered);
	}
	public ComponentFieldFactory(ListFieldFactory parent, int offset, int length, boolean ordered)
	{
		super(parent, offset, length);
		_components = createComponentMap(ordered);
	}
	public ComponentFieldFactory(ComponentFieldFactory parent, int offset, int length, String name, boolean ordered)
	{
		super(parent, offset, length, name);
		_components = createComponentMap(ordered);
	}
	public ComponentFieldFactory(BinaryValueFieldData field, int offset, int length, boolean ordered)
	{
		super(field, offset, length);
		_components = createComponentMap(ordered);
	}

	public void addField(String name, ParsedBinaryFieldData field)
	{
		_components.put(name, field);
	}

	public void addField(String name, int offset, int length)
	{
		// The range is checked against this factory's value before the leaf is created at that
		// offset.
		addField(name,
			createLeaf(validateConstraints(getValue(), offset, length), offset));
	}

	public ListFieldFactory startList(String name, int offset, int length)
	{
		return new ListFieldFactory(this, offset, length, name, null);
	}

	public ComponentFieldFactory startComponentField(String name, int offset, int length, boolean ordered)
	{
		return new ComponentFieldFactory(this, offset, length, name, ordered);
	}

	protected ParsedBinaryFieldData generateField()
	{
		// A local copy lets a failed adaptation fall back to no encoding without touching the
		// inherited field.
		SanitizingTransform node_encoding = _node_encoding;
		if (node_encoding instanceof AdaptableTransform)
		{
			// Adapt the node encoding for this raw data so that it can be used with the sanitized data
			//
			try
			{
				node_encoding =
					(SanitizingTransform)((AdaptableTransform)node_encoding).adaptToOutput(getValue());
			}
			catch (Exception ex)
			{
				// A failed adaptation does not stop the build; the component is created without an
				// encoding.
				Debug.log.out("ComponentFieldFactory.generateField - unable to adapt sanitizer, illegal field encoding? Field will be created without encoding.", ex);
				node_encoding = null;
			}
		}

		// The component field is built on the factory's buffer and offset, using the collected
		// name map.
		return new BaseParsedComponentFieldData<ParsedBinaryFieldData>(
			_buffer, _offset, _components, node_encoding
			);
	}

	public ParsedBinaryFieldData getField(String name)
	{
		// Returns null for a name that was never added.
		return _components.get(name);
	}

	private static Map<String,ParsedBinaryFieldData> createComponentMap(boolean ordered)
	{
		if (ordered)
		{
			return new LinkedHashMap<String,ParsedBinaryFieldData>();
		}
		else
		{
			return new HashMap<String,ParsedBinaryFieldData>();
		}
	}
}
