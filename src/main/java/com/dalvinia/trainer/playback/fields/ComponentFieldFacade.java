package com.dalvinia.trainer.playback.fields;

import java.util.Map;

/**
 * A composite field facade whose children are named components.
 */
public interface ComponentFieldFacade extends CompositeFieldFacade
{
    /**
     * @return the child facades keyed by component name.
     */
    Map<String, ? extends FieldFacade> getComponents();
}
