package com.dalvinia.trainer.playback.fields;

/**
 * Field data made of a name and a value, such as a query parameter.
 */
public interface NameValueFieldData<F extends FieldData> extends ComponentFieldData<F>
{
    F getNameField();

    F getValueField();
}
