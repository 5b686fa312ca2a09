package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

/**
 * Field data made of child fields.
 */
public interface CompositeFieldData<F extends FieldData> extends FieldData
{
    Collection<F> getChildren();
}
