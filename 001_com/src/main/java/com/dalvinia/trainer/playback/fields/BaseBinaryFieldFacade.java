/*
 * Resolves and replaces the data source behind a binary field in the facade tree, and turns its
 * bytes into a text preview or a parsed composite. Reads run bottom-up: lookupCurrentSource
 * recurses to the parent first and derives the child result from the parent's result. That child
 * result is cached in _last_lookup against the parent's result object. Writes run the same way:
 * setSource and setSourceAt shift a field's offset and length into parent coordinates, passing
 * through any streamable encoding, until a field can substitute its whole source. setSource and
 * applyReplacements then clear the cache so the next read recomputes.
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

public class BaseBinaryFieldFacade extends BaseFieldFacade
{
	/**
	 * When true, lookupCachedResult always misses, so every lookup is rebuilt from the parent.
	 */
	private static boolean DEBUG_DISABLE_CACHED_LOOKUPS = false;

	/**
	 * Holds one cached child lookup keyed by the parent result it came from; the soft reference
	 * lets the collector drop it, and volatile lets readers see the latest entry without locking.
	 */
	private volatile Reference<CachedDatasourceLookupResult> _last_lookup;
	private final BinaryValueFieldData _field;

	public BaseBinaryFieldFacade(final BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid,
			final String name, final BinaryValueFieldData field)
	{
		super(parent, relative_uid, name);
		if (field == null)
		{
			throw new NullPointerException("field");
		}
		_field = field;
	}

	protected NameValueBinaryFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name,
			BinaryNameValueFieldData<?> field)
	{
		return new NameValueBinaryFieldFacade(this, relative_uid, name, field);
	}

	protected NameValueAttributeFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name,
			NameValueAttributeFieldData<?> field)
	{
		return new NameValueAttributeFieldFacade(this, relative_uid, name, field);
	}

	/**
	 * Types are tested in order, so a field matching several of them gets the first matching
	 * facade; anything unmatched becomes a plain BaseBinaryFieldFacade.
	 */
	protected BaseBinaryFieldFacade wrapChild(FieldFacadeRelativeUID relative_uid, String name,
			ParsedBinaryFieldData field)
	{
		if (field instanceof BinaryListFieldData)
		{
			return new ListBinaryFieldFacade(this, relative_uid, name, (BinaryListFieldData) field);
		}
		if (field instanceof FileUploadFieldData)
		{
			return new FileUploadFieldFacade(this, relative_uid, name, (FileUploadFieldData) field);
		}
		if (field instanceof NameValueAttributeFieldData)
		{
			return wrapChild(relative_uid, name, (NameValueAttributeFieldData<?>) field);
		}
		if (field instanceof BinaryNameValueFieldData)
		{
			return wrapChild(relative_uid, name, (BinaryNameValueFieldData<?>) field);
		}
		if (field instanceof ParsedComponentFieldData)
		{
			return new ComponentBinaryFieldFacade(this, relative_uid, name, (ParsedComponentFieldData) field);
		}
		return new BaseBinaryFieldFacade(this, relative_uid, name, field);
	}

	/**
	 * Only a parsed child of a binary parent can be located inside the parent's result; any other
	 * field reports OVERLAPPED_RESULT. The recursion reaches the root on every call, but each
	 * level reuses its cached child while the parent yields the same result.
	 */
	protected DatasourceLookupResult lookupCurrentSource()
	{
		if (_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
		{
			final DatasourceLookupResult parent_lookup = ((BaseBinaryFieldFacade) _parent).lookupCurrentSource();
			// The parent's lookup result is the cache key, so a new parent result makes the cached
			// entry stale.
			DatasourceLookupResult child = lookupCachedResult(parent_lookup);
			if (child == null)
			{
				child = parent_lookup.getChild((ParsedBinaryFieldData) _field);
				cacheLookupResult(parent_lookup, child);
			}
			return child;
		}
		return DatasourceLookupResult.OVERLAPPED_RESULT;
	}

	/**
	 * Returns null when caching is disabled, nothing is cached, the soft reference was cleared, or
	 * the entry was built for a different identifier.
	 */
	protected DatasourceLookupResult lookupCachedResult(Object identifier)
	{
		if (DEBUG_DISABLE_CACHED_LOOKUPS)
		{
			return null;
		}
		final Reference<CachedDatasourceLookupResult> ref = _last_lookup;
		if (ref == null)
		{
			return null;
		}
		final CachedDatasourceLookupResult result = ref.get();
		if (result == null)
		{
			return null;
		}
		if (result.validate(identifier))
		{
			return result._cached_result;
		}
		return null;
	}

	protected void cacheLookupResult(Object ident, DatasourceLookupResult result)
	{
		_last_lookup = new SoftReference<CachedDatasourceLookupResult>(new CachedDatasourceLookupResult(ident, result));
	}

	private static class CachedDatasourceLookupResult
	{
		private final Object _result_identifier;
		final DatasourceLookupResult _cached_result;

		CachedDatasourceLookupResult(Object id, DatasourceLookupResult child)
		{
			_result_identifier = id;
			_cached_result = child;
		}

		/**
		 * A DataSource key must be the identical object; any other key is compared with the
		 * argument's equals.
		 */
		public boolean validate(Object id)
		{
			if (_result_identifier instanceof DataSource)
			{
				return _result_identifier == id;
			}
			return id.equals(_result_identifier);
		}
	}

	/**
	 * The looked-up source of a nested field is passed through replaceReferences, using a context
	 * built from removeIfOwnedByParent(getLocalIdentity()) with REPLACE_EXACT_MATCH. A null result
	 * is returned untouched.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public final DataSource getCurrentSource(boolean hide_parent_encoding)
	{
		DataSource result = lookupCurrentSource().getValue(hide_parent_encoding);
		if (_parent instanceof BaseBinaryFieldFacade)
		{
			final DataSourceReplacementContext context = new DataSourceReplacementContext(
					DataSourceReplacementContext.removeIfOwnedByParent(getLocalIdentity()),
					DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, DataSourceRemovalContext
							.fromFieldFacade(this));
			if (result != null)
			{
				result = result.replaceReferences(context);
			}
		}
		return result;
	}

	@Override
	protected StringFieldFacade convertToStringField()
	{
		// Decodes the whole value with the resolved charset, unlike getDisplayValue, which stops
		// at 1000 characters.
		return new StringFieldFacade(this, FieldFacadeRelativeUID.NULL, null, new BaseStringValueFieldData(
				getCharset().decode(_field.getValue()).toString()));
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
	 * Tries each parser the registry selects for this field, in order, and returns the first
	 * result whose facade is composite. It skips results that would reproduce this field or an
	 * ancestor, which would otherwise let a field be re-parsed into itself endlessly. If no parser
	 * qualifies it falls back to the superclass.
	 */
	protected CompositeFieldFacade convertToComposite(final BinaryValueFieldData field)
	{
		preparser_loop: for (final BinaryParser parser : getParserRegistry().selectParsers(this))
		{
			ParsedBinaryFieldData parsed;
			try
			{
				parsed = parser.parse(field);
				// Walks from this facade up through every ancestor, comparing the new parse with
				// each one's field data.
				for (BaseFieldFacade preparsed = this; preparsed != null; preparsed = preparsed._parent)
				{
					FieldData compdata = preparsed.getField();
					if (compdata != null)
					{
						if (parsed instanceof CompositeFieldData)
						{
							Collection<? extends ParsedBinaryFieldData> children = ((CompositeFieldData) parsed)
									.getChildren();
							// For example, a parser that wraps the whole value as the single child
							// of a composite just yields the same field again, so that parser is
							// skipped.
							if (children.size() == 1
									&& CollectionUtils.first(children).isContentEqual(compdata))
							{
								continue preparser_loop;
							}
						}
						Parser preparser = preparsed.getParser();
						if (parser.equals(preparser))
						{
							if (parsed.isContentEqual(compdata))
							{
								continue preparser_loop;
							}
						}
					}
				}
				// The parsed range must lie inside this field's value; for a 10-byte value, offset
				// 8 with length 4 ends at 12 and is rejected.
				if (!Coordinates1D.canRangeContainRange(0, getField().getValue().remaining(),
						parsed.getSourceOffset(), parsed.getSourceLength()))
				{
					Debug.log
							.out("BaseBinaryFieldFacade.convertToComposite - Parser " + parser + " returned result outside of requested field");
					continue;
				}
				// The parser is recorded on the new facade, so later conversions below it can
				// compare against it via getParser.
				final BaseBinaryFieldFacade reparsed = wrapChild(FieldFacadeRelativeUID.NULL, null, parsed);
				reparsed.setParser(parser);
				if (reparsed instanceof CompositeFieldFacade)
				{
					return (CompositeFieldFacade) reparsed;
				}
				else
				{
					Debug.log
							.out("BaseBinaryFieldFacade.convertToComposite - Parser returned non composite result, which is not supported at this time ("
									+ parser.getName() + ": " + reparsed.getClass().getCanonicalName() + ")");
				}
			}
			catch (final ParsingException e)
			{
				// parse did not yield composite, okay
			}
			catch (final RuntimeException e)
			{
				// A runtime failure inside one parser is logged and the loop moves on to the next
				// parser.
				Debug.log.out("BaseBinaryFieldFacade: runtime exeption during parse -", e);
			}
		}
		return super.convertToComposite();
	}

	/**
	 * Builds a preview of at most 1000 characters. Decoding stops at malformed or unmappable input
	 * because both actions are REPORT. Output is then cut at the first NUL, so bytes "ab\0cd"
	 * display as "ab…".
	 */
	@Override
	public String getDisplayValue()
	{
		if (_self_host != this)
		{
			return _self_host.getDisplayValue();
		}
		final CharsetDecoder decoder = getCharset().newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		final CharBuffer txtbuffer = CharBuffer.allocate(1000);
		CoderResult completion = decoder.decode(getField().getValue(), txtbuffer, true);
		// flush is only valid once all input has been consumed, which an underflow result signals.
		if (completion.isUnderflow())
		{
			completion = decoder.flush(txtbuffer);
		}
		// Any other result means either overflow past 1000 characters or bad input, and both are
		// marked with a trailing ellipsis.
		if (!(completion.isUnderflow()))
		{
			if (!(txtbuffer.hasRemaining()))
			{
				// With the buffer full, moving to 999 makes the ellipsis overwrite the last
				// character instead of overflowing.
				txtbuffer.position(999);
			}
			txtbuffer.put('\u2026');
		}
		txtbuffer.flip();
		// A negative index means there is no NUL; otherwise the NUL becomes the ellipsis and the
		// limit ends just after it.
		final int nidx = StringUtils.positionOf(txtbuffer, '\0');
		if (nidx >= 0)
		{
			txtbuffer.put(nidx, '\u2026');
			txtbuffer.limit(nidx + 1);
		}
		return txtbuffer.toString();
	}

	/**
	 * if this field is a non-flattenable child of a field with a partitionable source, then set the combined partition
	 * of the parent's source.
	 *
	 * @param offset
	 *            - offset of this partition in field
	 * @param length
	 *            - length of partition
	 * @param source
	 *            - new data source
	 * @return true if succeeded, false if similar setter in parent isn't available
	 */
	private boolean setSourceInParent(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (!(_parent instanceof BaseBinaryFieldFacade))
		{
			return false;
		}
		BaseBinaryFieldFacade parent = (BaseBinaryFieldFacade) _parent;
		int parentoffset = offset;
		int parentlength = length;
		// Offsets given in decoded bytes are turned into encoded ones by measuring the encoded
		// size of the prefix and of the region. For an encoding that doubles each byte, offset 3
		// and length 2 become 6 and 4.
		if (_field instanceof EncodedBinaryFieldData)
		{
			EncodedBinaryFieldData field = (EncodedBinaryFieldData) _field;
			final Transform encoding = field.getEncoding();
			// Without a streamable encoding the offsets cannot be mapped, so the caller must
			// replace the region locally.
			if (!(encoding instanceof WriteStreamableTransform))
			{
				return false;
			}
			final WriteStreamableTransform streamencoding = (WriteStreamableTransform) encoding;
			final ByteBuffer bb = field.getSliceOfValue();
			bb.limit(offset);
			parentoffset = streamencoding.measureTransformedSize(bb);
			// The limit is widened before the position moves because Buffer.position rejects a
			// value past the current limit.
			bb.limit(offset + length);
			bb.position(offset);
			parentlength = streamencoding.measureTransformedSize(bb);
			source = configureEncoding(source);
		}
		if (_field instanceof ParsedBinaryFieldData)
		{
			final ParsedBinaryFieldData field = (ParsedBinaryFieldData) _field;
			// The region is checked against this child's extent, then shifted by the child's start
			// inside the parent.
			Coordinates1D.validateRangeContainsRange(0, field.getSourceLength(), parentoffset, parentlength);
			parentoffset += field.getSourceOffset();
		}
		// The parent may delegate further up in turn, so the write lands at the highest binary
		// ancestor that accepts it.
		parent.setSourceAt(parentoffset, parentlength, source, replacementMode);
		return true;
	}

	protected void setSourceAt(int offset, int length, DataSource source,
			DataSourceReplacementConflictHandler replacementMode)
	{
		// Encoded fields skip this first delegation; they only get a second chance below, when
		// their source is a PartitionedDataSource.
		if (!(_field instanceof EncodedBinaryFieldData) && setSourceInParent(offset, length, source, replacementMode))
		{
			return;
		}

		DataSource replacementsource = source;
		ByteBuffer value = _field.getValue();
		// A write covering the whole value is set directly. A partial write is spliced into the
		// current source if it is partitionable, or otherwise into a byte-array source over the
		// current value.
		if (offset != 0 || length != value.remaining())
		{
			DataSource base_source = getCurrentSource(true);
			final PartitionableDataSource replacable;
			if (base_source instanceof PartitionableDataSource)
			{
				if (base_source instanceof PartitionedDataSource
						&& setSourceInParent(offset, length, source, replacementMode))
				{
					return;
				}
				replacable = (PartitionableDataSource) base_source;
			}
			else
			{
				replacable = ByteArrayDataSource.wrapByteBuffer(DataSourceInitializer.createAutomaticContext(), value);
			}
			replacementsource = replacable.replaceRegion(offset, length, source,
					new DataSourceReplacementContext(replacementMode));
		}
		// override_parent_encoding is false, so setSource re-applies this field's encoding to the
		// spliced result.
		setSource(replacementsource, false, replacementMode);
	}

	/**
	 * Wraps a decoded-side source so it yields this field's encoded bytes. A source that already
	 * applies the inverse encoding is unwrapped instead, because encoding would cancel it.
	 * Eligible constant sources are encoded at once into bytes; everything else gets a lazy
	 * TransformedDataSource.
	 */
	protected DataSource configureEncoding(DataSource source)
	{
		if (!(_field instanceof EncodedBinaryFieldData))
		{
			return source;
		}
		EncodedBinaryFieldData field = (EncodedBinaryFieldData) _field;
		if (source instanceof TransformedDataSource)
		{
			TransformedDataSource transformer = (TransformedDataSource) source;
			if (transformer.getTransformation().equals(field.getEncoding().invert()))
			{
				return transformer.getTransformedSource();
			}
		}
		if (source instanceof ConstantDataSource)
		{
			ConstantDataSource cds = (ConstantDataSource) source;
			if (canPreEncode(cds))
			{
				try
				{
					final ByteBuffer decodedvalue = cds.getValue();
					final ByteBuffer encodedvalue;
					// A value equal to the field's current decoded value reuses the stored encoded
					// bytes rather than encoding again.
					if (decodedvalue.equals(field.getValue()))
					{
						encodedvalue = field.getEncodedValue();
					}
					else
					{
						encodedvalue = field.getEncoding().transform(decodedvalue);
					}
					return ByteArrayDataSource.wrapByteBuffer(DataSourceInitializer.createCopyContext(source),
							encodedvalue);
				}
				catch (TransformationException te)
				{
					Debug.log
							.out("BaseBinaryFieldFacade - attempted to preconvert field, but constant value could not be encoded",
									te);
					// An encoding failure is rethrown as a replacement error, so the whole
					// replacement fails instead of storing unencoded bytes.
					throw new DataSourceReplacementException(te);
				}

			}
		}
		return new TransformedDataSource(DataSourceInitializer.createAutomaticContext(), source, field.getEncoding());
	};

	/**
	 * Only constants first authored automatically are encoded eagerly; a compound constant that
	 * holds references is left to the lazy transform.
	 */
	private static boolean canPreEncode(ConstantDataSource cds)
	{
		if (!(DataSourceAnalyzer.getInitialAuthor(cds) instanceof AutomatedDataSourceAuthor))
		{
			return false;
		}
		if (cds instanceof CompoundDataSource)
		{
			final CompoundDataSource compound = (CompoundDataSource) cds;
			if (!compound.getReferences().isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A parsed child of a binary parent writes through the parent at its own offset and length.
	 * Any other field substitutes its current source wherever that source appears, through
	 * applyReplacements. If it has no current source, which is a tree conflict, the root's source
	 * is saved first. The parent is then reset to its recorded source, and the root is restored if
	 * anything later fails.
	 */
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		if (!override_parent_encoding)
		{
			source = configureEncoding(source);
		}
		if (_parent instanceof BaseBinaryFieldFacade && _field instanceof ParsedBinaryFieldData)
		{
			ParsedBinaryFieldData field = (ParsedBinaryFieldData) _field;
			((BaseBinaryFieldFacade) _parent).setSourceAt(field.getSourceOffset(), field.getSourceLength(), source,
					replacementMode);
			// The parent's source just changed, so the cached child lookup is dropped.
			_last_lookup = null;
		}
		else
		{
			DataSource restore_source = null;
			FieldFacade restore_field = null;
			DataSource currentsource = getCurrentSource(false);
			try
			{
				if (currentsource == null)
				{
					// Proceeding requires the conflict handler to accept resolving a tree conflict
					// for this field.
					if (!replacementMode.canResolveTreeConflict(this))
					{
						throw new DataSourceReplacementTreeConflictException(this);
					}
					restore_field = FieldFacades.getRoot(this);
					restore_source = restore_field.getCurrentSource(false);
					if (restore_source == null)
					{
						throw new DataSourceReplacementException(
								TextFactory.getText("DataSourceReplacementConflict.tree_conflict_parent_unresolvable"));
					}
					FieldFacade parent = getParent();
					// Resetting the parent to what was recorded gives this field a current source
					// that can be substituted.
					parent.setSource(parent.getRecordedSource(), false, replacementMode);
					currentsource = getCurrentSource(false);
					if (currentsource == null)
					{
						throw new DataSourceReplacementException(
								TextFactory.getText("DataSourceReplacementConflict.tree_conflict_no_resolve"));
					}
				}
				@SuppressWarnings({ "rawtypes", "unchecked" })
				final DataSourceReplacementContext context = new DataSourceReplacementContext(replacementMode);
				context.substitueReplacement(currentsource, source);
				applyReplacements(context);
				// Clearing these marks success, so the finally block leaves the new source in
				// place.
				restore_source = null;
				restore_field = null;
			}
			finally
			{
				if (restore_source != null && restore_field != null)
				{
					// The saved root source goes back with encoding left untouched and
					// REPLACE_ALL, undoing the partial reset.
					restore_field.setSource(restore_source, true, DataSourceReplacementConflictHandler.REPLACE_ALL);
				}
			}
		}
	}

	@Override
	protected void applyReplacements(final DataSourceReplacementContext context)
	{
		// The superclass substitutes first, and the cache is cleared afterwards so no lookup
		// survives from before the change.
		super.applyReplacements(context);
		_last_lookup = null;
	}

	@Override
	public BinaryValueFieldData getField()
	{
		return _field;
	}

	public Charset getCharset()
	{
		return ContentDecoder.lookupCharsetForConversion(getTextCharsetName());
	}

	/**
	 * The field's own charset name wins; otherwise the first binary ancestor is asked, and it
	 * recurses further up. Null means no binary field in the chain names one.
	 */
	public String getTextCharsetName()
	{
		final String name = getField().getCharsetName();
		if (name != null)
		{
			return name;
		}
		for (BaseFieldFacade ff = _parent; ff != null; ff = ff._parent)
		{
			if (ff instanceof BaseBinaryFieldFacade)
			{
				return ((BaseBinaryFieldFacade) ff).getTextCharsetName();
			}
		}
		return null;
	}

	/**
	 * A non-encoded field reuses its parent's recorded source; a parsed child cuts its own region
	 * out of it, which requires a partitionable source. Encoded fields, and the cases that yield
	 * null, get a new byte-array source over this field's value, authored as Recorded.
	 */
	@Override
	public DataSource getRecordedSource()
	{
		if (!(_field instanceof EncodedBinaryFieldData))
		{
			DataSource source = _parent.getRecordedSource();
			if (_field instanceof ParsedBinaryFieldData)
			{
				if (source instanceof PartitionableDataSource)
				{
					ParsedBinaryFieldData field = (ParsedBinaryFieldData) _field;
					source = ((PartitionableDataSource) source).getSourceAt(field.getSourceOffset(),
							field.getSourceLength());
				}
				else
				{
					source = null;
				}
			}
			if (source != null)
			{
				return source;
			}
		}
		return ByteArrayDataSource.wrapByteBuffer(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), _field.getSliceOfValue());
	}

	@Override
	public final BaseBinaryFieldFacade asBinaryField()
	{
		return this;
	}
}
