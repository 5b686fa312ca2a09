package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Base String value field implementation
 *
 */
public class BaseStringValueFieldData implements StringValueFieldData
{
    /**
     * Construct a field base instance with the specified string value.
     * 
     * @param value the value to use for this field
     * @throws NullPointerException if value is null
     */
    public BaseStringValueFieldData(String value)
    {
        if (value == null) {
            throw new NullPointerException("value");
        }
        _value = value;
    }
    
    public boolean isType(FieldType type)
    {
        // This is a linear search over the few types added.
        return _types.contains(type);
    }
    
    public void addType(FieldType type)
    {
        // Duplicates are ignored, and insertion order is kept.
        if (!_types.contains(type)) {
            _types.add(type);
        }
    }
    
    public Collection<FieldType> getTypes()
    {
        // Return an unmodifiable view so that callers cannot change the types
        return Collections.unmodifiableCollection(_types);
    }
    
    public String getValue()
    {
        return _value;
    }
    
    /**
     * This is exposed to reduce overhead in subclasses of this object.
     */
    protected final String _value;
    
    /** Types of the field in this base container. */
    private final Collection<FieldType> _types = new ArrayList<FieldType>();

}
