package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A name-value-attribute tuple.
 *
 */
public class NameValueAttributeFieldData<F extends ParsedBinaryFieldData>
	extends BaseParsedFieldData
	implements ParsedComponentFieldData<F>
{
	/**
	 * Constructor
	 * @param buffer
	 * @param offset
	 * @param names the possible name fields; the first is the preferred one
	 * @param value
	 * @param attribute
	 */
	protected NameValueAttributeFieldData(ByteBuffer buffer, int offset, Collection<F> names, F value, 
		F attribute)
	{
		super(buffer, offset);
		// names must not be empty, or iterator().next() throws NoSuchElementException. The first
		// element becomes the preferred name used in getChildren and equality.
		_name = names.iterator().next();
		// This copy keeps getNameFields unaffected by later changes to the caller's collection.
		_names = new ArrayList<F>(names);
		_value = value;
		_attribute = attribute;
	}
	
	/**
	 * Get the full list of potential children
	 * @return the list
	 */
	@Override
	public Collection<F> getChildren()
	{
		// The name is always first. The value and attribute follow only when present, so the
		// result holds one to three fields.
		Collection<F> children = new ArrayList<F>();
		children.add(getNameField());
		if (getValueField() != null)
		{
			children.add(getValueField());
		}
		if (getAttributeField() != null)
		{
			children.add(getAttributeField());
		}
		return children;
	}
	
	/**
	 * Retrieve all the named children.
	 * @return the list of child fields
	 */
	@Override
	public Map<String, F> getComponents()
	{
		// A HashMap has no fixed order, and the Value and Attributes entries may map to null.
		Map<String,F> out = new HashMap<String,F>(3);
		out.put("Name", getNameField());
		out.put("Value", getValueField());
		out.put("Attributes", _attribute);
		return out;
	}

	/**
	 * Return all possible name fields
	 * @return the full sequence of possible name fields, where the most
	 * preferred are earlier in the collection
	 */
	public Collection<F> getNameFields()
	{
		return Collections.unmodifiableCollection(_names);
	}
	
	/**
	 * Get the field attached to the name, or <tt>null</tt> if not present
	 * @return the field
	 */
	public F getNameField()
	{
		return _name;
	}
	
	/**
	 * Get the field attached to the value, or <tt>null</tt> if not present
	 * @return the field
	 */
	public F getValueField()
	{
		return _value;
	}
	
	/**
	 * Get the field attached to the attribute, or <tt>null</tt> if not present
	 * @return the field
	 */
	public F getAttributeField()
	{
		return _attribute;
	}
	
	@Override
	public boolean isContentEqual(FieldData other)
	{
		if (!super.isContentEqual(other))
		{
			return false;
		}
		NameValueAttributeFieldData otherm = (NameValueAttributeFieldData) other;
		// Only the preferred name is compared; the alternative names do not take part in equality.
		return
			_name.isContentEqual(otherm._name) &&
			isOptionalContentEqual(_value, otherm._value) &&
			isOptionalContentEqual(_attribute, otherm._attribute);
	}
	
	/**
	 * Compare two fields that may be absent
	 */
	private static boolean isOptionalContentEqual(ParsedBinaryFieldData mine, ParsedBinaryFieldData theirs)
	{
		// Two absent fields are equal, but an absent field never equals a present one.
		if (mine == null)
		{
			return theirs == null;
		}
		return theirs != null && mine.isContentEqual(theirs);
	}
	
	private final F _name;
	private final Collection<F> _names;
	private final F _value;
	private final F _attribute;
	
	/**
	 * Name of the Attributes component
	 */
	public static final String COMPONENT_ATTRIBUTES = "Attributes";
}
