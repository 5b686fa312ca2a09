package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

/**
 * The value of a field found in a message, tagged with the kinds of field it was recognised as.
 */
public interface FieldData
{
    boolean isType(FieldType type);

    void addType(FieldType type);

    Collection<FieldType> getTypes();
}
