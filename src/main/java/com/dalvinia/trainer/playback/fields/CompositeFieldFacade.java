package com.dalvinia.trainer.playback.fields;

/**
 * A field facade whose field is made of child fields, each offered as a facade of its own.
 */
public interface CompositeFieldFacade extends FieldFacade
{
}
