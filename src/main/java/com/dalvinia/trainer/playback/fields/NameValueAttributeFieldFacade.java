/*
 * Presents a name/value/attribute field through facades. The name is always wrapped, while the
 * value and attribute parts are wrapped only when present and are otherwise returned as null. The
 * natural value and natural children are built from whichever of those optional parts exist, with
 * the value taking precedence.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;

public class NameValueAttributeFieldFacade extends ComponentBinaryFieldFacade
    implements NameValueFieldFacade {
    public NameValueAttributeFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, NameValueAttributeFieldData<?> field) {
        super(parent, relative_uid, name, field);
    }
    
    public BaseBinaryFieldFacade getName() {
        return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_NAME), NameValueFieldFacade.NAME_OF_NAME,
            (ParsedBinaryFieldData) getNameValueAttributeField().getNameField());
    }

    /**
     * @see com.dalvinia.trainer.playback.fields.NameValueFieldFacade#getValue()
     */
    public BaseBinaryFieldFacade getValue() {
        // A missing value field yields null instead of a wrapped facade, so callers must check for
        // null.
        if (getNameValueAttributeField().getValueField() == null) {
            return null;
        }
        return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_VALUE), NameValueFieldFacade.NAME_OF_VALUE,
            (ParsedBinaryFieldData) getNameValueAttributeField().getValueField());
    }

    public BaseBinaryFieldFacade getAttributes() {
        // A missing attribute field yields null as well.
        if (getNameValueAttributeField().getAttributeField() == null) {
            return null;
        }
        return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_ATTRIBUTES), NameValueFieldFacade.NAME_OF_ATTRIBUTES,
            (ParsedBinaryFieldData) getNameValueAttributeField().getAttributeField());
    }

    private NameValueAttributeFieldData<?> getNameValueAttributeField() {
        return (NameValueAttributeFieldData<?>) getField();
    }

    /**
     * Falls back in order: the value facade, then the attributes facade, then this facade itself
     * when neither part exists. The result is therefore never null.
     */
    @Override
	public BaseBinaryFieldFacade getNaturalValue() {
        if (getValue() != null) {
            return getValue();
        }
        if (getAttributes() != null) {
            return getAttributes();
        }
        return this;
    }

    @Override
	public Collection<? extends FieldFacade> getNaturalChildren() {
        // Gathers the value's children first, then the attributes' children; the result is empty
        // when both parts are absent.
        ArrayList<FieldFacade> result = new ArrayList<>();
        if (getValue() != null) {
            result.addAll(getValue().getChildren());
        }
        if (getAttributes() != null) {
            result.addAll(getAttributes().getChildren());
        }
        return result;
    }
    
    @Override
	protected String translateComponentId(String key) {
        return TextFactory.getText(key);
    }
}
