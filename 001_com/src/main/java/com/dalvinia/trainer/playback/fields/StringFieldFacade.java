/*
 * Wraps a string field value as a node in a facade tree and maps work on it onto its parent.
 * Character ranges are shifted by parsed source offsets up through string parents, then turned
 * into byte ranges at the first binary parent by encoding with that parent's charset.
 * convertToComposite tries registered string parsers and wraps the first composite result as a
 * child facade, skipping results that repeat content already present in the ancestor chain.
 * getSourceAt, setSourceAt, getRecordedSource and convertToBinaryField share the same offset walk
 * and use translateToBytes for the final char-to-byte step.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;
import com.dalvinia.util.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

public class StringFieldFacade extends BaseFieldFacade {
	private final StringValueFieldData _field;
	
	public StringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
			StringValueFieldData field) {
		super(parent, relative_uid, name);
		if (field == null) throw new NullPointerException("field");
		_field = field;
	}
	
	protected NameValueStringFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, NameValueStringFieldData<?> field) {
		return new NameValueStringFieldFacade(this, relative_uid, name, field);
	}

	/**
	 * Dispatch takes the first matching type in this order, so data that is both a parsed list and
	 * a name-value or component type becomes a list facade; anything else gets a plain string
	 * facade.
	 */
	protected StringFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, StringValueFieldData field) {
		if (field instanceof ParsedListStringFieldData) {
			return new ListStringFieldFacade(this, relative_uid, name, (ParsedListStringFieldData)field);
		} else if (field instanceof NameValueStringFieldData) {
			return wrapChild(relative_uid, name, (NameValueStringFieldData<?>)field);
		} else if (field instanceof ComponentStringFieldData) {
			return new ComponentStringFieldFacade(this, relative_uid, name, (ComponentStringFieldData)field);
		} else {
			return new StringFieldFacade(this, relative_uid, name, field);
		}
	}
	
	/**
	 * Each parser's result is compared with the field data of this facade and of every ancestor; a
	 * match means the parser would only rebuild a layer already present, so the next parser is
	 * tried instead.
	 */
	protected CompositeFieldFacade convertToComposite() {
		preparse: 
		for (StringParser parser : getParserRegistry().selectParsers(this)) {
			try {
				ParsedStringFieldData parsed = parser.parse(_field);
				for (BaseFieldFacade preparsed = this; preparsed != null; preparsed = preparsed._parent) {
					FieldData compdata = preparsed.getField();
					if (compdata != null) {
						// A composite with exactly one child whose content equals an ancestor's
						// data counts as a repeat of that ancestor, whichever parser produced it.
						if (parsed instanceof CompositeFieldData) {
							Collection<? extends ParsedStringFieldData> children = ((CompositeFieldData)parsed).getChildren();
							if (children.size() == 1) {
								if (CollectionUtils.first(children).isContentEqual(compdata)) {
									continue preparse;
								}
							}
						}
						// The same parser producing content equal to what it produced higher in
						// the chain is also a repeat.
						if (parser.equals(preparsed.getParser())) {
							if (parsed.isContentEqual(compdata)) continue preparse;
						}
					}
				}
				// Only composite facades are returned; any other wrapped result is logged and the
				// loop moves on to the next parser.
				StringFieldFacade reparsed = wrapChild(FieldFacadeRelativeUID.NULL, null, parsed);
				reparsed.setParser(parser);
				if (reparsed instanceof CompositeFieldFacade) {
					return (CompositeFieldFacade)reparsed;
				}
				Debug.log.out("StringFieldFacade.convertToComposite - Parser returned non composite result, which is " +
						"not supported at this time");
			} catch (ParsingException e) {
				// this parser does not apply; try the next one
			}
		}
		// Reached when the registry offers no parser, or every parser failed, repeated existing
		// content or gave a non-composite result.
		return super.convertToComposite();
	}
	
	public StringValueFieldData getField() { return _field; }
	
	public String getStringValue() { return _field.getValue(); }

	@Override
	protected final StringFieldFacade asStringField() {
		return this;
	}
	
	@Override
	protected final StringFieldFacade convertToStringField() {
		return this;
	}
	
	/**
	 * Size of the scratch byte buffer that translateToBytes hands to ContentDecoder.measureBytes
	 * for every span it measures.
	 */
	private final static int TRANSLATION_BUFFER_SIZE = 2048;
	protected DataSource getSourceAt(int offset, int length, boolean hide_parent_encoding) {
		// ORing the two ints sets the sign bit if either is negative, e.g. offset 3 with length -1
		// gives a negative result, so one test covers both.
		if ((offset|length)<0) {
			throw new IllegalArgumentException("Negative value in region [" + offset + ":" + length + "]");
		}
		if (_parent instanceof StringFieldFacade) {
			StringFieldFacade parent = (StringFieldFacade)_parent;
			if (_field instanceof ParsedStringFieldData) {
				ParsedStringFieldData field = (ParsedStringFieldData)_field;
				// A parsed field only accepts regions inside its recorded span: with a source
				// length of 10, offset 8 and length 4 reach 12 and are rejected; a valid offset is
				// then shifted by the field's source offset into the parent's character
				// coordinates.
				int rec_length = field.getSourceLength();
				if (offset + length > rec_length) {
					throw new IllegalArgumentException("Region [" + offset + ":" + length + "] not valid in [0:" + rec_length);
				}
				offset += field.getSourceOffset();
			}
			return parent.getSourceAt(offset, length, hide_parent_encoding);
		}
		
		if (_parent instanceof BaseBinaryFieldFacade) {
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
			// The char offset and length are translated in place against this field's own value,
			// so the binary parent's source is cut at a byte offset and byte length.
			int[] points = new int[]{offset, length};
			translateToBytes(points,
					parent.getCharset(), _field.getValue());
			return parent.lookupCurrentSource().getChild(points[0], points[1]).getValue(hide_parent_encoding);
		}
		
		// Neither a string nor a binary parent: fall back to this field's current source
		return getCurrentSource(hide_parent_encoding);
	}
	
	/**
	 * Writes mirror getSourceAt: a parsed field under a string parent shifts the offset by its
	 * source offset and delegates upward; any other parent must be a binary facade, as the cast
	 * below requires, and receives byte coordinates.
	 */
	protected void setSourceAt(int offset, int length, DataSource source, DataSourceReplacementConflictHandler replacementMode) {
		if (_parent instanceof StringFieldFacade && _field instanceof ParsedStringFieldData) {
			offset += ((ParsedStringFieldData)_field).getSourceOffset();
		}
		if (_parent instanceof StringFieldFacade) {
			((StringFieldFacade)_parent).setSourceAt(
										offset, length, source, replacementMode);
			return;
		}
		
		BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
		int[] points = new int[]{offset, length};
		translateToBytes(points,
				parent.getCharset(), _field.getValue());
		parent.setSourceAt(points[0], points[1], source, replacementMode);
	}
	
	protected BaseBinaryFieldFacade convertToBinaryField() {
		// A binary view is only built under a string parent; any other parent yields null.
		if (!(_parent instanceof StringFieldFacade)) return null;
		StringFieldFacade parent = (StringFieldFacade)_parent;
		BaseBinaryFieldFacade binary_parent = parent.asBinaryField();
		BinaryValueFieldData data = binary_parent.getField();
		if (_field instanceof ParsedStringFieldData) {
			ParsedStringFieldData sfd = (ParsedStringFieldData)_field;
			// The field's char span within the parent's string value is converted to bytes, and a
			// slice of the parent's binary value is narrowed to that byte range before being
			// wrapped with its byte offset.
			int[] coords = new int[] { sfd.getSourceOffset(), sfd.getSourceLength() };
			translateToBytes(coords, binary_parent.getCharset(),
					parent.getStringValue());
			ByteBuffer bb = data.getSliceOfValue();
			int offset = coords[0];
			bb.position(offset)
				.limit(offset + coords[1]);
			data = new BaseParsedFieldData(bb, offset);
		} else {
			// Not parsed, so wrap the parent's whole binary value
			data = new BaseBinaryValueFieldData(data.getValue());
		}
		return new BaseBinaryFieldFacade(this, FieldFacadeRelativeUID.NULL, null, data);
	}
	
	public void setSource(DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode) {
		// When another facade hosts this one, the replacement is forwarded to that host instead of
		// being applied here.
		if (_self_host != this) {
			_self_host.setSource(source, override_parent_encoding, replacementMode);
			return;
		}
		setSourceAt(0, _field.getValue().length(), source, replacementMode);
	}
	
	/**
	 * Converts char counts to byte counts in place, using an encoder that ignores malformed or
	 * unmappable input instead of raising an error. Each entry sets the char buffer's limit
	 * relative to its current position rather than to index 0, and one byte buffer is reused for
	 * all entries; a negative entry throws.
	 */
	private static void translateToBytes(int[] points, Charset cs, String value) {
		CharsetEncoder encoder = cs.newEncoder()
									.onMalformedInput(CodingErrorAction.IGNORE)
									.onUnmappableCharacter(CodingErrorAction.IGNORE);
		CharBuffer cb = CharBuffer.wrap(value);
		ByteBuffer bb = ByteBuffer.allocate(TRANSLATION_BUFFER_SIZE);
		for (int idx = 0; idx < points.length; idx++) {
			int point = points[idx];
			if (point < 0) {
				throw new IllegalArgumentException("negative point supplied: points[" + idx + "]=" + point);
			}
			cb.limit(cb.position() + point);
			points[idx] = ContentDecoder.measureBytes(cb, bb, encoder);
		}
	}
	
	public DataSource getCurrentSource(boolean hide_parent_encoding) {
		return getSourceAt(0, _field.getValue().length(), hide_parent_encoding);
	}

	@Override
	public DataSource getRecordedSource() {
		// Offsets accumulate from this field up through each parsed string ancestor: a field at
		// offset 4 inside a parent parsed at offset 10 ends at 14, while the length stays as
		// recorded.
		if (_field instanceof ParsedStringFieldData) {
			ParsedStringFieldData field = (ParsedStringFieldData)_field;
			int[] coordinates = new int[] { field.getSourceOffset(), field.getSourceLength() };
			BaseFieldFacade parent = _parent;
			StringValueFieldData parent_string_form = field;
			for (; parent instanceof StringFieldFacade; parent = parent._parent) {
				parent_string_form = ((StringFieldFacade)parent).getField();
				if (parent_string_form instanceof ParsedStringFieldData) {
					coordinates[0] += ((ParsedStringFieldData)parent_string_form).getSourceOffset();
				}
			}
			// The chain must end at a binary facade; otherwise there is no recorded byte source
			// and null is returned.
			if (!(parent instanceof BaseBinaryFieldFacade)) {
				return null;
			}
			DataSource source = parent.getRecordedSource();
			if (source instanceof PartitionableDataSource) {
				// Char coordinates are converted against the value of the last string field
				// reached and then cut from the recorded source; a recorded source that cannot be
				// partitioned yields null.
				translateToBytes(coordinates, ((BaseBinaryFieldFacade) parent).getCharset(), parent_string_form.getValue());
				return ((PartitionableDataSource) source).getSourceAt(coordinates[0], coordinates[1]);
			}
			
			return null;
		}
		// A field that is not parsed carries no source offset of its own, so the parent's recorded
		// source is returned unchanged.
		return _parent.getRecordedSource();
	}
}
