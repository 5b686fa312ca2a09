package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Basic implementation of a parsed component list
 *
 */
public class BaseParsedComponentFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData
        implements ParsedComponentFieldData<F>
{

    /**
     * Construct a instance of the object with the specified value and components.
     * 
     * @param value_buffer the underlying buffer that this field resides within
     * @param whole_field_offset_within_buffer the offset of the start of the field in the underlying buffer
     * @param components the components contained within this field keyed by their corresponding component names.
     * @param whole_encoding the encoding of the whole field
     */
    public BaseParsedComponentFieldData(ByteBuffer value_buffer, int whole_field_offset_within_buffer, Map<String,F> components, SanitizingTransform whole_encoding)
    {
        super(value_buffer, whole_field_offset_within_buffer);
        
        // This is an unmodifiable view over the caller's map, so later changes the caller makes
        // show through.
        _components = Collections.unmodifiableMap(components);
        _whole_field_encoder = whole_encoding;
        // Validation runs last because it calls getChildren on this, which needs _components set.
        validateChildren(this);
    }

    /**
     * Returns a list of all non-null components as children of this node
     */
    public Collection<F> getChildren()
    {
        Collection<F> values = _components.values();
        // Null components are dropped. The copy is made only when needed; otherwise the map's own
        // values view is returned.
        if (values.contains(null)) {
            values = new ArrayList<F>(values);
            values.removeAll(Collections.singleton((F )null));
        }
        
        return values;
    }
    
    public Map<String,F> getComponents()
    {
        return _components;
    }
    
    public boolean isContentEqual(FieldData field)
    {
        if (!super.isContentEqual(field)) {
            return false;
        }
        // The superclass has already matched the exact class, so the cast holds.
        BaseParsedComponentFieldData<?> that = (BaseParsedComponentFieldData<?> )field;
        
        // The same map instance is equal without comparing entries.
        if (this._components == that._components) {
            // Same components means same content
            return true;
        }
        
        if (!_components.keySet().equals(that._components.keySet())) {
            return false;
        }
        for (Map.Entry<String,F> me : _components.entrySet()) {
            // Component names must match, and field contents must be equal
            ParsedBinaryFieldData other = that._components.get(me.getKey());
            F comp = me.getValue();
            // Unequal if exactly one of them is null
            if ((comp == null) ^ (other == null)) {
                return false;
            }
            // Identical references, including both null, are equal. Otherwise comp is non-null
            // here.
            if (comp != other && !comp.isContentEqual(other)) {
                return false;
            }
        }
        return true;
    }
    
    public SanitizingTransform getWholeFieldEncoding()
    {
        return _whole_field_encoder;
    }

    private final Map<String,F> _components;
    private final SanitizingTransform _whole_field_encoder;

}
