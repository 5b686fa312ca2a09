package com.dalvinia.trainer.playback.fields;

public class BaseParsedStringFieldData extends BaseStringValueFieldData implements ParsedStringFieldData
{

    /**
     * @param value the value of the field
     * @param offset the offset within an associated datasource that creates the field's value 
     */
    public BaseParsedStringFieldData(String value, int offset)
    {
        super(value);
        
        _offset = offset;
    }

    public int getSourceOffset()
    {
        return _offset;
    }
    
    public int getSourceLength()
    {
        // Length is counted in chars, not bytes.
        return _value.length();
    }
    
    public boolean isContentEqual(FieldData field)
    {
        if (field.getClass() != getClass()) {
            return false;
        }
        // The offset is ignored, so equal strings at different positions are content-equal.
        return _value.equals(((BaseParsedStringFieldData )field)._value);
    }
    
    private final int _offset;

}
