/*
 * Presents a binary name/value field through facades. Each call to getName or getValue wraps the
 * matching child field with wrapChild under the fixed relative UID and name NAME_OF_NAME or
 * NAME_OF_VALUE. The display name, natural value, natural children and text form are all derived
 * from those two wrapped children.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.Collection;

public class NameValueBinaryFieldFacade extends ComponentBinaryFieldFacade
    implements NameValueFieldFacade {
    public NameValueBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
    		BinaryNameValueFieldData<?> field)
    {
        super(parent, relative_uid, name, field);
    }
    
    @Override
	public String getDisplayName() {
        // The name child's display value becomes the facade's own display name.
        return getName().getDisplayValue();
    }

    @Override
	protected String translateComponentId(String key) {
        return TextFactory.getText(key);
    }
    
    private BinaryNameValueFieldData<?> getNameValueField() {
        return (BinaryNameValueFieldData<?>) getField();
    }
    
    @Override
	public BaseBinaryFieldFacade getName() {
        return wrapChild(new FieldFacadeRelativeUID(NAME_OF_NAME), NAME_OF_NAME, (ParsedBinaryFieldData) getNameValueField().getNameField());
    }

    @Override
	public BaseBinaryFieldFacade getValue() {
        return wrapChild(new FieldFacadeRelativeUID(NAME_OF_VALUE), NAME_OF_VALUE, (ParsedBinaryFieldData) getNameValueField().getValueField());
    }

    @Override
	public FieldFacade getNaturalValue() {
        return getValue();
    }
    
    @Override
	public Collection<? extends FieldFacade> getNaturalChildren() {
        // Natural children are the children of the value facade, not the name and value pair
        // themselves.
        return getValue().getChildren();
    }
    
    @Override
	public String toString() {
        // Renders as name=value from the string values of both children, for example "id=42".
        return getName().getStringValue() + "=" + getValue().getStringValue();
    }
}
