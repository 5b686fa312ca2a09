package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A field that is composed of a name and value element
 *
 */
public class BaseNameValueFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData implements
        BinaryNameValueFieldData<F>
{

    /**
     * Create a new field instance representing a name-value composite field
     * 
     * @param value_buffer the full buffer the name and value reside in
     * @param whole_name_value_offset the offset of the whole name-value field
     * @param name_fld the name field
     * @param value_fld the value field, may be null
     * @param whole_encoder the encoding of the source
     */
    protected BaseNameValueFieldData(ByteBuffer value_buffer, int whole_name_value_offset, F name_fld, F value_fld, SanitizingTransform whole_encoder)
    {
        // Name and value ranges are validated against 0..value_buffer.remaining(), so their
        // offsets are relative to the buffer's position.
        super(value_buffer, whole_name_value_offset);
        
        // Verify we make sense (we can assume we are 1D)
        Coordinates1D.validateRangeContainsRange(0, value_buffer.remaining(), name_fld.getSourceOffset(), name_fld.getSourceLength());
        _name = name_fld;
        // The value may be null and is only range-checked when present.
        if (value_fld != null) {
            Coordinates1D.validateRangeContainsRange(0, value_buffer.remaining(), value_fld.getSourceOffset(), value_fld.getSourceLength());
        }
        _value = value_fld;
        
        addType(FieldType.NameValuePair);
        _whole_field_encoding = whole_encoder;
    }


    public F getNameField()
    {
        return _name;
    }

    public F getValueField()
    {
        return _value;
    }

    /**
     * Return a list of the name and value fields
     */
    public Collection<F> getChildren()
    {
        // This fixed-size list may hold a null value element.
        return Arrays.asList(_name, _value);
    }
    
    /**
     * Return the name and value fields keyed by "Name" and "Value".
     */
    public Map<String,F> getComponents()
    {
        // "Value" is always present as a key, mapped to null when there is no value.
        HashMap<String,F> components = new HashMap<String,F>(3);
        components.put("Name", _name);
        components.put("Value", _value);
        return components;
    }
    
    public boolean isContentEqual(FieldData field)
    {
        if (!super.isContentEqual(field)) {
            return false;
        }
        BaseNameValueFieldData<?> that = (BaseNameValueFieldData<?> )field;

        // The superclass has already matched the exact class, so the cast holds. A null value
        // equals only a null value.
        return _name.isContentEqual(that._name)
                && (_value == null ? that._value == null : that._value != null && _value.isContentEqual(that._value));
    }
    
    public SanitizingTransform getWholeFieldEncoding()
    {
        return _whole_field_encoding;
    }
    
    public String toString()
    {
        // A missing value renders as "name=null".
        return _name + "=" + _value;
    }
    

    private final F _name;
    private final F _value;
    private final SanitizingTransform _whole_field_encoding;
}
