/*
 * Wraps a string-valued field in the facade tree and maps character regions of its text back to
 * the data source it came from. A region is passed up through string-typed parents, and each
 * parsed field adds its own source offset on the way. At the first binary parent, the character
 * offsets are turned into byte offsets by encoding the string with that parent's charset.
 * convertToComposite runs the registered parsers and wraps the first fresh composite result
 * through wrapChild, which picks the facade subclass from the field data type. setSource,
 * getCurrentSource and getRecordedSource all rely on these region lookups.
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

public class StringFieldFacade extends BaseFieldFacade
{
	/**
	 * Never null, because the constructor rejects null, so every later method reads it without a
	 * check.
	 */
	private final StringValueFieldData _field;
	
	public StringFieldFacade(BaseFieldFacade parent, 
								 FieldFacadeRelativeUID relative_uid,
								 String name,
								 StringValueFieldData field)
	{
		super(parent, relative_uid, name);
		if (field == null) throw new NullPointerException("field");
		_field = field;
	}
	
	protected NameValueStringFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, NameValueStringFieldData<?> field)
	{
		return new NameValueStringFieldFacade(this, relative_uid, name, field);
	}
	
	/**
	 * The instanceof checks run in order, so data matching more than one type gets the first
	 * matching branch; anything unmatched gets a plain StringFieldFacade.
	 */
	protected StringFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, StringValueFieldData field)
	{
		if (field instanceof ParsedListStringFieldData)
		{
			return new ListStringFieldFacade(this, relative_uid, name, (ParsedListStringFieldData)field);
		}
		else if (field instanceof NameValueStringFieldData)
		{
			// The cast makes the compiler pick the overload that takes NameValueStringFieldData,
			// so this does not recurse into itself.
			return wrapChild(relative_uid, name, (NameValueStringFieldData<?>)field);
		}
		else if (field instanceof ComponentStringFieldData)
		{
			return new ComponentStringFieldFacade(this, relative_uid, name, (ComponentStringFieldData)field);
		}
		return new StringFieldFacade(this, relative_uid, name, field);
	}
	
	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		// The label lets the ancestor check below abandon the current parser and go straight on to
		// the next one.
		parsers:
		for (StringParser parser : getParserRegistry().selectParsers(this))
		{
			try
			{
				ParsedStringFieldData parsed = parser.parse(_field);
				
				// see if this parser has already been called and if the output is different
				BaseFieldFacade preparsed = this;
				// Walks from this facade up through every ancestor and skips the parser when its
				// output repeats data already in the chain: either a single-child composite whose
				// child equals an ancestor's field, or equal content already produced by the same
				// parser higher up. Without this, the same text would be wrapped again at each
				// level.
				do
				{
					FieldData compdata = preparsed.getField();
					if (compdata != null)
					{
						if (parsed instanceof CompositeFieldData)
						{
							Collection<? extends ParsedStringFieldData> children = ((CompositeFieldData)parsed).getChildren();
							if (children.size() == 1 && CollectionUtils.first(children).isContentEqual(compdata)) continue parsers;
						}
						if (parser.equals(preparsed.getParser()) && parsed.isContentEqual(compdata)) continue parsers;
					}
					preparsed = preparsed._parent;
				}
				while(preparsed != null);

					// Only a composite facade is returned; any other wrapped result is logged and
					// the next parser is tried, and a ParsingException also moves on to the next
					// parser.
					StringFieldFacade reparsed = wrapChild(FieldFacadeRelativeUID.NULL, null, parsed);
					reparsed.setParser(parser);
					if (reparsed instanceof CompositeFieldFacade) return (CompositeFieldFacade)reparsed;
					else
					{
						// TODO: appropriate logging
						Debug.log.out("StringFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time");
					}
			}
			catch (ParsingException ex)
			{
				// TODO: appropriate logging.
			}
		}
		// Reached when no parser gave a new composite result.
		return super.convertToComposite();
	}
	
	@Override
	public StringValueFieldData getField()
	{
		return _field;
	}
	
	@Override
	public String getStringValue()
	{
		return _field.getValue();
	}
	
	@Override
	protected final StringFieldFacade asStringField()
	{
		return this;
	}

	@Override
	protected final StringFieldFacade convertToStringField()
	{
		return this;
	}
	
	protected DataSource getSourceAt(int offset, int length, boolean hide_parent_encoding)
	{
		// OR-ing the two values sets the sign bit if either is negative, so one test covers both;
		// for example, offset 3 and length -1 give -1 and throw. If the parent is neither a string
		// nor a binary facade, the region is ignored and the whole current source is returned.
		if ((offset | length) < 0) throw new IllegalArgumentException("Negative value in region [" + offset + ":" + length + "]");
		DataSource ds;
		if (_parent instanceof StringFieldFacade)
		{
			StringFieldFacade parent = (StringFieldFacade)_parent;
			
			if (_field instanceof ParsedStringFieldData)
			{
				ParsedStringFieldData field = (ParsedStringFieldData)_field;
				int rec_length = field.getSourceLength();
				// For example, with a source length of 10, offset 4 and length 7 reach 11 and are
				// rejected.
				if ((offset + length) > rec_length) throw new IllegalArgumentException("Region [" + offset + ":" + length + 
						"] not valid in [0:" + rec_length);
				// Moves the offset into the parent's text; for example, a field starting at 5 in
				// its parent turns offset 2 into 7.
				offset += field.getSourceOffset();
			}
			ds = parent.getSourceAt(offset, length, hide_parent_encoding);
		}
		else if (_parent instanceof BaseBinaryFieldFacade)
		{
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
			// The pair is converted in place from character offset and length into byte offset and
			// length.
			int[] points = new int[]{offset, length};
			translateToBytes(points, parent.getCharset(), _field.getValue());

			ds = parent.lookupCurrentSource().getChild(points[0], points[1]).getValue(hide_parent_encoding);
		}
		else ds = getCurrentSource(hide_parent_encoding);
		
		return ds;
	}

	protected void setSourceAt(int offset, int length, DataSource source, 
			DataSourceReplacementConflictHandler replacementMode)
	{
		// TODO: getRecorded current DataSource to ensure it's the same
		
		if (_parent instanceof StringFieldFacade && _field instanceof ParsedStringFieldData)
		{	
			// The same shift into the parent's coordinates as in getSourceAt, but without the
			// bounds check.
			offset += ((ParsedStringFieldData)_field).getSourceOffset();
		}
		if (_parent instanceof StringFieldFacade)
		{
			((StringFieldFacade)_parent).setSourceAt(offset, length, source, replacementMode);
		}
		else
		{
			// Any parent that is not a StringFieldFacade must be a BaseBinaryFieldFacade here, or
			// the cast fails.
			BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
			int[] points = new int[]{offset, length};
			translateToBytes(points, parent.getCharset(), _field.getValue());
			parent.setSourceAt(points[0], points[1], source, replacementMode);
		}
	}
	
	@Override
	protected BaseBinaryFieldFacade convertToBinaryField()
	{
		// Only a field under a string parent can be converted; otherwise this returns null.
		if (!(_parent instanceof StringFieldFacade)) return null;
		
		StringFieldFacade parent = (StringFieldFacade)_parent;
		BaseBinaryFieldFacade binary_parent = parent.asBinaryField();
		BinaryValueFieldData data = binary_parent.getField();
		
		if (_field instanceof ParsedStringFieldData)
		{
			ParsedStringFieldData sfd = (ParsedStringFieldData)_field;
			final int[] coords = new int[]{sfd.getSourceOffset(), sfd.getSourceLength()};
			// The offsets are relative to the parent's text, so they are measured against the
			// parent's string value, encoded with the binary form's charset.
			translateToBytes(coords, binary_parent.getCharset(), parent.getStringValue());
			ByteBuffer bb = data.getSliceOfValue();
			int offset = coords[0];
			// Narrows the slice to exactly the field's byte region.
			bb.position(offset).limit(offset + coords[1]);
			data = new BaseParsedFieldData(bb, offset);
		}
		else
		{
			// A field that is not parsed takes the parent's whole binary value.
			data = new BaseBinaryValueFieldData(data.getValue());
		}
		return new BaseBinaryFieldFacade(this, FieldFacadeRelativeUID.NULL, null, data);
	}

	@Override
	public void setSource(DataSource source, boolean override_parent_encoding, 
			DataSourceReplacementConflictHandler replacementMode)
	{
		// When another facade hosts this one, the source is set through the host; otherwise the
		// whole string, from 0 to its length, is replaced.
		if (_self_host != this) 
		{
			_self_host.setSource(source, override_parent_encoding, replacementMode);
		}
		else setSourceAt(0, _field.getValue().length(), source, replacementMode);
	}
	
	private static final int TRANSLATION_BUFFER_SIZE = 2048;
	/**
	 * Translates one or more character points into the equivalent byte offsets in the
	 * supplied value, provided that the value is encoded according to 
	 * the supplied charset 
	 * @param points The array of string offsets to be translated which will be replaced
	 *                  with the equivalent byte offsets.
	 * @param cs The charset to encode the value by
	 * @param value The string to be encoded.
	 */
	private static void translateToBytes(int[] points, Charset cs, String value)
	{
		// With IGNORE, malformed or unmappable characters do not stop the measurement with an
		// exception.
		CharsetEncoder encoder = cs.newEncoder().onMalformedInput(CodingErrorAction.IGNORE)
							 .onUnmappableCharacter(CodingErrorAction.IGNORE);
		CharBuffer cb = CharBuffer.wrap(value);
		ByteBuffer bb = ByteBuffer.allocate(TRANSLATION_BUFFER_SIZE);
		
		for (int idx = 0; idx < points.length; idx++)
		{
			int point = points[idx];
			// A point that runs past the end of the text makes the limit exceed the buffer's
			// capacity, and CharBuffer.limit then throws IllegalArgumentException.
			if (point < 0) throw new IllegalArgumentException("negative point supplied: points[" + idx + "]=" + point);
			// The limit is set from the current position rather than from zero, so each point
			// counts characters from wherever the buffer stands after the previous measurement.
			cb.limit(cb.position() + point);
			points[idx] = ContentDecoder.measureBytes(cb, bb, encoder);
		}
	}
	
	@Override
	public DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		if (_field instanceof ParsedStringFieldData)
		{
			ParsedStringFieldData parsed = (ParsedStringFieldData)_field;
			// Parsed data uses its recorded source length; other data uses the length of its
			// value.
			return getSourceAt(0, parsed.getSourceLength(), hide_parent_encoding);
		}
		else return getSourceAt(0, _field.getValue().length(), hide_parent_encoding);
	}

	@Override
		public DataSource getRecordedSource()
		{
			if (_field instanceof ParsedStringFieldData)
			{
				ParsedStringFieldData field = (ParsedStringFieldData)_field;
				final int[] coordinates = new int[]{field.getSourceOffset(), field.getSourceLength()};
				BaseFieldFacade parent = _parent;
				StringValueFieldData parent_string_form = field;
				// Adds the source offset of each parsed string ancestor; for example, offset 4
				// inside a parent that sits at 10 in its own parent gives 14. parent_string_form
				// ends as the topmost string field's data, which is the text the binary parent's
				// charset encoded.
				while (parent instanceof StringFieldFacade)
				{
					parent_string_form = ((StringFieldFacade)parent).getField();
					if (parent_string_form instanceof ParsedStringFieldData) 
						coordinates[0] += ((ParsedStringFieldData)parent_string_form).getSourceOffset();
					parent = parent._parent;
				}
				if (parent instanceof BaseBinaryFieldFacade)
				{
					// Only a partitionable recorded source can be sliced; any other kind gives
					// null.
					DataSource source = parent.getRecordedSource();
					if (source instanceof PartitionableDataSource)
					{
						translateToBytes(coordinates, ((BaseBinaryFieldFacade)parent).getCharset(), 
								parent_string_form.getValue());
						return ((PartitionableDataSource)source).getSourceAt(coordinates[0], coordinates[1]);
					}
					else return null;
				}
				else
				{
					// A chain that ends without a binary ancestor has no recorded source to slice.
					return null;
				}
			}
			else return _parent.getRecordedSource();
		}
}
