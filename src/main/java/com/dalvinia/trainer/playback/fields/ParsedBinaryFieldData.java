package com.dalvinia.trainer.playback.fields;

/**
 * Binary field data parsed out of an enclosing binary value.
 */
public interface ParsedBinaryFieldData extends BinaryValueFieldData, ParsedFieldData
{
}
