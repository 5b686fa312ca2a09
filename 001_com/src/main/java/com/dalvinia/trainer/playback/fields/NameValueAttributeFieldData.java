/*
 * Holds a parsed attribute-style field: one or more name fields, an optional value field, an
 * optional attribute field, and the encoding of the whole field. The first name is the primary
 * name that getChildren, getComponents and content comparison use; the other names are reachable
 * only through getNameFields.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NameValueAttributeFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData implements ParsedComponentFieldData<F> {
    protected NameValueAttributeFieldData(ByteBuffer value, int offset, Collection<F> name_flds, F value_fld, F attribute_fld, SanitizingTransform whole_encoder) {
        super(value, offset);
        // name_flds must not be empty: iterator().next() throws NoSuchElementException on an empty
        // collection. Its first element becomes the primary name.
        _name = name_flds.iterator().next();
		// The names are copied into a new list, so later changes to the caller's collection are
		// not seen here.
		_names = new ArrayList<>(name_flds);
        _value = value_fld;
        _attribute = attribute_fld;
        _whole_field_encoding = whole_encoder;
    }
    
    /**
     * Always contains the primary name first, followed by the value and attribute fields only when
     * they are present, so the result holds one to three entries.
     */
    public Collection<F> getChildren() {
        Collection<F> result = new ArrayList<>(3);
        result.add(getNameField());
        if (getValueField() != null) {
            result.add(getValueField());
        }
        if (getAttributeField() != null) {
            result.add(getAttributeField());
        }
        
        return result;
    }

    /**
     * All three keys are always present. Unlike getChildren, absent value or attribute fields are
     * stored as null values under their keys.
     */
    public Map<String, F> getComponents() {
        Map<String, F> components = new HashMap<>(3);
        components.put("Name", getNameField());
        components.put("Value", getValueField());
        components.put(COMPONENT_ATTRIBUTES, _attribute);
        
        return components;
    }
    
    /**
     * Read-only view over the internal copy made in the constructor.
     */
    public Collection<F> getNameFields() {
		return Collections.unmodifiableCollection(_names);
	}

	public F getNameField() {
        return _name;
    }
    
    public F getValueField() {
        return _value;
    }

	public F getAttributeField() {
        return _attribute;
    }
    
    @Override
	public boolean isContentEqual(FieldData field) {
        if (!super.isContentEqual(field)) {
            return false;
        }
        NameValueAttributeFieldData<?> that = (NameValueAttributeFieldData<?>) field;
        // Value and attribute fields are optional and may be null.
        return _name.isContentEqual(that._name) &&
            (_value == null ? that._value == null : _value.isContentEqual(that._value)) &&
            (_attribute == null ? that._attribute == null : _attribute.isContentEqual(that._attribute));
    }

    @Override
	public SanitizingTransform getWholeFieldEncoding() {
        return _whole_field_encoding;
    }
    
    private final F _name;
	private final Collection<F> _names;
    private final F _value;
    private final F _attribute;
    private final SanitizingTransform _whole_field_encoding;
	public static final String COMPONENT_ATTRIBUTES = "Attributes";
}
