/*
 * Builds a parsed binary list field step by step. Callers add leaf children by offset and length
 * or as ready-made fields, or start nested name/value and file-upload factories with this factory
 * as their parent. generateField then assembles a ParsedListFieldData from the shared buffer, the
 * collected children, the node encoding and the list delimiter. Types registered through addType
 * are stamped onto each child at the moment that child is added.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ListFieldFactory extends FieldFactory {
	public ListFieldFactory(BinaryValueFieldData field, int offset, int length, String list_delimiter) {
		super(field, offset, length);
		_list_delimiter = list_delimiter;
	}

	public ListFieldFactory(byte[] content, int length, String list_delimiter) {
		super(content, length);
		_list_delimiter = list_delimiter;
	}

	public ListFieldFactory(BinaryValueFieldData host, String list_delimiter) {
		super(host);
		_list_delimiter = list_delimiter;
	}

    public ListFieldFactory(ComponentFieldFactory parent, int offset, int length, String name, String list_delimiter) {
        super(parent, offset, length, name);
        _list_delimiter = list_delimiter;
    }

	public void addField(ParsedBinaryFieldData child) {
		// Only types registered before this call are applied; a type added later does not reach
		// children that were already added.
		for (FieldType type : _types)
			child.addType(type);
		_children.add(child);
	}

	/**
	 * Takes this factory's value and checks the requested sub-range against it with
	 * validateConstraints before it is used.
	 */
	public ByteBuffer getValue(int offset, int length) {
		ByteBuffer value_buffer = getValue();
		return validateConstraints(value_buffer, offset, length);
	}

	public void addField(int offset, int length) {
		// The leaf is built from the checked sub-range and keeps the original offset.
		addField(createLeaf(getValue(offset, length), offset));
	}

	public NameValueFieldFactory startNameValuePair(int offset, int length) {
		return new NameValueFieldFactory(this, offset, length);
	}

	public FileUploadFieldFactory startFileUpload(int offset, int length) {
		return new FileUploadFieldFactory(this, offset, length);
	}

	@Override
	protected ParsedBinaryFieldData generateField() {
		// An adaptable encoding is first adapted to this list's value. If adaptation throws, the
		// failure is logged and the list is built with a null encoding.
		SanitizingTransform node_encoding = _node_encoding;
		if (node_encoding instanceof AdaptableTransform) {
			try {
				node_encoding = (SanitizingTransform)((AdaptableTransform)node_encoding).adaptToOutput(getValue());
			}
			catch (Exception ex) {
				Debug.log.out("ListFieldFactory.generateField - unable to adapt sanitizer, illegal field encoding? Field will be created without encoding.", ex);
				node_encoding = null;	// Emergency measure; The list itself will be a little more pristine but the children might not be
			}
		}
		return new ParsedListFieldData<>(_buffer, _offset, _children, node_encoding, _list_delimiter);
	}

	public void addType(FieldType type) {
		_types.add(type);
	}

	/**
	 * Children of this list.
	 */
	private final List<ParsedBinaryFieldData> _children = new ArrayList<>();

	private final String _list_delimiter;

	private final List<FieldType> _types = new ArrayList<>();

}
