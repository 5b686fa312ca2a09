/*
 * Presents a binary field value inside a tree of field facades and routes reads and writes of its
 * data source through its binary ancestors. Reads go up the tree: lookupCurrentSource asks the
 * binary parent for its lookup result and takes this parsed field's child from it, caching that
 * child in a soft reference keyed by the parent result. Writes also go up: setSource and
 * setSourceAt turn a region of this value into the parent's coordinates, re-encoding through the
 * field's encoding when there is one, until a field with no binary parent applies the replacement
 * itself. Writes that change the source clear the cached lookup. The value can also be decoded to
 * text, or turned into a composite by trying registered parsers.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementTreeConflictException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionedDataSource;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;
import com.dalvinia.trainer.playback.fields.parsers.BinaryParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;

public class BaseBinaryFieldFacade
extends BaseFieldFacade
{
	/**
	 * Null field data is rejected at once. The field is final, so it is fixed for the facade's
	 * lifetime.
	 */
	public BaseBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, BinaryValueFieldData field)
	{
		super(parent, relative_uid, name);
		if (field == null) throw new NullPointerException("field");
		_field = field;
	}

	protected NameValueBinaryFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, BinaryNameValueFieldData<?> field)
	{
		return new NameValueBinaryFieldFacade(this, relative_uid, name, field);
	}

	protected NameValueAttributeFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, NameValueAttributeFieldData<?> field)
	{
		return new NameValueAttributeFieldFacade(this, relative_uid, name, field);
	}

	/**
	 * Chooses the facade subclass by testing the data's runtime type in this order, so data
	 * matching several of these types gets the first match. For example, list data that is also
	 * name-value data becomes a ListBinaryFieldFacade. Any other parsed data gets a plain
	 * BaseBinaryFieldFacade.
	 */
	protected BaseBinaryFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name, ParsedBinaryFieldData field)
	{
		if (field instanceof BinaryListFieldData) return new ListBinaryFieldFacade(this, relative_uid, name, (BinaryListFieldData)field);
		else if (field instanceof FileUploadFieldData) return new FileUploadFieldFacade(this, relative_uid, name, (FileUploadFieldData)field);
		else if (field instanceof NameValueAttributeFieldData) return wrapChild(relative_uid, name, (NameValueAttributeFieldData<?>)field);
		else if (field instanceof BinaryNameValueFieldData) return wrapChild(relative_uid, name, (BinaryNameValueFieldData<?>)field);
		else if (field instanceof ParsedComponentFieldData) return new ComponentBinaryFieldFacade(this, relative_uid, name, (ParsedComponentFieldData)field);
		else return new BaseBinaryFieldFacade(this, relative_uid, name, field);
	}

	/**
	 * The recursion stops at the first ancestor that is not binary or whose field is not parsed,
	 * which yields OVERLAPPED_RESULT. Each level reuses its cached child only while the parent
	 * result is the same one it was computed from, so a changed parent result forces a fresh
	 * getChild.
	 */
	protected DatasourceLookupResult lookupCurrentSource()
	{
		if (_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
		{
			DatasourceLookupResult parent_lookup = ((BaseBinaryFieldFacade)_parent).lookupCurrentSource();
			DatasourceLookupResult child = lookupCachedResult(parent_lookup);
			if (child == null)
			{
				child = parent_lookup.getChild((ParsedBinaryFieldData)_field);
				cacheLookupResult(parent_lookup, child);
			}
			return child;
		}
		else
		{
			return DatasourceLookupResult.OVERLAPPED_RESULT;
		}
	}

	/**
	 * Returns null, meaning a cache miss, when the debug flag disables caching, when nothing has
	 * been cached, when the garbage collector has cleared the soft reference, or when the
	 * identifier no longer matches.
	 */
	protected DatasourceLookupResult lookupCachedResult(Object identifier)
	{
		if (DEBUG_DISABLE_CACHED_LOOKUPS) return null;
		Reference<CachedDatasourceLookupResult> ref = _last_lookup;
		if (ref == null) return null;
		CachedDatasourceLookupResult result = ref.get();
		if (result == null) return null;
		if (result.validate(identifier)) return result._cached_result;
		return null;
	}

	/**
	 * Only the most recent lookup is kept; each call replaces the previous entry.
	 */
	protected void cacheLookupResult(Object ident, DatasourceLookupResult result)
		{ _last_lookup = new SoftReference<CachedDatasourceLookupResult>(new CachedDatasourceLookupResult(ident, result)); }

	/**
	 * Volatile, so a reset to null by a write on one thread is seen by lookups on other threads.
	 * It is soft, so the cached result may be reclaimed under memory pressure.
	 */
	private volatile Reference<CachedDatasourceLookupResult> _last_lookup;

	private static class CachedDatasourceLookupResult
	{
		CachedDatasourceLookupResult(Object id, DatasourceLookupResult child)
		{
			_result_identifier = id;
			_cached_result = child;
		}

		/**
		 * A data source identifier must be the very same instance. Any other identifier matches
		 * through equals, which is called on the incoming id.
		 */
		public boolean validate(Object id)
		{
			// Detect identity request: object identifies cached object or else matches on equality.
			if (_result_identifier instanceof DataSource)
			{
				if (_result_identifier == id) return true;
				else return false;
			}
			else return id.equals(_result_identifier);
		}

		private final Object _result_identifier;
		final DatasourceLookupResult _cached_result;
	}

	@Override
	public final DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		// With a binary parent, references the replacement context marks as owned by the parent
		// (relative to this field's local identity) are removed using exact-match conflict
		// handling. A null result is returned as it is.
		DataSource result = lookupCurrentSource().getValue(hide_parent_encoding);
		if (_parent instanceof BaseBinaryFieldFacade)
		{
			// Drop references owned by the parent of this field from the result
			DataSourceReplacementContext context = new DataSourceReplacementContext<>(
					DataSourceReplacementContext.removeIfOwnedByParent(getLocalIdentity()),
					DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, DataSourceRemovalContext.fromFieldFacade(this));
			if (result != null) result = result.replaceReferences(context);
		}
		return result;
	}

	@Override
	protected StringFieldFacade convertToStringField()
	{
		// Decodes the whole value with the charset from getTextCharsetName, which falls back
		// through the ancestors. The result is a string field with a NULL relative uid and no
		// name.
		return new StringFieldFacade(
				this, FieldFacadeRelativeUID.NULL, null
				,new BaseStringValueFieldData(getCharset().decode(_field.getValue()).toString()));
	}

	@Override
	protected final BaseBinaryFieldFacade convertToBinaryField()
	{
		return this;
	}

	@Override
	protected CompositeFieldFacade convertToComposite()
	{
		return convertToComposite(_field);
	}

	/**
	 * Tries the parsers the registry selects for this facade, in order, and returns the first
	 * composite result that passes two checks: its range fits inside this value, and no ancestor
	 * shows it to be a repeat of an earlier parse. A ParsingException silently moves on to the
	 * next parser. A RuntimeException is logged and also moves on.
	 */
	protected CompositeFieldFacade convertToComposite(BinaryValueFieldData field)
	{
		for(BinaryParser parser : getParserRegistry().selectParsers(this))
			try
			{
				ParsedBinaryFieldData parsed = parser.parse(field);
				// Parser can claim conversion - verify this is not the same parser as previously applied along this tree path
				BaseFieldFacade preparsed = this;
				// The labelled loop walks from this facade up to the root. Breaking out rejects
				// this parser's result. Walking past the root (preparsed becomes null) means no
				// ancestor matched, and only then is the result accepted.
				search_ancestors : do {
					if (preparsed == null)
					{
						if (
								Coordinates1D.canRangeContainRange(
										0, getField().getValue().remaining(),
										parsed.getSourceOffset(), parsed.getSourceLength()))
						{
							BaseBinaryFieldFacade reparsed = wrapChild(
									FieldFacadeRelativeUID.NULL, null, parsed);
							// The parser is recorded on the new facade so that conversions beneath
							// it can recognise it in the ancestor check below.
							reparsed.setParser(parser);
							if (reparsed instanceof CompositeFieldFacade)
								return (CompositeFieldFacade)reparsed;
							else Debug.log.out(
									"BaseBinaryFieldFacade.convertToComposite - Parser returned non composite result, " +
									"which is not supported at this time (" +
									parser.getName() + ": " +
									reparsed.getClass().getCanonicalName() + ")");
						}
						else Debug.log.out(
								"BaseBinaryFieldFacade.convertToComposite - Parser " + parser + " returned result outside of requested field");
						break search_ancestors;
					}

					FieldData compdata = preparsed.getField();
					if (compdata != null)
					{
						if (parsed instanceof CompositeFieldData)
						{
							Collection<? extends ParsedBinaryFieldData> children =
									((CompositeFieldData)parsed).getChildren();
							// A composite whose only child has the same content as an ancestor's
							// data would just wrap that same content again.
							if (children.size() == 1 &&
									CollectionUtils.first(children).isContentEqual(compdata))
										break search_ancestors;
						}
						Parser preparser = preparsed.getParser();
						// The same parser giving the same content as an ancestor would nest the
						// same parse again.
						if (parser.equals(preparser) && parsed.isContentEqual(compdata))
								break search_ancestors;
					}
					preparsed = preparsed._parent;
				} while (true);
			}
			catch (ParsingException e) { /*Ignore - try next parser*/ }
			catch (RuntimeException e)
			{
				Debug.log.out("BaseBinaryFieldFacade: runtime exeption during parse -", e);
			}

		// Reached when no parser produced an acceptable composite.
		return super.convertToComposite();
	}

	@Override
	public String getDisplayValue()
	{
		// When _self_host is another facade, the display value comes from that facade.
		if (_self_host != this) return _self_host.getDisplayValue();

		// REPORT makes decoding stop at the first malformed or unmappable input instead of
		// substituting characters.
		CharsetDecoder decoder = getCharset().newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);

		// Output is capped at 1000 characters. An overflow of this buffer or a decoding error ends
		// decoding early.
		CharBuffer txtbuffer = CharBuffer.allocate(1000);
		CoderResult completion = decoder.decode(getField().getValue(), txtbuffer, true);
		if (completion.isUnderflow())
			completion = decoder.flush(txtbuffer);
		// Any result other than underflow means the text was cut short, and an ellipsis marks
		// this. If the buffer is full, position 999 makes the ellipsis overwrite the last
		// character so it fits. For example, 5000 ASCII bytes display as 999 characters and the
		// ellipsis.
		if (!completion.isUnderflow())
		{
			if (!txtbuffer.hasRemaining())
				txtbuffer.position(999);
			txtbuffer.put('\u2026');
		}
		txtbuffer.flip();
		// Text from the first NUL onward is replaced by a single ellipsis, so "ab\0cd" displays as
		// "ab…". The absolute put leaves the limit alone, so the limit is then cut to just after
		// it.
		int nidx = StringUtils.positionOf(txtbuffer, (char)0);
		if (nidx >= 0)
		{
			txtbuffer.put(nidx, '\u2026');
			txtbuffer.limit(nidx + 1);
		}
		return txtbuffer.toString();
	}

	/**
	 * Maps the region [offset, offset+length) of this value into the parent's coordinates and
	 * forwards the write to the parent's setSourceAt. Returns false when the parent is not binary,
	 * or when the encoding cannot measure sizes in the write direction, so the caller applies the
	 * write itself.
	 */
	private boolean setSourceInParent(
			int offset, int length, DataSource source, DataSourceReplacementConflictHandler replacementMode)
	{
		if (!(_parent instanceof BaseBinaryFieldFacade)) return false;
		BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade)_parent;

		int parentoffset = offset, parentlength = length;

		if (_field instanceof EncodedBinaryFieldData)
		{
			EncodedBinaryFieldData field = (EncodedBinaryFieldData)_field;
			Transform encoding = field.getEncoding();
			if (!(encoding instanceof WriteStreamableTransform)) return false;
			WriteStreamableTransform streamencoding = (WriteStreamableTransform)encoding;

			// Decoded coordinates are mapped to encoded ones by measuring the encoded size of the
			// prefix and of the region. For an encoding that emitted two bytes per input byte,
			// decoded offset 3 and length 2 would become encoded offset 6 and length 4. The source
			// is also re-encoded, so the parent receives bytes in its own form.
			ByteBuffer bb = field.getSliceOfValue();

			bb.limit(offset);
			parentoffset = streamencoding.measureTransformedSize(bb);

			bb.limit(offset + length);
			bb.position(offset);
			parentlength = streamencoding.measureTransformedSize(bb);

			source = configureEncoding(source);
		}

		if (_field instanceof ParsedBinaryFieldData)
		{
			ParsedBinaryFieldData field = (ParsedBinaryFieldData)_field;

			// The mapped range must lie within this field's extent in the parent. It is then
			// shifted by the field's source offset: a field at source offset 100 with local offset
			// 4 writes at parent offset 104.
			Coordinates1D.validateRangeContainsRange(
					0, field.getSourceLength(),
					parentoffset, parentlength);

			parentoffset += field.getSourceOffset();
		}

		parent.setSourceAt(parentoffset, parentlength, source, replacementMode);
		return true;
	}

	/**
	 * Replaces a region of this value with the given source. Non-encoded fields first offer the
	 * write to the parent. Otherwise a write of the whole value uses the source directly. A
	 * partial write is spliced into the current partitionable source, or into a byte-array wrap of
	 * the value, and the whole result goes through setSource.
	 */
	protected void setSourceAt(
			int offset, int length, DataSource source, DataSourceReplacementConflictHandler replacementMode)
	{
		// Encoded fields skip this step: the splice is done here in decoded form, and setSource
		// then re-encodes the whole value and forwards it to the parent.
		if (!(_field instanceof EncodedBinaryFieldData))
			if (setSourceInParent(offset, length, source, replacementMode)) return;

		DataSource replacementsource = source;

		ByteBuffer value = _field.getValue();
		if (offset != 0 || length != value.remaining())
		{

			DataSource base_source = getCurrentSource(true);
			PartitionableDataSource replacable;
			if (base_source instanceof PartitionableDataSource)
			{
				// For a partitioned current source, the write is offered to the parent once more.
				// The region is replaced here only if the parent declines.
				if (base_source instanceof PartitionedDataSource)
					if (setSourceInParent(offset, length, source, replacementMode)) return;

				replacable = (PartitionableDataSource)base_source;
			}
			else replacable = ByteArrayDataSource.wrapByteBuffer(DataSourceInitializer.createAutomaticContext(), value);

			int replacableLength = 0;
			if (replacable instanceof PartitionableDataSource)
			{
				PartitionableDataSource<?> r = (PartitionableDataSource<?>)replacable;
				replacableLength = r.getLength();
			}

			// Negative coordinates are rejected. Ranges past the end are clamped: with source
			// length 10, offset 8 and length 5 becomes length 2, and offset 12 and length 3
			// becomes offset 10 and length 0, an insertion at the end.
			if (offset < 0 || length < 0) throw new DataSourceReplacementException("Invalid coordinates: offset=" + offset + ", length=" + length);
			// Clamp coordinates that reach past the end of the data source
			if (offset + length > replacableLength)
			{
				if (offset >= replacableLength) { offset = replacableLength; length = 0; } else length = replacableLength - offset;
				Debug.log.out("BaseBinaryFieldFacade.setSourceAt - adjusted coordinates due to data source modification: " +
						"original=[" +
							(offset + length > replacableLength ? (offset + length - replacableLength) : offset) +
							":" +
							(offset + length > replacableLength ? (offset + length) : length) + "], " +
						"adjusted=[" + offset + ":" + length + "], " +
						"data_source_length=" + replacableLength);
			}
			// replaceRegion returns the whole new value, which setSource then encodes and stores.
			replacementsource = replacable.replaceRegion(offset, length, source, new DataSourceReplacementContext(replacementMode));
		}

		setSource(replacementsource, false, replacementMode);
	}

	/**
	 * Gives a source that yields this field's encoded form. Non-encoded fields pass the source
	 * through unchanged. A transformed source whose transformation equals the encoding's inverse
	 * is unwrapped to its underlying source. An eligible constant is encoded right away. Anything
	 * else is wrapped in a TransformedDataSource that encodes lazily.
	 */
	protected DataSource configureEncoding(DataSource source)
	{
		if (!(_field instanceof EncodedBinaryFieldData))
			return source;

		EncodedBinaryFieldData field = (EncodedBinaryFieldData)_field;

		// Special case - if this value is actually just a decoded source, return it's root, rather than decode again.
		// Also verifies the encoding is identical.
		if(source instanceof TransformedDataSource)
		{
			TransformedDataSource<?> transformer = (TransformedDataSource<?>)source;
			if (transformer.getTransformation().equals(field.getEncoding().invert()))
				return transformer.getTransformedSource();
		}

		if (source instanceof ConstantDataSource)
		{
			ConstantDataSource cds = (ConstantDataSource)source;

			if(canPreEncode(cds))
			{
				try
				{
					ByteBuffer decodedvalue = cds.getValue();
					ByteBuffer encodedvalue;
					// If the constant equals the current decoded value, the stored encoded bytes
					// are reused instead of transforming again.
					if (decodedvalue.equals(field.getValue()))
						encodedvalue = field.getEncodedValue();
					else encodedvalue = field.getEncoding().transform(decodedvalue);

					return ByteArrayDataSource.wrapByteBuffer(
							DataSourceInitializer.createCopyContext(source), encodedvalue);
				}
				catch (TransformationException te)
				{
					Debug.log.out("BaseBinaryFieldFacade - attempted to preconvert field, but constant value could not be encoded", te);
					// An encoding failure is logged and then rethrown as a replacement failure, so
					// the write is aborted.
					throw new DataSourceReplacementException(te);
				}
			}
		}

		return new TransformedDataSource<>(
				DataSourceInitializer.createAutomaticContext(), source, field.getEncoding());
	}

	/**
	 * True only when the constant's initial author is automated and, if it is compound, it holds
	 * no references to other sources.
	 */
	private static boolean canPreEncode(ConstantDataSource cds)
	{
		// Only automated sources are encoded up front.
		if (!(DataSourceAnalyzer.getInitialAuthor(cds) instanceof AutomatedDataSourceAuthor)) return false;

		// Reference to other data sources, skip conversion.
		if (cds instanceof CompoundDataSource)
			{
			CompoundDataSource compound = (CompoundDataSource)cds;
			if (!compound.getReferences().isEmpty())
				return false;
			}

		return true;
	}

	/**
	 * override_parent_encoding true means the source is already in encoded form. A parsed child of
	 * a binary parent writes into the parent at the field's source range, then drops its cached
	 * lookup. Any other field substitutes the new source for its current source at this level.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		// Apply field encode/decode transform - do not apply if caller is letting parent handle this.
		if (!override_parent_encoding) source = configureEncoding(source);

		if (_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
		{
			ParsedBinaryFieldData field = (ParsedBinaryFieldData)_field;
			((BaseBinaryFieldFacade)_parent).setSourceAt(field.getSourceOffset(), field.getSourceLength(), source, replacementMode);
			_last_lookup = null;
		}
		else
			{
			DataSource restore_source = null, currentsource;
			FieldFacade restore_field = null;
			currentsource = getCurrentSource(false);
			try
				{
				if (currentsource == null)
					{
					// Tree conflict: remember the root's current source, then reset the parent to its
					// recorded source so this field is re-evaluated. If the replacement fails, the root
					// is restored in the finally block below.
					if (!replacementMode.canResolveTreeConflict(this))
						throw new DataSourceReplacementTreeConflictException(this);
					restore_field = FieldFacades.getRoot(this);
					restore_source = restore_field.getCurrentSource(false);
					if (restore_source == null)
						throw new DataSourceReplacementException(TextFactory.getText("DataSourceReplacementConflict.tree_conflict_parent_unresolvable"));
					// Force parent to re-evaluate this node's value
					{ FieldFacade parent = getParent();
					parent.setSource(parent.getRecordedSource(), false, replacementMode); }

					currentsource = getCurrentSource(false);
					if (currentsource == null)
						throw new DataSourceReplacementException(TextFactory.getText("DataSourceReplacementConflict.tree_conflict_no_resolve"));

					}

				DataSourceReplacementContext context = new DataSourceReplacementContext<>(replacementMode);
				context.substitueReplacement(currentsource, source);
				applyReplacements(context);

				// Clearing these marks success, so the finally block leaves the root alone. If an
				// exception escapes, they stay set and the root is restored with REPLACE_ALL. The
				// override flag is true there so the saved source is not encoded again.
				restore_source = null;
				restore_field = null;
				}
			finally
				{
				if (restore_source != null && restore_field != null)
					// Restore the root field to prior state using dedicated full replacement flag
					restore_field.setSource(restore_source, true,
							DataSourceReplacementConflictHandler.REPLACE_ALL);
				}
			}
	}

	@Override
	protected void applyReplacements(DataSourceReplacementContext context)
	{
		super.applyReplacements(context);
		// The cached lookup may describe the source as it was before the replacement, so it is
		// discarded.
		_last_lookup = null;
	}

	@Override
	public BinaryValueFieldData getField() { return _field; }

	private final BinaryValueFieldData _field;

	public Charset getCharset()
	{
		return ContentDecoder.lookupCharsetForConversion(getTextCharsetName());
	}

	/**
	 * Uses the field's own charset name, or else the nearest binary ancestor's, which itself
	 * checks further up. Non-binary ancestors are skipped. Returns null when no binary ancestor
	 * names a charset.
	 */
	public String getTextCharsetName()
	{
		String name = getField().getCharsetName();
		if (name != null) return name;
		else
			for(BaseFieldFacade ff = _parent; ff != null; ff = ff._parent)
				if (ff instanceof BaseBinaryFieldFacade)
					return ((BaseBinaryFieldFacade)ff).getTextCharsetName();
		return null;
	}

	@Override
	public DataSource getRecordedSource()
	{
		// Non-encoded fields derive the recorded source from the parent's recorded source: a
		// parsed field cuts out its source range when the parent's source is partitionable, and
		// otherwise gets nothing. Encoded fields, and any case that gives null, fall back to a new
		// source over a slice of the current value, authored as Recorded.
		if (!(_field instanceof EncodedBinaryFieldData))
		{
			DataSource source = _parent.getRecordedSource();
			if (_field instanceof ParsedBinaryFieldData)
				if(source instanceof PartitionableDataSource)
				{
					ParsedBinaryFieldData field = (ParsedBinaryFieldData)_field;
					source = ((PartitionableDataSource<?>)source).getSourceAt(field.getSourceOffset(), field.getSourceLength());
				}
				else source = null;

			if (source != null) return source;
		}

		return ByteArrayDataSource.wrapByteBuffer(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
				_field.getSliceOfValue());
	}

	@Override
	public final BaseBinaryFieldFacade asBinaryField() { return this; }

	/**
	 * When true, lookupCachedResult always misses, so every lookup is computed again.
	 */
	private static boolean DEBUG_DISABLE_CACHED_LOOKUPS = false;
}
