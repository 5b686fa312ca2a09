package com.dalvinia.trainer.playback.fields;

/**
 * Field data parsed out of an enclosing value, at a known place in it.
 */
public interface ParsedFieldData extends FieldData
{
    /**
     * @return the offset of this field within the value it was parsed from.
     */
    int getSourceOffset();

    /**
     * @return the length of this field within the value it was parsed from.
     */
    int getSourceLength();

    /**
     * @return true if field holds the same content as this one.
     */
    boolean isContentEqual(FieldData field);
}
