/*
 * Holds a parsed string field made of a required name field and a required value field. Children,
 * components, content equality and text form are all built from exactly these two fields.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NameValueStringFieldData<F extends ParsedStringFieldData>
    extends BaseParsedStringFieldData 
    implements NameValueFieldData<F>, ComponentStringFieldData<F> {
    public NameValueStringFieldData(String value, int offset, F name_fld, F value_fld) {
        super(value, offset);
        // Both fields are checked for null eagerly, so a missing part fails at construction, with
        // the argument's role as the exception message.
        if (name_fld == null) {
            throw new NullPointerException("name");
        }
        _name = name_fld;

        if (value_fld == null) {
            throw new NullPointerException("value");
        }
        _value = value_fld;
    }
    
    public F getNameField() {
        return _name;
    }

    public F getValueField() {
        return _value;
    }

    public Collection<F> getChildren() {
        // Fixed-size list with the name always first and the value second.
        return Arrays.asList(_name, _value);
    }
  
    public Map<String, F> getComponents() {
        Map<String, F> components = new HashMap<>(3);
        components.put("Name", _name);
        components.put("Value", _value);
        
        return components;
    }
    
    @Override
	public boolean isContentEqual(FieldData field) {
        if (!super.isContentEqual(field)) {
            return false;
        }
        // Once the superclass check passes, both the name and the value must also be
        // content-equal.
        NameValueStringFieldData<?> that = (NameValueStringFieldData<?>) field;
        return _name.isContentEqual(that._name) &&
            _value.isContentEqual(that._value);
    }
    
    @Override
	public String toString() {
        // Uses each field's own toString on either side of "=".
        return _name + "=" + _value;
    }

    private final F _name;
    private final F _value;
}
