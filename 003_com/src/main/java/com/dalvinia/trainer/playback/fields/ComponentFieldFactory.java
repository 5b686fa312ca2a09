package com.dalvinia.trainer.playback.fields;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used to create a binary component field, which is a set of named sub-fields.
 */
public class ComponentFieldFactory extends FieldFactory {

    /**
     * Component names are unique; adding a name again replaces the earlier field.
     */
    private final Map<String, ParsedBinaryFieldData> _components;

    public ComponentFieldFactory(final byte[] buffer, final int offset, final boolean sorted) {
        super(buffer, offset);
        _components = createComponentMap(sorted);
    }

    public ComponentFieldFactory(final byte[] _buffer, final int _offset, final int max_length, final boolean sorted) {
        super(_buffer, _offset, max_length);
        _components = createComponentMap(sorted);
    }

    public ComponentFieldFactory(final ListFieldFactory _parent, final int _offset, final int max_length, boolean sorted) {
        super(_parent, _offset, max_length);
        _components = createComponentMap(sorted);
    }

    public ComponentFieldFactory(final ComponentFieldFactory _parent, final int _offset, final int max_length, final String name, boolean sorted) {
        super(_parent, _offset, max_length, name);
        _components = createComponentMap(sorted);
    }

    public ComponentFieldFactory(final BinaryValueFieldData component_value, final int offset, final int length, boolean sorted) {
        super(component_value, offset, length);
        _components = createComponentMap(sorted);
    }

    /**
     * Adds a component field to this. When this component is built, the field will be a child of a {@link
     * BaseParsedComponentFieldData}.
     *
     * @param name  The name of that specific component, unique to this component field.
     * @param value The field that models this component.
     */
    public void addField(final String name, final ParsedBinaryFieldData value) {
        // An existing component with the same name is overwritten without warning.
        _components.put(name, value);
    }

    /**
     * Adds a leaf component field covering the given range of this factory's value.
     *
     * @param name  The name of the component field.
     * @param _from The offset at which the component starts.
     * @param to    The end of the component, checked together with the offset by {@code validateConstraints}.
     */
    public void addField(final String name, final int _from, final int to) {
        // The range is validated against this factory's value before the leaf is created at offset
        // _from.
        addField(name, createLeaf(validateConstraints(getValue(), _from, to), _from));
    }

    /**
     * Starts a nested list field under this component field.
     *
     * @param name  The name of the component that holds the list, unique to this component field.
     * @param _from The offset to start parsing the list field.
     * @param _to   The offset to stop parsing the list field.
     */
    public ListFieldFactory startList(final String name, final int _from, final int _to) {
        return new ListFieldFactory(this, _from, _to, name);
    }

    /**
     * Starts a nested component field under this component field.
     *
     * @param name   The name of the component that is the sub component field.
     * @param _from  The offset to start parsing the component field.
     * @param _to    The offset to stop parsing the component field.
     * @param sorted Whether the nested components keep their insertion order.
     */
    public ComponentFieldFactory startComponentField(final String name, final int _from, final int _to, boolean sorted) {
        return new ComponentFieldFactory(this, _from, _to, name, sorted);
    }

    @Override
    protected ParsedBinaryFieldData generateField() {
        // The component data wraps this factory's own map in a read-only view.
        return new BaseParsedComponentFieldData<ParsedBinaryFieldData>(_buffer, _offset, _components);
    }

    public ParsedBinaryFieldData getField(final String name) {
        // Returns null when no component has that name.
        return _components.get(name);
    }

    private static Map<String, ParsedBinaryFieldData> createComponentMap(final boolean sorted) {
        // With sorted true, a LinkedHashMap keeps insertion order. With false, a HashMap gives no
        // defined order.
        return sorted ? new LinkedHashMap<String, ParsedBinaryFieldData>() : new HashMap<String, ParsedBinaryFieldData>();
    }
}
