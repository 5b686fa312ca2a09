/*
 * Parsed field data records its position in the enclosing message as a non-negative offset, and
 * its length is the remaining bytes of the superclass's cached value. Content equality needs the
 * same class and equal buffer contents. validateChildren checks each child's range against the
 * parent's value.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;

public class BaseParsedFieldData extends BaseBinaryValueFieldData implements ParsedBinaryFieldData {
    private final int _offset;

    public BaseParsedFieldData(ByteBuffer whole_message, int offset) {
        super(whole_message);
        if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
        }
        _offset = offset;
    }

    @Override
    public int getSourceOffset() {
        return _offset;
    }

    @Override
    public int getSourceLength() {
        return _cached_value.remaining();
    }

    @Override
    public boolean isContentEqual(final FieldData other) {
        if (other.getClass() != getClass()) {
            return false;
        }
        final BaseParsedFieldData bpfd = (BaseParsedFieldData)other;
        // ByteBuffer equality compares only the remaining bytes, not positions or capacity.
        return _cached_value.equals(bpfd._cached_value);
    }

    protected static void validateChildren(final ParsedCompositeFieldData<? extends ParsedBinaryFieldData> parent) {
        final ByteBuffer data = parent.getValue();
        for (final ParsedBinaryFieldData child : parent.getChildren()) {
            Coordinates1D.validateRangeContainsRange(0, data.remaining(), child.getSourceOffset(), child.getSourceLength());
        }
    }
}
