/*
 * Models a parsed binary name-value pair, whose name and optional value are sub-fields inside the
 * enclosing buffer. The constructor checks that each sub-field's range fits the buffer's remaining
 * bytes and then tags the data as a name-value pair. Its children, its components and its content
 * equality all come from those two sub-fields.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BaseNameValueFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData implements ParsedComponentFieldData<F>, NameValueFieldData<F> {

    private final F _name, _value;

    protected BaseNameValueFieldData(final ByteBuffer whole_buffer, final int offset, final F name, final F value) {
        super(whole_buffer, offset);
        // The name is required, because a null name fails on this dereference; only the value may
        // be absent.
        Coordinates1D.validateRangeContainsRange(0, whole_buffer.remaining(), name.getSourceOffset(), name.getSourceLength());

        _name = name;
        if (value != null) {
            Coordinates1D.validateRangeContainsRange(0, whole_buffer.remaining(), value.getSourceOffset(), value.getSourceLength());
        }
        _value = value;
        addType(FieldType.NameValuePair);
    }

    @Override
    public F getNameField() {
        return _name;
    }

    @Override
    public F getValueField() {
        return _value;
    }

    @Override
    public Collection<F> getChildren() {
        // This always returns a two-element list, so callers can get a null child when the value
        // is absent.
        return Arrays.asList(_name, _value);
    }

    @Override
    public Map<String, F> getComponents() {
        Map<String, F> result = new HashMap<String, F>(3);
        result.put("Name", _name);
        result.put("Value", _value);
        return result;
    }

    @Override
    public boolean isContentEqual(final FieldData other) {
        if (!super.isContentEqual(other)) {
            return false;
        }

        // The superclass check has already required the same class, so this cast holds; two null
        // values count as equal.
        BaseNameValueFieldData that = (BaseNameValueFieldData)other;
        return _name.isContentEqual(that._name)
                && (_value == null ? that._value == null : _value.isContentEqual(that._value));
    }

    @Override
    public String toString() {
        return _name + "=" + _value;
    }
}
