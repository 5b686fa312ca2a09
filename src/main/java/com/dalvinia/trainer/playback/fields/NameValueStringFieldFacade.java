/*
 * Exposes a NameValueStringFieldData as a facade whose name and value parts are wrapped as child
 * string facades. The value facade serves as the natural value and supplies the natural children.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

public class NameValueStringFieldFacade
    extends ComponentStringFieldFacade
    implements NameValueFieldFacade
{

    /** Creates a new instance of NameValueStringFieldFacade
     */
    public NameValueStringFieldFacade(BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid, final String name, final NameValueStringFieldData<?> field) {
        super(parent, relative_uid, name, field);
    }

    private NameValueStringFieldData<?> getNameValueField() {
        return (NameValueStringFieldData<?>)getField();
    }

    @Override
    public StringFieldFacade getName() {
        // Wraps the name part under the UID and display name NAME_OF_NAME.
        return wrapChild( new FieldFacadeRelativeUID( NAME_OF_NAME), NAME_OF_NAME, (StringValueFieldData)getNameValueField().getNameField());
    }

    @Override
    public StringFieldFacade getValue() {
        return wrapChild( new FieldFacadeRelativeUID( NAME_OF_VALUE), NAME_OF_VALUE, (StringValueFieldData)getNameValueField().getValueField());
    }

    @Override
    public FieldFacade getNaturalValue() {
        return getValue();
    }

    @Override
    public Collection<? extends FieldFacade> getNaturalChildren() {
        // Natural children come from the value facade only, so the name part is left out.
        return getValue().getChildren();
    }

    @Override
    public String toString() {
        // Built from the wrapped facades' string values, so name a and value b give "a=b".
        return getName().getStringValue() + "=" + getValue().getStringValue();
    }
}
