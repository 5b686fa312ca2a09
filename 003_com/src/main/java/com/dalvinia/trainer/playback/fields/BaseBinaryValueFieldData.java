/*
 * Holds a byte value as a ByteBuffer, with an optional charset name and a duplicate-free list of
 * field types. getValue returns a read-only view and getSliceOfValue a slice, so callers get their
 * own position and limit and cannot move those of the stored buffer.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Unmodifiable byte field implementation which simply encapsulates a pre-existing
 * ByteBuffer.
 * 
 * @see BinaryValueFieldData
 * 
 */
public class BaseBinaryValueFieldData
implements BinaryValueFieldData
{
    public BaseBinaryValueFieldData(ByteBuffer value)
    {
        if (value == null)
        {
            throw new NullPointerException("value");
        }
        
        _cached_value = value;
    }

    /**
     * TODO: this should *maybe* be removed...
     */
    public BaseBinaryValueFieldData(byte[] field, int totalLength)
    {
        this(field, 0, totalLength);
    }
    
    public BaseBinaryValueFieldData(byte[] field, int valueOffset, int valueLength)
    {
        // ByteBuffer.wrap shares the array and sets position and limit; offset 4 with length 10
        // gives position 4, limit 14, remaining 10.
        this(ByteBuffer.wrap(field, valueOffset, valueLength));
    }
    
    @Override
    public ByteBuffer getValue()
    {
        return _cached_value.asReadOnlyBuffer();
    }
    
    @Override
    public ByteBuffer getSliceOfValue()
    {
        // Index 0 of the slice is the stored buffer's position, so offsets that callers set on the
        // slice count from the start of the value.
        return _cached_value.slice();
    }
    
    @Override
    public String getCharsetName()
    {
        return _charsetName;
    }

    public void setCharsetName(String charsetName)
    {
        _charsetName = charsetName;
    }
    
    @Override
    public boolean isType(FieldType type)
    {
        return _types.contains(type);
    }

    @Override
    public void addType(FieldType type)
    {
        // Adding a type that is already present changes nothing.
        if (! _types.contains(type))
        {
            _types.add(type);
        }
    }

    @Override
    public Collection<FieldType> getTypes()
    {
        return Collections.unmodifiableCollection(_types);
    }

    protected final ByteBuffer _cached_value;
    
    private String _charsetName;
    
    private final Collection<FieldType> _types = new ArrayList<FieldType>();
}
