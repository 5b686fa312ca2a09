package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Uniquely identifies a field relative to its parents.
 * This should *NOT* include any index or offset information,
 * as the identity between generations of the field should match.
 * Indexes and offsets should be computed on demand.
 * This class should be immutable.
 */
public final class FieldFacadeRelativeUID {
    /**
     * The string form is the identity, so two UIDs are equal exactly when their values match.
     */
    public FieldFacadeRelativeUID (String value) {
        this._value = value;
    }
    /**
     * Stored as decimal text, so new FieldFacadeRelativeUID(5) equals new
     * FieldFacadeRelativeUID("5").
     */
    public FieldFacadeRelativeUID (int value) {
        this._value = Integer.toString(value);
    }
    /** Constructs a UID from a map of properties.  Note that it is only valid
        if the properties are not further changed, and even then, it is a best
        guess of the identity.  This is mostly suitable for wrapping UIDs from
        the input system when doing synthetic entries */
    public FieldFacadeRelativeUID (String namespace, Properties props) {
        // Every key and value must be a String; any other type throws ClassCastException.
        List<String> props_list = new ArrayList<>();
        for (Map.Entry<Object,Object> property : props.entrySet()) {
            props_list.add ((String)property.getKey() + "=" + (String)property.getValue());
        }
        // Sorting makes the result independent of Properties iteration order. Entries are joined
        // with no separator, so {b=2, a=1} hashes the bytes of "a=1b=2".
        Collections.sort(props_list);
        StringBuilder builder = new StringBuilder();
        for (String line : props_list) {
            builder.append (line);
        }
        // The result has the form namespace(uuid), where the UUID is name-based on the UTF-8
        // bytes, so equal property sets give equal UIDs.
        this._value = namespace+"("+UUID.nameUUIDFromBytes (builder.toString().getBytes (Charset.forName("UTF-8"))).toString() + ")";
    }
    /**
     * Only used for NULL. Because equality goes by value, new FieldFacadeRelativeUID("null") also
     * equals NULL.
     */
    private FieldFacadeRelativeUID () {
        this._value = "null";
    }
    /** Represents a field with a fixed NULL identity.
        This is useful when an operation is being performed on an unparented field
        (has no identity information available) and needs to be able to test for that
        condition */
    static public final FieldFacadeRelativeUID NULL = new FieldFacadeRelativeUID();
    public boolean equals (Object obj) {
        if (obj == null) {
            return false;
        }
        // A String with the same text only logs a warning; the exact-class test below still
        // returns false.
        if (obj instanceof String && this._value.equals(obj)) {
            Debug.log.out ("Warning: FieldFacadeRelativeUID: equality test failed because target was a String.  This is likely to be a bug.");
        }
        if (!obj.getClass().equals(this.getClass())) {
            return false;
        }
        return ((FieldFacadeRelativeUID)obj)._value.equals(this._value);
    }
    /**
     * Mixing in the class hash keeps this consistent with equals, which requires the same class.
     */
    public int hashCode () {
        return this._value.hashCode() ^ this.getClass().hashCode();
    }
    public final String getValue () {
        return this._value;
    }
    private final String _value;
}
