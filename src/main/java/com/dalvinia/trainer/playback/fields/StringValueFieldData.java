package com.dalvinia.trainer.playback.fields;

/**
 * Field data whose content is text.
 */
public interface StringValueFieldData extends FieldData
{
    String getValue();
}
