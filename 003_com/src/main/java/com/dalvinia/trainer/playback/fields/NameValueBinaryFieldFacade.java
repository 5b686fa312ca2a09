package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.Collection;

/**
 * Field facade for name-value-delimiter-attribute pairs.  These are
 * commonly found in headers, some body structures, and query representations.
 *
 */
public class NameValueBinaryFieldFacade
	extends ComponentBinaryFieldFacade
	implements NameValueFieldFacade
{
	/**
	 * Construct the facade based on a name/value field data.
	 * @param parent
	 * @param uid
	 * @param name the name to assign to the field
	 * @param field
	 */
	public NameValueBinaryFieldFacade(
		BaseFieldFacade parent,
		FieldFacadeRelativeUID uid,
		String name,
		BaseNameValueFieldData<?> field)
	{
		super(parent, uid, name, field);
	}
	
	@Override
	public String getDisplayName()
	{
		// The display name comes from the name child's display value, not from the name given to
		// the constructor.
		return getName().getDisplayValue();
	}
	
	/**
	 * Convert a component ID into a localized name
	 * @param id the component ID, used as the text key
	 * @return the localized name
	 */
	@Override
	protected String translateComponentId(String id)
	{
		// The component ID is used directly as the text key, so each ID needs a matching text
		// entry.
		return TextFactory.getText(id);
	}

	private BaseNameValueFieldData<?> getNameValueField()
	{
		return (BaseNameValueFieldData<?>) getField();
	}
	
	@Override
	public BaseBinaryFieldFacade getName()
	{
		// A new child facade is built on each call, and the name field must be a
		// ParsedBinaryFieldData for the cast to succeed.
		return wrapChild(
			new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_NAME),
			NameValueFieldFacade.NAME_OF_NAME,
			(ParsedBinaryFieldData) getNameValueField().getNameField());
	}

	@Override
	public BaseBinaryFieldFacade getValue()
	{
		return wrapChild(
			new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_VALUE),
			NameValueFieldFacade.NAME_OF_VALUE,
			(ParsedBinaryFieldData) getNameValueField().getValueField());
	}

	@Override
	public FieldFacade getNaturalValue()
	{
		return getValue();
	}

	@Override
	public Collection<? extends FieldFacade> getNaturalChildren()
	{
		// The natural children are those of the value child, so the name does not appear among
		// them.
		return getValue().getChildren();
	}
	
	@Override
	public String toString()
	{
		// The result has the form name=value. For example, name "a" and value "1" give "a=1".
		return getName().getStringValue() + "=" + getValue().getStringValue();
	}
}
