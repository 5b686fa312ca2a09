/*
 * Records that one field changed and whether the change was structural. Equality and hash code
 * depend only on the field, so a set holds at most one change per field whatever its structural
 * flag.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

public class FieldChange {

    private FieldFacade _field;
    public boolean _structural;

    /**
     * The structural flag keeps its default of false until set.
     */
    public FieldChange(FieldFacade field) {
        _field = field;
    }
    public FieldChange(FieldFacade field, boolean is_structural) {
        _field = field;
        _structural = is_structural;
    }
    public FieldFacade getField() {
        return _field;
    }
    public boolean isStructural() {
        return _structural;
    }
    public void setStructural(boolean is_structural) {
        _structural = is_structural;
    }

    /**
     * A null or non-FieldChange argument gives false; the stored field must not be null.
     */
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof FieldChange) {
            equal = _field.equals(((FieldChange)other).getField());
        }
        return equal;
    }

    public int hashCode() {
        return _field.hashCode();
    }
}
