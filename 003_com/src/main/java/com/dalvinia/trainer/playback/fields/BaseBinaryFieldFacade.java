package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionedDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.StreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

/**
 * Facade over one binary field. A child whose parent is also binary reads and writes through the
 * parent's data sources, translating its offsets into the parent's byte coordinates.
 */
public class BaseBinaryFieldFacade
extends BaseFieldFacade
{
	public BaseBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID self_uid, String self_name, BinaryValueFieldData field)
	{
		super(parent, self_uid, self_name);
		
		// The field is required, because every read and write below goes through it.
		if(field == null)
		{
			throw new NullPointerException("field");
		}
		
		_field = field;
	}
	
	protected NameValueBinaryFieldFacade wrapChild(FieldFacadeRelativeUID self_child_uid, String self_name, BaseNameValueFieldData<?> field)
	{
		return new NameValueBinaryFieldFacade(this, self_child_uid, self_name, field);
	}
	
	protected NameValueAttributeFieldFacade wrapChild(FieldFacadeRelativeUID self_child_uid, String self_name, NameValueAttributeFieldData<?> field)
	{
		return new NameValueAttributeFieldFacade(this, self_child_uid, self_name, field);
	}
	
	/**
	 * The first matching instanceof check wins. A more specific data type must be tested before
	 * any type it also satisfies; anything unmatched gets a plain binary facade.
	 */
	protected BaseBinaryFieldFacade wrapChild(FieldFacadeRelativeUID self_child_uid, String self_name, ParsedBinaryFieldData field)
	{
		if(field instanceof ParsedListFieldData)
		{
			ParsedListFieldData list_field = (ParsedListFieldData)field;
			return new ListBinaryFieldFacade(this, self_child_uid, self_name, list_field);
		}
		else if(field instanceof FileUploadFieldData)
		{
			FileUploadFieldData upload_field = (FileUploadFieldData)field;
			return new FileUploadFieldFacade(this, self_child_uid, self_name, upload_field);
		}
		else if(field instanceof BaseNameValueFieldData<?>)
		{
			BaseNameValueFieldData<?> name_value_field = (BaseNameValueFieldData<?>)field;
			return wrapChild(self_child_uid, self_name, name_value_field);
		}
		else if(field instanceof NameValueAttributeFieldData<?>)
		{
			NameValueAttributeFieldData<?> attribute_text_field = (NameValueAttributeFieldData<?>)field;
			return wrapChild(self_child_uid, self_name, attribute_text_field);
		}
		else if(field instanceof ParsedComponentFieldData)
		{
			ParsedComponentFieldData component_field = (ParsedComponentFieldData)field;
			return new ComponentBinaryFieldFacade(this, self_child_uid, self_name, component_field);
		}
		
		return new BaseBinaryFieldFacade(this, self_child_uid, self_name, field);
	}
	
	/**
	 * This method allows child field instances to directly fetch their sources
	 * from their parent's sources without ever having to compute them directly.
	 * They will essentially end up delegating the read-back to their parents
	 * and then re-wrapping it.
	 */
	private DataSource getSourceAtFromParent(final int offset, final int length)
	throws DatasourceConflictException
	{
		// Null means "cannot delegate", so getSourceAt falls back to partitioning its own source.
		if(!(_parent instanceof BaseBinaryFieldFacade)) return null;
		BaseBinaryFieldFacade parent =
			(BaseBinaryFieldFacade)_parent;
		
		int parent_offset = offset;
		int parent_length = length;
		
		if(_field instanceof EncodedBinaryFieldData)
		{
			// Offset needs to be advanced to reflect the chunk of the parent's data
			// that we actually decoded.
			InvertableTransform encoding = ((EncodedBinaryFieldData)_field).getEncoding();
			// Only a streamable encoding can report encoded sizes for a sub-range, so other
			// encodings cannot map offsets upward.
			if(!(encoding instanceof StreamableTransform)) return null;
			StreamableTransform stream_transform = (StreamableTransform)encoding;
			
			// Generate the intermediate value from the parent's perspective and
			// calculate the regions we need from it.
			ByteBuffer tempview = _field.getSliceOfValue();
			// Parent offset is the encoded size of decoded bytes [0, offset). For example, if
			// those 3 bytes encode to 5, the parent offset is 5.
			tempview.limit(offset);
			parent_offset = stream_transform.measureTransformedSize(tempview);
			
			// The limit is widened before the position moves, so the position never exceeds the
			// limit. Parent length is the encoded size of [offset, offset+length).
			tempview.limit(offset+length);
			tempview.position(offset);
			parent_length = stream_transform.measureTransformedSize(tempview);
		}
		
		if(_field instanceof ParsedBinaryFieldData)
		{
			// Our offsets need to be transformed to reflect the offset into the 
			// parent's value at which we delegate.
			ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
			// The range must lie inside this field's span in the parent before it is shifted by
			// the source offset. For example, source offset 10 plus child offset 2 gives parent
			// offset 12.
			Coordinates1D.validateRangeContainsRange(0, parsed_field.getSourceLength(), parent_offset, parent_length);
			parent_offset += parsed_field.getSourceOffset();
		}
		
		// The parent may delegate further up the same way.
		DataSource parent_datasource = parent.getSourceAt(parent_offset, parent_length);
		if(parent_datasource != null)
		{
			// The parent returns encoded data, so it is turned back into this field's decoded
			// form.
			parent_datasource = toDecodedForm(parent_datasource);
		}
		return parent_datasource;
	}
	
		/**
		 * If the source already applies our encoding, unwrapping it avoids stacking a decode on an
		 * encode. Otherwise the source is wrapped in the inverse of the encoding.
		 */
		private DataSource toDecodedForm(DataSource parent_datasource)
		{
			if(!(_field instanceof EncodedBinaryFieldData)) return parent_datasource;
			EncodedBinaryFieldData encoded_field =
				(EncodedBinaryFieldData)_field;
			
			// Correctly wrap the new source.
			// If the underlying "datasource" is a transformation that amounts to an
			// undoing of our encoding, we can merely strip of its outer coat.
			// Otherwise, we need to create a new wrapper around it based on our
			// encoding algorithm.
			if(parent_datasource instanceof TransformedDataSource)
			{
				TransformedDataSource transform_source =
					(TransformedDataSource)parent_datasource;
				if(transform_source.getTransformation().equals(encoded_field.getEncoding()))
				{
					return transform_source.getTransformedSource();
				}
			}
			
			return new TransformedDataSource(
				DataSourceInitializer.createAutomaticContext(), parent_datasource,
				encoded_field.getEncoding().invert()
			);
		}
	
	/**
	 * Never returns null. When no source covers the range, DatasourceConflictException is thrown.
	 */
	protected DataSource getSourceAt(final int offset, final int length)
	throws DatasourceConflictException
	{
		// Attempt to opportunistically fetch from our parent, so we don't end up
		// doing any unnecessary encodes:
		{
			DataSource parent_datasource = getSourceAtFromParent(offset, length);
			if(parent_datasource != null) return parent_datasource;
		}
		
		// Fetch our intermediate field and being repartitioning it:
		final DataSource encoded_field_datasource = getCurrentSource(true);
		final DataSource result_datasource;
		
		ByteBuffer field_value = _field.getValue();
		// The whole-value check compares against the value's remaining bytes.
		if(offset == 0 && length == field_value.remaining())
		{
			// Our parent wants the entire value, so return it directly.
			result_datasource = encoded_field_datasource;
		}
		else if(encoded_field_datasource instanceof PartitionableDataSource)
		{
			PartitionableDataSource ds_partitionable = (PartitionableDataSource)encoded_field_datasource;
			
			// If our datasource pre-saves its initial value and it matches what
			// our field thinks its value is... all is well!!
			if(field_value.equals(ds_partitionable.getStartingValue().getValue()))
			{
				// Delegate to our partitionable datasource, but only for the initial value...
				result_datasource = ds_partitionable.getSourceAt(offset, length);
			}
			else
			{
				// The initial value of the datasource does not match what the field is reporting.
				// Logically speaking, this should never happen...
				result_datasource = null;
			}
		}
		else
		{
			// Our datasource does not support partitioning.  We can't really repartition it,
			// so we just bail...
			result_datasource = null;
		}
		
		// If nothing matched, bail:
		if(result_datasource == null)
		{
			throw new DatasourceConflictException();
		}
		
		return result_datasource;
	}
	
	/**
	 * Returns null when the source cannot be split.
	 */
	private static DataSource reduce(DataSource ds_source, int offset, int length)
	{
		if(ds_source instanceof PartitionableDataSource)
		{
			return ((PartitionableDataSource)ds_source).getSourceAt(offset, length);
		}
		
		return null;
	}
	
	@Override
	public DataSource getCurrentSource(boolean decode)
	{
		DataSource source;
		
		// May return null: on a parent conflict, or when the parent's source cannot be reduced.
		// With decode set, the result is converted to decoded form.
		if(_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
		{
			// If our parent is also binary data, ask it for the substring so that it can
			// potentially get the request directly from another source
			BaseBinaryFieldFacade parent = 
				(BaseBinaryFieldFacade)_parent;
			ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
			
			try
			{
				source = parent.getSourceAt(parsed_field.getSourceOffset(), parsed_field.getSourceLength());
			}
			catch(DatasourceConflictException e)
			{
				return null;
			}
		}
		else
		{
			// A non-binary parent is always asked for its decoded source, then cut down to this
			// field's span.
			source = _parent.getCurrentSource(true);
			
			if(_field instanceof ParsedBinaryFieldData)
			{
				ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
				source = reduce(source, parsed_field.getSourceOffset(), parsed_field.getSourceLength());
			}
		}
		
		if(source != null && decode)
		{
			source = toDecodedForm(source);
		}
		
		return source;
	}
	
	@Override
	protected StringFieldFacade convertToStringField()
	{
		// Charset.decode substitutes replacement characters for malformed or unmappable bytes
		// instead of failing.
		BaseStringValueFieldData new_field = new BaseStringValueFieldData(
			getCharset().decode(_field.getValue()).toString()
		);
		
		return new StringFieldFacade(this, FieldFacadeRelativeUID.NULL, null, new_field);
	}
	
	@Override
	protected final BaseBinaryFieldFacade convertToBinaryField()
	{
		return this;
	}
	
	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		// The first parser whose result wraps as a composite wins. Parse errors are skipped, and
		// runtime errors are logged before trying the next parser.
		PARSER_LOOP: for(BinaryParser parser : getParserRegistry().selectParsers(this))
		{
			try
			{
				ParsedBinaryFieldData parsed_field = parser.parse(_field);
				
				// Before spawning a field that is identical to this, make sure that
				// this parser hasn't already done it.
				BaseFieldFacade curfield = this;
				// Walking up the ancestors stops endless nesting. A result is skipped if it is a
				// single-child composite whose child equals an ancestor's data, or if the same
				// parser already produced equal content at an ancestor.
				while(curfield != null)
				{
					FieldData fielddata = curfield.getField();
					if(fielddata != null)
					{
						if(
							parsed_field instanceof CompositeFieldData &&
							(
								(CompositeFieldData)parsed_field
							).getChildren().size() == 1 &&
							CollectionUtils.first(
								(
									(CompositeFieldData)parsed_field
								).getChildren()
							).isContentEqual(fielddata)
						)
						{
							// Already nested.
							continue PARSER_LOOP;
						}
						if(
							parser.equals(curfield.getParser()) &&
							parsed_field.isContentEqual(fielddata)
						)
						{
							continue PARSER_LOOP;
						}
					}
					
					curfield = curfield._parent;
				}
				
				// Parser results must be inside the data that we originated from.
				// Just a sanity check
				if(!Coordinates1D.canRangeContainRange(
					0, getField().getValue().remaining(), parsed_field.getSourceOffset(), parsed_field.getSourceLength()
				))
				{
					Debug.log.out("BaseBinaryFieldFacade.convertToComposite - Parser " + parser + " returned result outside of requested field");
					continue;
				}

				// Filter out any results that we don't understand.  Since composite
				// is the preferred fallback for us even if it doesn't offer great utility...
				// this won't stop us from falling back to composite.
				BaseBinaryFieldFacade result_field = wrapChild(
					FieldFacadeRelativeUID.NULL, null,
					parsed_field
				);
				// The parser is recorded so later walks over ancestors can compare it.
				result_field.setParser(parser);
				if(!(result_field instanceof CompositeFieldFacade))
				{
					Debug.log.out((
						"BaseBinaryFieldFacade.convertToComposite - " +
						"Parser returned non composite result, which is not " +
						"supported at this time (" +
						parser.getName() + ": " +
						result_field.getClass().getCanonicalName() +
					")"
						
					));
					continue;
				}
				
				return (CompositeFieldFacade)result_field;
			}
			catch(ParsingException e)
			{
				continue;
			}
			catch(RuntimeException e)
			{
				Debug.log.out("BaseBinaryFieldFacade: runtime exeption during parse -", e);
			}
		}
		
		return super.convertToComposite();
	}
	
	@Override
	public String getDisplayValue()
	{
		// Fields hosted elsewhere show their host's text.
		if(_self_host != this)
		{
			return _self_host.getDisplayValue();
		}
		
		// TODO: use the character set & decoding specified by the user in their preferences:
		// TODO: MAX_CHARS_TO_DISPLAY should be configurable...
		// TODO: generate proper sequences if final character gets cut off...
		// TODO: replace non-printable characters with * or something similar
		CharsetDecoder char_decoder = getCharset().newDecoder();
		// REPORT stops decoding at the first bad byte sequence, and that point is then marked with
		// an ellipsis.
		char_decoder = char_decoder.onMalformedInput(CodingErrorAction.REPORT);
		char_decoder = char_decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		
		// Attempt to decode the value:
		CharBuffer decoded_value = CharBuffer.allocate(MAX_CHARS_TO_DISPLAY);
		
		{
			CoderResult decode_result = char_decoder.decode(getField().getValue(), decoded_value, true);

			// It is important to flush out the decoder, just in case it has to emit
			// any final bytes into the buffer:
			if(decode_result.isUnderflow())
			{
				decode_result = char_decoder.flush(decoded_value);
			}
			
			// If the input wasn't fully decoded, add in an ellipsis to mark the
			// position (overwriting the last character if the buffer is full):
			if(! decode_result.isUnderflow())
			{
				// With a full buffer the last character is overwritten. For example, 999 decoded
				// characters plus the ellipsis makes 1000.
				if(! decoded_value.hasRemaining())
				{
					decoded_value.position(MAX_CHARS_TO_DISPLAY - 1);
				}
				decoded_value.put(ELLIPSIS_CHARACTER);
			}
		}
		
		// Replace terminating NULL characters with the ellipsis character.
		{
			// Flip makes index 0 the first decoded character, so the reported NUL index is
			// absolute.
			decoded_value.flip();
			int nullpos = StringUtils.positionOf(decoded_value, (char)0);
			if(nullpos >= 0)
			{
				// The absolute put leaves the position alone. For example, with a NUL at index 2,
				// "ab\0cd" shows as "ab…".
				decoded_value.put(nullpos, ELLIPSIS_CHARACTER);
				decoded_value.limit(nullpos+1);
			}
		}
		
		// TODO: check for embedded binary data
		return decoded_value.toString();
	}
	
	/**
	 * Write-side mirror of getSourceAtFromParent. It returns false when it cannot delegate. The
	 * datasource is encoded before being handed up, since the parent holds encoded bytes.
	 */
	private boolean setSourceInParent(int offset, int length, DataSource datasource, DataSourceReplacementConflictHandler conflict_handler)
	{
		if(!(_parent instanceof BaseBinaryFieldFacade)) return false;
		BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
		
		int parent_offset = offset;
		int parent_length = length;
		
		if(_field instanceof EncodedBinaryFieldData)
		{
			// Offset needs to be advanced to reflect the chunk of the parent's data
			// that we actually decoded.
			EncodedBinaryFieldData encoded_field =
				(EncodedBinaryFieldData)_field;
			InvertableTransform encoding = encoded_field.getEncoding();
			if(!(encoding instanceof StreamableTransform)) return false;
			StreamableTransform stream_transform = (StreamableTransform)encoding;
			
			// Generate the intermediate value from the parent's perspective and
			// calculate the regions we need from it.
			ByteBuffer tempview = encoded_field.getSliceOfValue();
			tempview.limit(offset);
			parent_offset = stream_transform.measureTransformedSize(tempview);
			
			tempview.limit(offset+length);
			tempview.position(offset);
			parent_length = stream_transform.measureTransformedSize(tempview);
			
			datasource = configureEncoding(datasource);
		}
		
		if(_field instanceof ParsedBinaryFieldData)
		{
			// Our offsets need to be transformed to reflect the offset into the 
			// parent's value at which we delegate.
			ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
			Coordinates1D.validateRangeContainsRange(0, parsed_field.getSourceLength(), parent_offset, parent_length);
			parent_offset += parsed_field.getSourceOffset();
		}
		
		// Pass the buck to the parent:
		parent.setSourceAt(parent_offset, parent_length, datasource, conflict_handler);
		
		return true;
	}
	
	/**
	 * This is a MUCH MUCH simpler version of setSource which is used to
	 * setSources on field's bundled together via some container.  This
	 * differs in that the offset/length passed in is interpreted directly
	 * instead of as the arguments to a replaceRanges call.  The offset/length
	 * is merely used to bound the sub-datasources actually directly returned
	 * by the regular getSourceAt(int, int) which coallesces the datasources
	 * from directly beneath us.
	 */
	protected void setSourceAt(int offset, int length, DataSource datasource, DataSourceReplacementConflictHandler conflict_handler)
	{
		// See if the child handles this directly:
		if(! (_field instanceof EncodedBinaryFieldData))
		{
			// Only unencoded fields try the parent first; encoded fields always replace inside
			// their own decoded value.
			if(setSourceInParent(offset, length, datasource, conflict_handler)) return;
		}
		
		// Ok, so it really looks like we're doing a replace.  Do it:
		final DataSource result_datasource;
		
		final ByteBuffer field_value = _field.getValue();
		// Replacing the whole value needs no partitioning.
		if(offset == 0 && length == field_value.remaining())
		{
			// Our parent wants to replace the entire value.  This is simple:
			result_datasource = datasource;
		}
		else
		{
			// Get our field object as a datasource (and setup a temporary one on the
			// fly if we can't).
			final DataSource encoded_field_datasource = getCurrentSource(true);
			
			final PartitionableDataSource ds_to_be_replaced;
			if(encoded_field_datasource instanceof PartitionableDataSource)
			{
				PartitionableDataSource partitionable_datasource = (PartitionableDataSource)encoded_field_datasource;
				
				// Optimization to cause parent binary fields to not actually know about what
				// has just changed at the child's level...
				if(encoded_field_datasource instanceof PartitionedDataSource)
				{
					boolean replaced_successfully = setSourceInParent(offset, length, datasource, conflict_handler);
					if(replaced_successfully) return;
				}
				
				ds_to_be_replaced = partitionable_datasource;
			}
			else
			{
				// The current bytes are wrapped so that replaceRegion is available even without a
				// partitionable source.
				ds_to_be_replaced = ByteArrayDataSource.wrapByteBuffer(
					DataSourceInitializer.createAutomaticContext(), field_value
				);
			}
			
			// We need to replace only a section of the underlying datasource's data.
			result_datasource = ds_to_be_replaced.replaceRegion(
				offset, length,
				datasource, new DataSourceReplacementContext(conflict_handler)
			);
		}
		
		// At this point, "result_datasource" contains what we plan to set as our datasource
		// to end up with the final value we're looking for; setSource encodes it
		// where necessary:
		setSource(result_datasource, false, conflict_handler);
	}
	
		/**
		 * Turns a decoded-form datasource into the encoded form the parent stores.
		 */
		private DataSource configureEncoding(DataSource datasource)
		{
			if(!(_field instanceof EncodedBinaryFieldData)) return datasource;
			EncodedBinaryFieldData encoded_field = (EncodedBinaryFieldData)_field;
			
			// You can use the decoded form if you want to set the current field.  If you
			// want the source, you'll get it in the unprocessed form (configured with
			// the decoder).   If you want to change the actual source, you'll have to provide 
			// it already encoded...
			if(datasource instanceof TransformedDataSource)
			{
				TransformedDataSource transform_source =
					(TransformedDataSource)datasource;
				// A source that is just our decoder over encoded data is unwrapped rather than
				// re-encoded.
				if(transform_source.getTransformation().equals(encoded_field.getEncoding().invert()))
				{
					return transform_source.getTransformedSource();
				}
			}
				
			// We can take a short cut if the source data is a constant value and hasn't
			// been manually touched by a user.  We can just encode it on the fly:
			if(
				datasource instanceof ConstantDataSource &&
				AutomatedDataSourceAuthor.class.isInstance(
					DataSourceAnalyzer.getInitialAuthor(datasource)
				) && (
					! (datasource instanceof CompoundDataSource) || 
					((CompoundDataSource)datasource).getReferences().isEmpty()
				)
			)
			{
				try
				{
					// If the datasource represents a unmodified version of our decoded
					// data, just use the raw encoded value.  Otherwise, just encode it 
					// in place...
					ByteBuffer constant_value_to_set =
						(
							(ConstantDataSource)datasource
						).getValue();
					
					final ByteBuffer source_value;
					// An unchanged value reuses the stored encoded bytes, so the recorded bytes
					// are kept rather than re-encoded.
					if(constant_value_to_set.equals(encoded_field.getValue()))
					{
						source_value = encoded_field.getEncodedValue();
					}
					else
					{
						source_value = encoded_field.getEncoding().transform(
							constant_value_to_set
						);
					}
					
					datasource = ByteArrayDataSource.wrapByteBuffer(
						DataSourceInitializer.createCopyContext(datasource),
						source_value
					);
				}
				catch(TransformationException e)
				{
					// The constant value couldn't be encoded.  There's an issue with
					// the source datasource...
					Debug.log.out("BaseBinaryFieldFacade - attempted to preconvert field, "+
						"but constant value could not be encoded", e
					);
					// Encoding failure surfaces as a replacement error, not a checked exception.
					throw new DataSourceReplacementException(e);
				}
			}
			else
			{
				// Just wrap the datasource in our encoding.
				datasource = new TransformedDataSource(
					DataSourceInitializer.createAutomaticContext(), datasource,
					encoded_field.getEncoding()
				);
			}
			
			return datasource;
		}
	
	/**
	 * With encoded false, the datasource is first run through configureEncoding.
	 */
	@Override
	public void setSource(DataSource datasource, boolean encoded, DataSourceReplacementConflictHandler conflict_handler)
	{
		if(!encoded)
		{
			datasource = configureEncoding(datasource);
		}
		
		// If this field is the child of something else in our datasource, we should
		// ask our parent to set us inside itself.
	    if(_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
	    {
	    	BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;
	    	ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
	    	
			parent.setSourceAt(
				parsed_field.getSourceOffset(), parsed_field.getSourceLength(),
				datasource,
				conflict_handler
			);
		}
	    else
	    {
			// Get our field object as a datasource.
			final DataSource encoded_field_datasource = getCurrentSource(false);
			
			// Replacing the entire value.  This is simple:
			DataSourceReplacementContext repl_context = 
				new DataSourceReplacementContext(conflict_handler);
			// Otherwise the entire current encoded source is substituted in one replacement.
			repl_context.substitueReplacement(encoded_field_datasource, datasource);
			applyReplacements(repl_context);
	    }
	}
	
	@Override
	public BinaryValueFieldData getField()
	{
		return _field;
	}
	
	/**
	 * An unknown or illegal charset name is logged, and the JVM default charset is used.
	 */
	public Charset getCharset()
	{
		{
			String name = getTextCharsetName();
			if(name != null)
			{
				try
				{
					return Charset.forName(name);
				}
				catch(IllegalArgumentException e)
				{
					Debug.log.out("Unable to resolve charset name " + name, e);
				}
			}
		}
		
		return Charset.defaultCharset();
	}
	
	/**
	 * Returns the text charset name by checking for a charset starting from
	 * the current field and then recursively checking the containing fields.
	 */
	public String getTextCharsetName()
	{
		String name = getField().getCharsetName();
		if(name != null) return name;
		
		CompositeFieldFacade container = getContainer();
		if(!(container instanceof BaseFieldFacade)) return null;
		BaseBinaryFieldFacade base_binary_container =
			((BaseFieldFacade)container).asBinaryField();
		if(base_binary_container == null) return null;
		
		return base_binary_container.getTextCharsetName();
	}

	/**
	 * Encoded fields never consult the parent, so they always get a placeholder built from their
	 * decoded value.
	 */
	@Override
	public DataSource getRecordedSource()
	{
		DataSource recorded_source = null;
		
		if(!(_field instanceof EncodedBinaryFieldData))
		{
			recorded_source = _parent.getRecordedSource();
			if(_field instanceof ParsedBinaryFieldData)
			{
				if(recorded_source instanceof PartitionableDataSource)
				{
					ParsedBinaryFieldData parsed_field = (ParsedBinaryFieldData)_field;
					recorded_source = ((PartitionableDataSource)recorded_source).getSourceAt(
						parsed_field.getSourceOffset(), parsed_field.getSourceLength()
					);
				}
				else
				{
					recorded_source = null;
				}
			}
		}
		
		if(recorded_source == null)
		{
			// An automatically generated placeholder in case all else fails...
			recorded_source = ByteArrayDataSource.wrapByteBuffer(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
				_field.getSliceOfValue()
			);
		}
		
		return recorded_source;
	}
	
	@Override
	public final BaseBinaryFieldFacade asBinaryField()
	{
		return this;
	}
	
	/**
	 * Values count as equal when both fields share a self host. Otherwise the comparison uses
	 * ByteBuffer.equals, which compares remaining bytes only.
	 */
	@Override
	public boolean isFieldValueEqual(FieldFacade field)
	{
		// Comparing to non BaseFieldFacade will always fail:
		if(!(field instanceof BaseFieldFacade)) return false;
		BaseFieldFacade other_basefield = (BaseFieldFacade)field;
		
		// We compare cross-host'd fields to each other more easily
		// if we transform both to their self hosted form.
		if(_self_host == other_basefield._self_host) return true;
		
		// If we aren't our own self host, our self host might know the answer:
		if(_self_host != this)
		{
			return _self_host.isFieldValueEqual(field);
		}
		
		// Only identical binary field types are equal.  Components are meaningless
		// and so they don't contain any direct equality.
		BaseBinaryFieldFacade other_binaryfield =
			other_basefield.asBinaryField();
		if(other_binaryfield == null) return false;
		
		return
			other_binaryfield.getField().getValue().equals(
				getField().getValue()
			);
	}
	
	private final BinaryValueFieldData _field;
	
	/**
	 * Maximum number of characters to use in the display value.  Remember, it just 
	 * needs to be long enough to fill up the section of a tree that it will
	 * need.  If we go over by a couple characters it adds uncecessary CPU overhead.
	 */
	private final static int MAX_CHARS_TO_DISPLAY = 1000;
	/**
	 * Unicode horizontal ellipsis.
	 */
	private final static char ELLIPSIS_CHARACTER = 0x2026;
	
}
