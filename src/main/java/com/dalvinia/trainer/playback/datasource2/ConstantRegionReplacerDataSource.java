/*
 * Represents a byte value as a constant base source plus an ordered array of replacements, each of
 * which swaps the base bytes in one offset/length range for the output of another data source.
 * Edits never mutate an instance. replaceRegion finds the replacements that overlap the new range,
 * lets a conflict handler resolve them, and splices the result into a new array for a new
 * instance; it returns this or the bare base source when nothing is left to change. write and
 * writeRegion walk the array in order, emitting base bytes between replacements and each
 * replacement's whole source. SubRegion exposes a window of a parent instance with offsets made
 * relative to the window, and it detaches into an independent instance when edited.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This data source is composed of literal byte sequences from a ConstantDataSource and some regions
 * are replaced with other DataSource instances.
 * Conflicting replacements are resolved by the DataSourceReplacementConflictHandler.
 * Whenever a replacement is added, removed or compounded, a new immutable instance of this class is created via
 * {@link #replaceRegion(int, int, DataSource, DataSourceReplacementConflictHandler)}
 * This is a Composite!
 */
public class ConstantRegionReplacerDataSource<Implementation extends IDataSourceAssembler> 
extends AbstractRegionReplacerDataSource<Implementation> implements 
IConstantRegionReplacerDataSource<Implementation>, LabeledDataSource<Implementation>
{
	/**
	 * Character budget for toString: the decode buffer and the result builder are sized to it, and
	 * writeBlock decodes only up to what remains of it.
	 */
	private static final int TOSTRING_TRUNCATE_HINT = 512;


	/**
	 * The given array is stored as is rather than copied, so callers must not change it
	 * afterwards; replacements are checked against the bounds of the base source.
	 */
	public ConstantRegionReplacerDataSource(
			final DataSourceInitializer init,
			final ConstantDataSource basesource,
			Replacement... replacements)
	{
		super(init);
		_base_source = basesource;
		validateReplacements(Arrays.asList(replacements));
		_replacements = replacements;
		validateReplacement(replacements[replacements.length - 1]);
	}

	private ConstantRegionReplacerDataSource(
			final ConstantRegionReplacerDataSource copysource, 
			Replacement[] replacements)
	{
		// Used by edits: it takes a copy-context initializer from the old instance and reuses its
		// base source, so only the replacement array differs.
		this(DataSourceInitializer.createCopyContext(copysource), copysource._base_source, replacements);
	}

	private ConstantRegionReplacerDataSource(ConstantRegionReplacerDataSource copysource,
			List<Replacement> replacements)
	{
		this(copysource, replacements.toArray(new Replacement[replacements.size()]));
	}

	/**
	 * @return read-only view of the array of replacements.
	 */
	@Override
	public List<Replacement> getReplacements()
	{
		// Wraps the internal array without copying it, so callers see the live entries but cannot
		// change them.
		return Collections.unmodifiableList(Arrays.asList(_replacements));
	}

	@Override
	public PartitionableDataSource replaceRegion(int offset, int length,
			DataSource replacement, DataSourceReplacementContext context)
	{
		// When the edit produced a different object, the context records that this instance was
		// substituted by it.
		PartitionableDataSource selfreplacement = replaceRegion(offset, length, replacement, context.getConflictHandler());
		if(selfreplacement != this)
		{
			context.substitueReplacement(this, selfreplacement);
		}
		return selfreplacement;
	}

	@Override
	public PartitionableDataSource replaceRegion(
			final int offset,
			final int length,
			final DataSource replacement,
			final DataSourceReplacementConflictHandler conflicthandler)
	{
		Replacement insertion = new Replacement(replacement, offset,length);
		// The new range must fit the base source before any conflict lookup.
		validateReplacement(insertion);
		
		// The splice below uses this as the index range [_conflict_start, _conflict_end) of
		// overlapping replacements; with no conflicts both indices mark the insertion point.
		ConflictListRegion<Replacement> conflictregion = getConflicts(offset, length);

		ArrayList<Replacement> insertions;

		if(conflictregion.isEmpty())
		{
			insertions = DataSourceReplacementConflictHandler.just(insertion);
		}
		else
		{
			List<Replacement> conflicting_replacements = conflictregion.getConflicts();
			// The returned list takes the place of the whole conflicting run in the new array.
			insertions = conflicthandler.resolve(insertion, conflicting_replacements);
			// if resolve returns exactly what was given then verbatim replacements should be ignored.
			if(insertions.equals(conflicting_replacements))
			{
				return this;
			}
		}
		
		// A constant that matches the base bytes it covers is dropped from the insertions; if
		// nothing else changes either, the edit is a no-op.
		if(!doesValueRequireReplacement(replacement, offset,length))
		{
			insertions.remove(insertion);
			if(insertions.isEmpty() && conflictregion.isEmpty())
			{
				return this;
			}
		}

		// Example: with 4 existing replacements, 2 of them conflicting and resolved into 1
		// insertion, the new array has 4 + 1 - 2 = 3 entries.
		int replacement_count = _replacements.length + insertions.size() - conflictregion.size();
		if(replacement_count == 0)
		{
			// With no replacements left, the composite collapses to its plain base source.
			return _base_source;
		}
		
		Replacement[] altered_replacements = new Replacement[replacement_count];

		// copy replacements from before the conflicts
		System.arraycopy(_replacements, 0, altered_replacements, 0, conflictregion._conflict_start);

		// insert conflict list
		int altered_cursor = conflictregion._conflict_start;
		for (Replacement ins : insertions)
		{
			altered_replacements[altered_cursor++] = ins;
		}

		// copy replacements from after the conflicts
		System.arraycopy(_replacements, conflictregion._conflict_end, 
				altered_replacements, altered_cursor, _replacements.length - conflictregion._conflict_end);
		
		// The new instance goes through the public constructor, so its replacements are validated
		// again.
		return new ConstantRegionReplacerDataSource(this, altered_replacements);
	}

	/**
	 * Linear scan for the first replacement whose end is after offset. One ending exactly at
	 * offset is skipped. Returns the array length when none qualifies.
	 */
	protected int findFirstReplacementAtOrAfter(int offset)
	{
		// Example: for replacements ending at 5 and 9, an offset of 5 yields index 1, because the
		// first replacement ends exactly at the offset.
		int index = 0;
		while(index < _replacements.length && _replacements[index].getEnd() <= offset)
		{
			++index;
		}
		return index;
	}

	@Override
	public void writeRegion(DataSourceAssembler assembler, int offset, int length)
	throws OutOfDataError
	{
		// Every replacement starting before region_end must lie wholly inside the region;
		// partial overlap throws. Base bytes under a replacement are skipped and its whole source
		// is written.
		int region_end = offset + length;
		// Replacements wholly before the region are skipped by starting at the first one that ends
		// after offset.
		int replacement_index = findFirstReplacementAtOrAfter(offset);
		Replacement next_replacement;
		while(replacement_index < _replacements.length &&
				(next_replacement = _replacements[replacement_index++]).getOffset() < region_end)
		{
			// Example: for region 10..20, a replacement at 18 with length 4 ends at 22, outside
			// the region, so this throws.
			if(!Coordinates1D.canRangeContainRange(offset, region_end - offset,
					next_replacement.getOffset(),next_replacement.getLength()))
			{
				throw new OutOfDataError("Cannot compute region with overlapping replacement at: "+
						next_replacement.getOffsetLengthMessage());
			}
			// Writes base bytes from the cursor up to the replacement, then the replacement's
			// source, then moves the cursor past the replaced range.
			_base_source.writeRegion(assembler, offset, next_replacement.getOffset() - offset);
			DataSourceAssembler.write(assembler, next_replacement._source);
			offset = next_replacement.getEnd();
		}
		_base_source.writeRegion(assembler, offset, region_end - offset);
	}

	/**
	 * @param replacement - validate this
	 */
	private void validateReplacement(Replacement replacement)
	{
		// validate replacement offset against base source
		validateSubRegion(_base_source, 
				replacement.getOffset(), 
				replacement.getLength());
	}

	@Override
	public ConstantDataSource getStartingValue()
	{
		return _base_source;
	}

	@Override
	public int getLength()
	{
		// Reports the base length no matter how long the replacement sources are.
		return _base_source.getLength();
	}

	@Override
	public void write(Implementation assembler) throws OutOfDataError
	{
		// Requires replacements in ascending offset order with no overlaps, since each gap is
		// computed as the offset minus the current position.
		int position = 0;
		for (Replacement replacement : _replacements)
		{
			int base_length = replacement._offset - position;
			_base_source.writeRegion(assembler.getAssembler(), position, base_length);
			position += base_length;
			DataSourceAssembler.write(assembler, replacement._source);
			position += replacement._length;
		}
		// write tail
		_base_source.writeRegion(assembler.getAssembler(), position, _base_source.getLength() - position);
	}

	@Override
	public Collection<DataSource<Implementation>> getReferences()
	{
		// The collection returned by the superclass must accept additions.
		Collection<DataSource<Implementation>> refs = super.getReferences();
		refs.add(_base_source);
		return refs;
	}

	@Override
	public String getLabelForChild(DataSource child)
	{
		// Identity comparison, so only the exact base object gets this label.
		if(child == _base_source)
		{
			return TextFactory.getText("Initial_value");
		}
		return null;
	}

	/**
	 * @param source
	 * @return true iff source the same value as one or more of the regions in base source.
	 * Simple one-dimensional partitions of the this constant data source are ignored.
	 */
	private boolean areReferencesIgnorable(DataSource source)
	{
		// Only constants qualify. A constant equal to the base with the same initial author is
		// ignorable. A partition is ignorable only when each of its references is its parent, that
		// parent is itself ignorable, and the authors match.
		if(!(source instanceof ConstantDataSource))
		{
			return false;
		}

		final boolean authormatch = 
			DataSourceAnalyzer.getInitialAuthor(_base_source) == DataSourceAnalyzer.getInitialAuthor(source);
		if(authormatch && _base_source.equals(source))
		{
			return true;
		}
		
		if(source instanceof PartitionedConstantDataSource)
		{
			PartitionedConstantDataSource<Implementation> part = (PartitionedConstantDataSource)source;
			DataSource<Implementation> partparent = part.getParentSource();
			
			for (DataSource<Implementation> ref : part.getReferences())
			{
				if(ref != partparent)
				{
					// require all references to be part of parent source, do not compact surgical partitions
					return false;
				}

				if(!areReferencesIgnorable(ref))
				{
					return false;
				}
			}
			
			return authormatch;
		}
		
		return false;
	}

	/**
	 * @param source
	 * @param offset
	 * @param length
	 * @return true if replacement value is not the same as the source or the content of source
	 * is not the same as the current base source content in the specified range.
	 */
	private boolean doesValueRequireReplacement(DataSource source, int offset, int length)
	{
		if(!(source instanceof ConstantDataSource))
		{
			return true;
		}
		if(!areReferencesIgnorable(source))
		{
			return true;
		}
		
		// The base is sliced at the replacement range so the candidate can be compared with
		// exactly the bytes it would cover.
		ConstantDataSource baserange = _base_source.getSourceAt(offset, length);
		if(DataSourceAnalyzer.getInitialAuthor(baserange) != DataSourceAnalyzer.getInitialAuthor(source))
		{
			return true;
		}
		if(source.equals(baserange))
		{
			return false;
		}
		
		ConstantDataSource constreplacement = (ConstantDataSource)source;
		// When the two sources differ as objects, their raw byte values are compared as a
		// fallback.
		if(!(baserange.getValue().equals(constreplacement.getValue())))
		{
			return true;
		}
		return false;
	}

	/**
	 * @param replacementcontext
	 * @return a replacement with sources that preserve the original regions requested by this source.
	 */
	@Override
	protected DataSource wrapChildReplacements(
			DataSourceReplacementContext replacementcontext)
	{
		// Copy-on-write: the list stays null while every child returns itself. At the first
		// changed child the untouched prefix is copied in, and from then on each entry is
		// appended, changed or not.
		List<Replacement> replacements = null;
		for (int index = 0; index < _replacements.length; index++)
		{
			Replacement rep = _replacements[index];
			DataSource replaced = rep._source.replaceReferences(replacementcontext);
			if(replaced != rep._source)
			{
				if(replacements == null)
				{
					replacements = 
						new ArrayList<Replacement>(_replacements.length);
					replacements.addAll(this.getReplacements().subList(0, index));
				}
				
				// A null result, or a constant matching the base bytes, drops that replacement
				// entirely.
				if(replaced != null)
				{ 
					if(doesValueRequireReplacement(replaced, rep._offset, rep._length))
					{
						replacements.add(rep.changeSource(replaced));
					}
				}
			}
			else if(replacements != null)
			{
				replacements.add(rep);
			}
		}
		if(replacements == null)
		{
			return this;
		}
		// All replacements were dropped, so only the base remains.
		if(replacements.isEmpty())
		{
			return _base_source;
		}
		return new ConstantRegionReplacerDataSource(this, replacements);
	}

	@Override
	public ConstantDataSource<Implementation> getBaseSource()
	{
		return _base_source;
	}
	
	@Override
	public DataSource getSourceAt(int offset,	int length)
	{
		validateSubRegion(this, offset, length);
		ConflictListRegion<Replacement> regions = getConflicts(offset, length);
		// A range that exactly matches one replacement returns that replacement's own source
		// rather than a wrapper.
		if(regions.size() == 1)
		{
			Replacement replacement = _replacements[regions._conflict_start];
			if(replacement.getOffset() == offset && replacement.getLength() == length)
			{
				return replacement._source;
			}
		}
		PartitionableDataSource subsource = null;
		// The full range is this instance itself.
		if(offset == 0 && length == getLength())
		{
			subsource = this;
		}
		else if(regions.isEmpty() ||
				offset <= _replacements[regions._conflict_start].getOffset() &&
				_replacements[regions._conflict_end - 1].getEnd() <= offset + length)
		{
			// Null is returned when an overlapping replacement is not wholly inside the range.
			subsource = new SubRegion(DataSourceInitializer.createAutomaticContext(), this, offset, length);
		}
		return subsource;
	}
	
	@Override
	public String toString()
	{
		return toString("Text_with_replaced_regions", this);
	}
	
	/**
	 * Shared by this class and SubRegion, which passes its own base slice and window-relative
	 * replacements.
	 */
	static <Implementation extends IDataSourceAssembler> String toString(String txtkey, IConstantRegionReplacerDataSource<Implementation> ds) {
		ConstantDataSource basevalue = ds.getBaseSource();
		java.nio.charset.Charset charset = null;
		// The charset comes from the base when it is a FixedValueSource naming one; unknown names
		// or no name fall back to the platform default.
		if (basevalue instanceof FixedValueSource) {
			try {
				String name = ((FixedValueSource)basevalue).getCharsetName();
				if (name != null) {
					charset = java.nio.charset.Charset.forName(name);
				}
			} catch (java.nio.charset.UnsupportedCharsetException e) {
			}
		}
		if (charset == null) {
			charset = java.nio.charset.Charset.defaultCharset();
		}
		// Malformed or unmappable bytes decode to replacement characters instead of failing.
		java.nio.charset.CharsetDecoder decoder = charset.newDecoder().
			onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE).
			onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
		
		java.nio.CharBuffer basechars = java.nio.CharBuffer.allocate(TOSTRING_TRUNCATE_HINT);
		// slice gives the loop its own position and limit, so moving them leaves the base's buffer
		// untouched.
		java.nio.ByteBuffer basebytes = basevalue.getValue().slice();
		StringBuilder result = new StringBuilder(TOSTRING_TRUNCATE_HINT);
		result.append(TextFactory.getText(txtkey));
		result.append(": ");

		for (Replacement replacement : ds.getReplacements())
		{
			// Each constant block is a read-only view from the current position up to the next
			// replacement's offset.
			java.nio.ByteBuffer constbytes = basebytes.asReadOnlyBuffer();
			constbytes.limit(replacement.getOffset());
			// Stops as soon as the text is cut, so no later replacement is rendered.
			if(writeBlock(constbytes, decoder, basechars, result)) {
				return result.toString();
			}
			result.append("${");
			result.append(replacement.getDataSource());
			result.append('}');
			// Skips the base bytes hidden by the replacement.
			basebytes.position(replacement.getEnd());
		}
		// write tail
		writeBlock(basebytes, decoder, basechars, result);
		return result.toString();
	}

	/**
	 * @param bytes
	 * @param decoder
	 * @param cb
	 * @param result
	 * @return true if the text was truncated.
	 */
	private static boolean writeBlock(java.nio.ByteBuffer bytes, java.nio.charset.CharsetDecoder decoder, java.nio.CharBuffer cb, StringBuilder result)
	{
		decoder.reset();
		cb.clear();
		// Limits decoding to the characters left in the budget; for example, with 500 characters
		// already in result, at most 12 more are decoded.
		cb.limit(Math.max(0, TOSTRING_TRUNCATE_HINT - result.length()));
		java.nio.charset.CoderResult cr = decoder.decode(bytes, cb, true);
		// flush is only valid after all input was consumed; an overflow means the budget ran out
		// first.
		if(cr.isUnderflow()) {
			cr = decoder.flush(cb);
		}
		cb.flip();
		boolean truncating = !cr.isUnderflow();
		// Cuts the text just before the first ISO control character, such as a newline, and marks
		// it as truncated.
		for (int index=cb.remaining(); index>0; index--) {
			if(Character.isISOControl(cb.get())) {
				truncating = true;
				cb.limit(cb.position()-1);
				break;
			}
		}
		// rewind resets the position so append copies from the start up to the possibly shortened
		// limit.
		cb.rewind();
		result.append(cb);
		if(truncating) {
			// An ellipsis marks truncated text.
			result.append('\u2026');
		}
		return truncating;
	}

	/**
	 * Represents a block of unchanged text from a ConstantRegionReplacerDataSource. Pins offset and length
	 * to ensure the replacements always refer to the same parent region.
	 * When self is replaced, a new ConstantRegionReplacerDataSource is created and the offset and length
	 * of this instance are essentially detached from their initial values.
	 */
	static class SubRegion
	extends PartitionedDataSource 
	implements IConstantRegionReplacerDataSource, LabeledDataSource
	{
		private static final long serialVersionUID = 1198900284451290910L;

		SubRegion(DataSourceInitializer initializer,
				final ConstantRegionReplacerDataSource parent, int offset,
				int length)
		{
			super(initializer, parent, offset, length);
		}

		/**
		 * Parent replacements that overlap this window, still in parent coordinates.
		 */
		protected List<Replacement> getParentReplacementsAffectingRegion()
		{
			return getParent().getConflicts(_offset, _length).getConflicts();
		}

		@Override
		public List<Replacement> getReplacements()
		{
			return convertParentToSelfReplacements(getParentReplacementsAffectingRegion());
		}

		@Override
		public ConflictListRegion<Replacement> getConflicts(int offset, int length)
		{
			// Both lookups use parent coordinates. Subtracting the start index of the window's own
			// conflicts turns parent indices into indices in the window's list; for example, a
			// window starting at parent index 3 and a hit on parent indices 4..6 gives 1..3.
			validateSubRegion(this, offset, length);
			final ConstantRegionReplacerDataSource parent = getParent();
			ConflictListRegion<Replacement> self_region = parent.getConflicts(_offset, _length);
			final ConflictListRegion<Replacement> parent_conflicts = parent.getConflicts(offset + _offset, length);
			return new ConflictListRegion<Replacement>(
					parent_conflicts._conflict_start - self_region._conflict_start, 
					parent_conflicts._conflict_end - self_region._conflict_start )
			{
				@Override
				public List<Replacement> getConflicts()
				{
					return convertParentToSelfReplacements(
							parent_conflicts.getConflicts());
				}
			};
		}

		List<Replacement> convertParentToSelfReplacements(
				List<Replacement> replacements_from_parent)
		{
			// A window at offset 0 needs no shift, so the parent list is returned unchanged.
			if(replacements_from_parent.isEmpty() || _offset == 0)
			{
				return replacements_from_parent;
			}
			
			List<Replacement> replacements = 
				new ArrayList<Replacement>(replacements_from_parent.size());
			for (Replacement repl : replacements_from_parent)
			{
				// Example: a parent replacement at offset 30 in a window starting at 20 becomes
				// offset 10.
				replacements.add(new Replacement(repl._source, repl._offset - _offset, repl._length));
			}
			return replacements;
		}

		private ConstantRegionReplacerDataSource getParent()
		{
			return (ConstantRegionReplacerDataSource)_parent_source;
		}

		@Override
		public Collection<DataSource> getReferences()
		{
			List<Replacement> replacements = getParentReplacementsAffectingRegion();
			Collection<DataSource> sources = new ArrayList<DataSource>(replacements.size() + 1);
			for(Replacement repl : replacements)
			{
				sources.add(repl._source);
			}
			sources.add(getBaseSource());
			return sources;
		}

		@Override
		public ConstantDataSource getBaseSource()
		{
			// The base slice is computed again on every call rather than stored.
			return getParent().getBaseSource().getSourceAt(_offset, _length);
		}

		@Override
		public PartitionableDataSource replaceRegion(int offset, int length,
				DataSource replacement, DataSourceReplacementContext context)
		{
			// An edit detaches the window: an independent instance is built over the base slice
			// with window-relative replacements (or just the slice), the edit is applied to it,
			// and the context records the result as the substitute for this window.
			PartitionableDataSource independent_source;
			List<Replacement> replacements = getReplacements();
			if(replacements.isEmpty())
			{
				independent_source = getBaseSource();
			}
			else
			{
				DataSourceInitializer dsinit = DataSourceInitializer.createCopyContext(this);
				Replacement[] replacementarray = replacements.toArray(new Replacement[replacements.size()]);
				independent_source = new ConstantRegionReplacerDataSource(dsinit, getBaseSource(), replacementarray);
			}
			PartitionableDataSource newsource = independent_source.replaceRegion(offset, length, replacement, context);
			context.substitueReplacement(this, newsource);
			return newsource;
		}
		
		@Override
		public String getLabelForChild(DataSource child)
		{
			// Uses equals rather than identity, because getBaseSource computes the slice on each
			// call.
			if(child instanceof ConstantDataSource && child.equals(getBaseSource()))
			{
				return TextFactory.getText("Initial_value");
			}
			return null;
		}
		
		@Override
		public String toString()
		{
			// A window with no overlapping replacements prints as its plain base slice.
			if(getParentReplacementsAffectingRegion().isEmpty()) {
				return getBaseSource().toString();
			}
			return ConstantRegionReplacerDataSource.toString("Block_of_text_with_replaced_regions", this);
		}
	}
	
	private final ConstantDataSource _base_source;
	/**
	 * Never changed after construction; getReplacements and every edit read it, and edits build
	 * new arrays instead of altering it.
	 */
	private final Replacement[] _replacements;
	
	private static final long serialVersionUID = -5053871570177936451L;
}
