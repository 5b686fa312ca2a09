/*
 * Holds a parsed string field split into a required name part and a required value part. Exposes
 * the two parts as children, as named components and as "name=value" text.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** String field data for names and values.
 */
public class NameValueStringFieldData<F extends ParsedStringFieldData> 
    extends BaseParsedStringFieldData
    implements NameValueFieldData<F>,
               ComponentStringFieldData<F>
{
    
    private final F _name;
    private final F _value;
    
    /**
     * Creates a new instance of NameValueStringFieldData
     */
    public NameValueStringFieldData( final String value, final int offset, final F name_fld, final F value_fld) {
        super( value, offset);
        // Both parts are checked before storing, and the exception message names whichever one is
        // missing.
        if ( name_fld == null) {
            throw new NullPointerException( "name");
        }
        _name = name_fld;
        if ( value_fld == null) {
            throw new NullPointerException( "value");
        }
        _value = value_fld;
    }

    /**
     * Returns the name component.
     */
    @Override
    public F getNameField() {
        return _name;
    }
    
    /**
     * Returns the value part of the name & value pair.
     */
    @Override
    public F getValueField() {
        return _value;
    }
    
    @Override
    public Collection<F> getChildren() {
        // A fixed-size list of name then value; adding or removing entries throws
        // UnsupportedOperationException.
        return Arrays.asList( _name, _value);
    }
    
    @Override
    public Map<String,F> getComponents() {
        // Holds exactly the keys "Name" and "Value", neither mapped to null.
        Map<String,F> components = new HashMap<String,F>(3);
        components.put( "Name", _name);
        components.put( "Value", _value);
        return components;
    }
    
    @Override
    public boolean isContentEqual( final FieldData field) {
        if ( !super.isContentEqual( field)) {
            return false;
        }
        NameValueStringFieldData<?> that = (NameValueStringFieldData<?>)field;
        // After the base comparison passes, both the name and the value must be content-equal.
        if ((!this._name.isContentEqual( that._name))
            || (!this._value.isContentEqual( that._value)))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Joins each part's own toString with '=' between them.
        return new StringBuilder()
            .append( this._name).append( '=')
            .append( this._value)
            .toString();
    }

}
