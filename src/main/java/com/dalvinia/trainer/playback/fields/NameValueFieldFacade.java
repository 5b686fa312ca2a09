package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

/**
 * A field facade made of a name and a value, such as a header or a query parameter.
 */
public interface NameValueFieldFacade extends ComponentFieldFacade
{
    /** Component key and relative identity of the name part. */
    String NAME_OF_NAME = "Name";
    /** Component key and relative identity of the value part. */
    String NAME_OF_VALUE = "Value";
    /** Component key and relative identity of the attributes part. */
    String NAME_OF_ATTRIBUTES = NameValueAttributeFieldData.COMPONENT_ATTRIBUTES;

    FieldFacade getName();

    FieldFacade getValue();

    /**
     * @return the part that holds the value as a user sees it.
     */
    FieldFacade getNaturalValue();

    /**
     * @return the children of the natural value.
     */
    Collection<? extends FieldFacade> getNaturalChildren();
}
