/*
 * Composite field data whose children can also be looked up by name.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Map;

public interface ComponentFieldData<F extends FieldData> extends CompositeFieldData<F> {
    Map<String, F> getComponents();
}
