package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Contains methods common to parsed composite field data with components, i.e. fields with names.
 */
public class BaseParsedComponentFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData implements ParsedComponentFieldData<F> {
    private final Map<String, F> _components;

    public BaseParsedComponentFieldData(final ByteBuffer whole_buffer, final int offset, final Map<String, F> components) {
        super(whole_buffer, offset);
        // The map is wrapped read-only before validateChildren runs, because validation reads the
        // children through getChildren.
        _components = Collections.unmodifiableMap(components);
        validateChildren(this);
    }

    @Override
    public Collection<F> getChildren() {
        final Collection<F> components = _components.values();
        // Null components are filtered out of the children. A copy is made only when a null is
        // present; otherwise the live values view is returned.
        if (components.contains(null)) {
            Collection<F> result = new ArrayList<F>(components);
            result.removeAll(Collections.singleton((F)null));
            return result;
        } else {
            return components;
        }
    }

    @Override
    public Map<String, F> getComponents() {
        return _components;
    }

    @Override
    public boolean isContentEqual(final FieldData other) {
        if (!super.isContentEqual(other)) {
            return false;
        }

        // Need to compare components because they don't belong to the superclass
        BaseParsedComponentFieldData that = (BaseParsedComponentFieldData)other;

        // Both maps must have the same keys before their values are compared.
        if (_components == that._components) {
            // The same map instance is trivially equal, so the per-entry comparison is skipped.
            return true;
        } else {
            final Map<String, F> these_components = _components;
            final Map<String, F> those_components = that._components;
            {
                final Set<String> these_names = these_components.keySet();
                final Set<String> those_names = those_components.keySet();
                if (!these_names.equals(those_names)) {
                    return false;
                }
            }

            // Now do a deep equals between the components
            for (final Map.Entry<String, F> these_entry : these_components.entrySet()) {
                final F their_value = those_components.get(these_entry.getKey());
                final F our_value = these_entry.getValue();
                // Exactly one side null means unequal. Past this check the values are either both
                // null or both non-null.
                if (our_value == null ^ their_value == null) {
                    // A null was found where the other was not.
                    return false;
                }
                // Identical references, including both null, need no deep comparison.
                if (our_value != their_value) {
                    if (!our_value.isContentEqual(their_value)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
