/*
 * Builds a parsed binary name/value field. setName and setValue each cut a checked sub-range from
 * this factory's value, turn it into a leaf and tag it with FieldType.Name or FieldType.Value.
 * generateField combines the two leaves with the node encoding. Types registered with addType are
 * applied to the finished field only when it is generated.
 */
package com.dalvinia.trainer.playback.fields;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NameValueFieldFactory extends FieldFactory {

	public NameValueFieldFactory(ListFieldFactory parent, int offset, int length) {
		super(parent, offset, length);
	}

	public NameValueFieldFactory(BinaryValueFieldData field, int offset, int length) {
		super(field, offset, length);
	}

    public NameValueFieldFactory(ComponentFieldFactory parent, int offset, int length, String name) {
        super(parent, offset, length, name);
    }
    
    public void setName(int offset, int length) {
		// The sub-range is checked against this factory's value before the leaf is built; calling
		// the method again replaces the previous name leaf.
		ByteBuffer name = validateConstraints(getValue(), offset, length);
		_name = createLeaf(name, offset);
		_name.addType(FieldType.Name);
	}

	public void setValue(int offset, int length) {
		ByteBuffer value = validateConstraints(getValue(), offset, length);
		_value = createLeaf(value, offset);
		_value.addType(FieldType.Value);
	}

	@Override
	protected ParsedBinaryFieldData generateField() {
		// Passes whatever leaves setName and setValue produced; a setter that was never called
		// leaves its field null here.
		ParsedBinaryFieldData field = new BaseNameValueFieldData<>(getValue(), _offset, _name, _value, _node_encoding);
		// All registered types are applied at generation time, so addType may be called at any
		// point before generateField.
		for (FieldType type : _types)
			field.addType(type);
		return field;
	}

	public void addType(FieldType type) {
		_types.add(type);
	}

	private final List<FieldType> _types = new ArrayList<>();

	private ParsedBinaryFieldData _name;
	private ParsedBinaryFieldData _value;
}
