package com.dalvinia.trainer.playback.fields;

/**
 * Text field data parsed out of an enclosing text value.
 */
public interface ParsedStringFieldData extends StringValueFieldData, ParsedFieldData
{
}
