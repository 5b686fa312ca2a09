package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;

/**
 * Base field implementation that supplies most of the methods needed in the ParsedFieldData facet.
 *
 */
public class BaseParsedFieldData extends BaseBinaryValueFieldData implements ParsedBinaryFieldData
{
    /**
     * Construct a instance of the object with the specified value and offset.
     * 
     * @param value_buffer the underlying buffer that this field resides within
     * @param offset the offset of the start of the field in the buffer
     * @throws IllegalArgumentException if offset is negative
     */
    public BaseParsedFieldData(ByteBuffer value_buffer, int offset)
    {
        super(value_buffer);

        // Zero is allowed. The check runs after super because the superclass constructor must come
        // first.
        if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
        }
        _offset = offset;
    }
    
    public int getSourceOffset()
    {
        return _offset;
    }
    
    public int getSourceLength()
    {
        return getValueLength();
    }
    
    public boolean isContentEqual(FieldData field)
    {
        if (field.getClass() != getClass()) {
            return false;
        }
        // Offsets are not compared, so equal bytes at different source positions are
        // content-equal.
        return _cached_value.equals( ((BaseParsedFieldData )field)._cached_value );
    }

    
    protected static void validateChildren(ParsedCompositeFieldData<? extends ParsedBinaryFieldData> parent)
    {
        ByteBuffer parentvalue = parent.getValue();
        for (ParsedBinaryFieldData child : parent.getChildren()) {
            // Each child's offset and length must lie within 0..remaining of the parent's value.
            Coordinates1D.validateRangeContainsRange(0, parentvalue.remaining(), child.getSourceOffset(), child.getSourceLength());
        }
    }
    

    private final int _offset;
}
