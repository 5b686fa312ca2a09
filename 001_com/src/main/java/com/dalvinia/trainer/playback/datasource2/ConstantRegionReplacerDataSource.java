/*
 * Presents a constant byte source (the base) with an ordered array of replacements, each
 * overlaying a sub-range with another data source. Writing walks the array in order, emitting base
 * bytes between replacements and each replacement's source in its place. replaceRegion never
 * mutates: it splices new replacements over the conflicting index range and returns a new
 * instance, this instance, or the bare base when none remain. The nested SubRegion is a window
 * onto a parent instance, and toString decodes the base bytes into a truncated text preview.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Instances are immutable once built. Every change produces a new object, which callers register
 * through DataSourceReplacementContext.substitueReplacement.
 */
public class ConstantRegionReplacerDataSource <Implementation extends IDataSourceAssembler>
    extends AbstractRegionReplacerDataSource <Implementation>
    implements IConstantRegionReplacerDataSource<Implementation>, LabeledDataSource<Implementation>
{
    /**
     * Kept in ascending position order: write(), writeRegion and findFirstReplacementAtOrAfter all
     * advance through it assuming each entry lies after the previous one.
     */
    private final RegionReplacerDataSource.Replacement[] _replacements;
    private final ConstantDataSource _base_source;
    private static final long serialVersionUID = -5053871570177936451L;
    /**
     * Approximate length at which toString output is truncated and marked with an ellipsis.
     */
    private static final int TOSTRING_TRUNCATE_HINT = 512;


    public ConstantRegionReplacerDataSource(
        DataSourceInitializer init,
        ConstantDataSource basesource,
        RegionReplacerDataSource.Replacement...replacements)
    {
        super(init);
        // Must be assigned before the validation below, since validateReplacement checks ranges
        // against _base_source.
        _base_source = basesource;
        validateReplacements(Arrays.asList(replacements));
        _replacements = replacements;
        // Indexing the last element means an empty varargs array throws
        // ArrayIndexOutOfBoundsException, so at least one replacement is required.
        validateReplacement(replacements[replacements.length - 1]);
    }


    private ConstantRegionReplacerDataSource(
        ConstantRegionReplacerDataSource copysource,
        RegionReplacerDataSource.Replacement[] replacements)
    { this(DataSourceInitializer.createCopyContext(copysource), copysource._base_source, replacements); }


    private ConstantRegionReplacerDataSource(
        ConstantRegionReplacerDataSource copysource,
        List<RegionReplacerDataSource.Replacement> replacements)
    { this(copysource, (RegionReplacerDataSource.Replacement[])replacements.toArray(new RegionReplacerDataSource.Replacement[
        replacements.size()])); }


    /**
     * Arrays.asList is a view backed by the array, so the unmodifiable wrapper keeps callers from
     * writing into _replacements.
     */
    public List<RegionReplacerDataSource.Replacement> getReplacements()
    { return Collections.unmodifiableList(Arrays.asList(_replacements)); }


    public PartitionableDataSource replaceRegion(
        int offset,
        int length,
        DataSource replacement,
        DataSourceReplacementContext context)
    {
        // A different result means this instance is superseded, so the context is told to swap
        // every reference to this for the new source.
        PartitionableDataSource selfreplacement = replaceRegion(offset, length, replacement, context.getConflictHandler());
        if (selfreplacement != this)
            context.substitueReplacement(this, selfreplacement);
        return selfreplacement;
    }


    @Override
    public PartitionableDataSource replaceRegion(
        int offset,
        int length,
        DataSource replacement,
        DataSourceReplacementConflictHandler conflicthandler)
    {
        // Splices the new replacement into _replacements at the conflicting index range
        // [_conflict_start, _conflict_end). When there is no conflict, that empty range marks the
        // insertion point.
        int replacement_count;
        RegionReplacerDataSource.Replacement insertion = new RegionReplacerDataSource.Replacement(replacement, offset, length);

        validateReplacement(insertion);

        ConflictListRegion<RegionReplacerDataSource.Replacement> conflictregion = getConflicts(offset, length);
        ArrayList<RegionReplacerDataSource.Replacement> insertions;
        if (conflictregion.isEmpty())
        {
            insertions = DataSourceReplacementConflictHandler.just(insertion);
        } else
        {
            List<RegionReplacerDataSource.Replacement> conflicting_replacements = conflictregion.getConflicts();
            insertions = conflicthandler.resolve(insertion, conflicting_replacements);
            // If the handler returns exactly the existing conflicts, it has rejected the insertion
            // and nothing changes.
            if (insertions.equals(conflicting_replacements))
                return this;
        }

        // Writing a constant identical to the base bytes there is a no-op, so the insertion is
        // dropped, but surviving resolved entries still replace the conflicts.
        if (!doesValueRequireReplacement(replacement, offset, length))
        {
            insertions.remove(insertion);
            if (insertions.isEmpty() && conflictregion.isEmpty())
                return this;
        }

        // Example: 3 replacements, conflicts at index 1 only (size 1), 2 resolved insertions gives
        // 3 + 2 - 1 = 4 entries.
        replacement_count = _replacements.length + insertions.size() - conflictregion.size();
        // With no replacements left the result is just the base source, not an empty replacer.
        if (replacement_count == 0)
            return _base_source;

        RegionReplacerDataSource.Replacement[] altered_replacements = new RegionReplacerDataSource.Replacement[replacement_count];
        // Copies the entries before the conflict range, then the insertions, then the entries
        // after it. In the example above: index 0, two insertions, then old index 2.
        System.arraycopy(_replacements, 0, altered_replacements, 0, conflictregion._conflict_start);
        int altered_cursor = conflictregion._conflict_start;
        for (RegionReplacerDataSource.Replacement ins: insertions)
        {
            altered_replacements[altered_cursor++] = ins;
        }
        System.arraycopy(_replacements, conflictregion._conflict_end, altered_replacements, altered_cursor, _replacements.length - conflictregion._conflict_end);
        return new ConstantRegionReplacerDataSource(this, altered_replacements);
    }


    /**
     * Returns the index of the first replacement whose end lies past offset, or
     * _replacements.length if none. Since the scan stops at the first such entry, it relies on the
     * array order.
     */
    protected int findFirstReplacementAtOrAfter(int offset)
    {
        int index=0;

        // Linear scan. The test is getEnd() <= offset, so a replacement that ends exactly at offset
        // is skipped.
        while (index < _replacements.length && _replacements[index].getEnd() <= offset)
            ++index;
        return index;
    }

    public void writeRegion(DataSourceAssembler assembler, int offset, int length)
        throws OutOfDataError
    {
        RegionReplacerDataSource.Replacement next_replacement;

        // Example: offset 10, length 20 gives region_end 30. A replacement at 15 of length 5
        // yields base [10,15), the replacement, then base [20,30).
        int region_end = offset + length;
        int replacement_index = findFirstReplacementAtOrAfter(offset);
        // A replacement that starts at region_end is excluded (<), since it lies wholly after the
        // region.
        while (replacement_index < _replacements.length && (next_replacement = _replacements[replacement_index++]).getOffset () < region_end)
        {
            // A replacement straddling either boundary of the requested region cannot be split, so
            // it fails rather than emitting a partial value. This includes one starting before
            // offset but ending after it.
            if (!Coordinates1D.canRangeContainRange(offset, region_end - offset, next_replacement.getOffset (), next_replacement.getLength ()))
                throw new OutOfDataError("Cannot compute region with overlapping replacement at: "+next_replacement.getOffsetLengthMessage ());

            _base_source.writeRegion(assembler, offset, next_replacement.getOffset () - offset);
            DataSourceAssembler.write(assembler, next_replacement._source);
            offset = next_replacement.getEnd();
        }
        _base_source.writeRegion(assembler, offset, region_end - offset);
    }


    private void validateReplacement(RegionReplacerDataSource.Replacement replacement)
    { validateSubRegion(_base_source, replacement.getOffset (), replacement.getLength ()); }


    public ConstantDataSource getStartingValue()
    { return _base_source; }


    public int getLength()
    { return _base_source.getLength (); }


    public void write(Implementation assembler)
        throws OutOfDataError
    {
        // position tracks the base-source offset already consumed. Example: a replacement at 4 of
        // length 2 writes base [0,4), the replacement, and moves position to 6.
        int position = 0;
        for (RegionReplacerDataSource.Replacement replacement: _replacements)
        {
            final int length = replacement._offset-position;
            _base_source.writeRegion(assembler.getAssembler(), position, length);
            position += length;
            DataSourceAssembler.write(assembler, replacement._source);
            position += replacement._length;
        }
        // Emits the base tail after the last replacement. With a base of length 10 and position 6
        // that is [6,10).
        _base_source.writeRegion(assembler.getAssembler(), position, _base_source.getLength()-position);
    }


    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        Collection<DataSource<Implementation>> refs = super.getReferences();
        // Adds the base source to whatever the superclass reports, so it is treated as a child
        // alongside the replacement sources.
        refs.add(_base_source);
        return refs;
    }


    public String getLabelForChild(DataSource child)
    {
        // Identity comparison: only the exact base instance gets the initial-value label.
        if (child == _base_source)
            return TextFactory.getText("Initial_value");
        return null;
    }


    /**
     * Decides whether a constant source adds no references beyond the base. Authors are compared
     * with ==, so the check uses reference identity. A PartitionedConstantDataSource qualifies
     * only if every reference is its own parent and that parent is itself ignorable, recursively,
     * and the authors match. With no references at all, the author match alone decides.
     */
    private boolean areReferencesIgnorable(DataSource source)
    {
        if (!(source instanceof ConstantDataSource))
            return false;

        final boolean authormatch;
        authormatch = DataSourceAnalyzer.getInitialAuthor(_base_source) ==
                DataSourceAnalyzer.getInitialAuthor(source);
        if (authormatch && _base_source.equals(source))
        {
            return true;
        }
        if (source instanceof PartitionedConstantDataSource)
        {
            PartitionedConstantDataSource<Implementation> part = ((PartitionedConstantDataSource)source);
            final DataSource<Implementation> partparent = part.getParentSource();
            for (DataSource<Implementation> ref: part.getReferences())
            {
                if (ref != partparent)
                    return false;
                if (!areReferencesIgnorable(ref))
                    return false;
            }
            return authormatch;
        }
        return false;
    }

    /**
     * Returns false only for a constant that has ignorable references, has the same initial author
     * as the base range, and is equal to it or has equal bytes. Anything else, including every
     * non-constant source, must be kept as a replacement.
     */
    private boolean doesValueRequireReplacement(DataSource source, int offset, int length)
    {
        if (!(source instanceof ConstantDataSource))
            return true;
        if (!areReferencesIgnorable(source))
            return true;

        final ConstantDataSource baserange = _base_source.getSourceAt(offset, length);
        if (DataSourceAnalyzer.getInitialAuthor(baserange) != DataSourceAnalyzer.getInitialAuthor(source))
            return true;
        if (source.equals(baserange))
            return false;
        ConstantDataSource constreplacement = (ConstantDataSource)source;
        // ByteBuffer.equals compares the remaining bytes, so equal content from distinct objects
        // also counts as no change.
        return !baserange.getValue().equals(constreplacement.getValue());
    }

    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacementcontext)
    {
        // Created lazily at the first replacement whose source changes, seeded with the unchanged
        // entries before it. It stays null if nothing changes, so this instance can be returned as
        // is.
        List<RegionReplacerDataSource.Replacement> replacements = null;
        for (int index=0; index<_replacements.length; ++index)
        {
            final RegionReplacerDataSource.Replacement rep = _replacements[index];
            final DataSource replaced = rep._source.replaceReferences(replacementcontext);
            if (replaced != rep._source)
            {
                if (replacements == null)
                {
                    replacements = new ArrayList<RegionReplacerDataSource.Replacement>(_replacements.length);
                    replacements.addAll(getReplacements().subList(0, index));
                }
                // A null result or a value now identical to the base removes that replacement
                // instead of keeping it.
                if (replaced != null && doesValueRequireReplacement(replaced, rep._offset, rep._length))
                {
                    replacements.add(rep.changeSource(replaced));
                }
            } else {
                if (replacements != null)
                    replacements.add(rep);
            }
        }
        if (replacements == null)
            return this;
        // Every replacement was dropped, so only the base remains.
        if (replacements.isEmpty())
            return _base_source;
        return new ConstantRegionReplacerDataSource(this, replacements);
    }


    public ConstantDataSource<Implementation> getBaseSource()
    { return _base_source; }


    public DataSource getSourceAt(int offset, int length)
    {
        validateSubRegion(this, offset, length);
        PartitionableDataSource subsource;
        ConflictListRegion<RegionReplacerDataSource.Replacement> regions = getConflicts(offset, length);

        // A request matching one replacement's range exactly returns that replacement's source
        // directly rather than a wrapper.
        if (regions.size() == 1)
        {
            final RegionReplacerDataSource.Replacement replacement = _replacements[regions._conflict_start];
            if (replacement.getOffset() == offset && replacement.getLength() == length)
                return replacement._source;
        }


        // The whole range returns this instance. A range with no conflicts, or one that contains
        // all of its conflicting replacements, becomes a SubRegion. Otherwise the result is null.
        if (offset==0 && length==getLength())
        { subsource = this; }
        else if (regions.isEmpty() ||
                (offset <= _replacements[regions._conflict_start].getOffset() && _replacements[regions._conflict_end - 1].getEnd() <= offset+length)
                )
        {
            // Reached when the range contains all its conflicting replacements whole, or meets
            // none. Ranges that cut a replacement fall through to null.
            subsource = new SubRegion(DataSourceInitializer.createAutomaticContext(), this, offset, length);
        } else
            subsource = null;
        return subsource;
    }


    public String toString()
    { return toString("Text_with_replaced_regions", this); }


    /**
     * Builds a preview such as "label: text${source}text", decoding base bytes between
     * replacements. It stops with an ellipsis once the output nears TOSTRING_TRUNCATE_HINT
     * characters or a control character appears.
     */
    static <Implementation extends IDataSourceAssembler> String toString(String txtkey, IConstantRegionReplacerDataSource<Implementation> ds)
    {
        Charset charset = null;
        ConstantDataSource basevalue = ds.getBaseSource();

        if (basevalue instanceof FixedValueSource)
        {
            try
            {
                String name = ((FixedValueSource)basevalue).getCharsetName();
                if (name != null)
                    charset = Charset.forName(name);
            } catch (UnsupportedCharsetException uce) {
                //Ignore; fall back to the default charset.
            }
        }
        if (charset == null)
            charset = Charset.defaultCharset();
        // REPLACE keeps undecodable bytes from raising an exception; they become replacement
        // characters in the preview.
        CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

        CharBuffer cb = CharBuffer.allocate(TOSTRING_TRUNCATE_HINT);
        // slice() gives an independent position, so advancing basebytes past replacements leaves
        // the base value's buffer untouched.
        ByteBuffer basebytes = basevalue.getValue().slice();

        StringBuilder result = new StringBuilder(TOSTRING_TRUNCATE_HINT);
        result.append(TextFactory.getText(txtkey));
        result.append(": ");
        for (RegionReplacerDataSource.Replacement replacement: ds.getReplacements())
        {
            // The read-only copy starts at basebytes' current position, and limiting it to the
            // replacement offset covers only the gap before that replacement.
            ByteBuffer constbytes = basebytes.asReadOnlyBuffer();
            constbytes.limit(replacement.getOffset());
            if (writeBlock(constbytes, decoder, cb, result))
                return result.toString();
            result.append("${");
            result.append(replacement.getDataSource());
            result.append('}');
            // Skips the replaced bytes so the next gap starts at this replacement's end.
            basebytes.position(replacement.getEnd());
        }
        writeBlock(basebytes, decoder, cb, result);
        return result.toString();
    }


    /**
     * Returns true when the output was cut short, after appending an ellipsis, so the caller stops
     * at once.
     */
    private static boolean writeBlock(ByteBuffer bytes, CharsetDecoder decoder, CharBuffer cb, StringBuilder result)
    {
        decoder.reset();
        cb.clear();
        // Decoding is capped at the room left in the budget. Example: with 500 characters already
        // present, at most 12 are decoded, and with 512 or more the cap is 0.
        cb.limit(Math.max(0, TOSTRING_TRUNCATE_HINT - result.length()));
        CoderResult cr = decoder.decode(bytes, cb, true);
        if (cr.isUnderflow())
        {
            cr = decoder.flush(cb);
        }
        cb.flip();
        // Any result other than underflow (overflow from the cap) means input remained undecoded.
        boolean truncating = !cr.isUnderflow();
        while (cb.hasRemaining())
        {
            if (Character.isISOControl(cb.get()))
            {
                truncating = true;
                // Moves the limit back one so the control character itself is excluded and only
                // the text before it is appended.
                cb.limit(cb.position() - 1);
                break;
            }
        }
        // The control-character scan advanced the position, so it is reset to append from the
        // start.
        cb.rewind();
        result.append(cb);
        if (truncating)
        {
            result.append('\u2026');
            return true;
        }
        return false;
    }


    /**
     * A window [_offset, _offset+_length) of a parent replacer. It reports the parent's
     * replacements in that window with offsets shifted to start at zero, and its indices relative
     * to the window's first conflict.
     */
    static class SubRegion
        extends PartitionedDataSource
        implements IConstantRegionReplacerDataSource, LabeledDataSource
    {
        private static final long serialVersionUID = 1198900284451290910L;

        SubRegion(DataSourceInitializer init, ConstantRegionReplacerDataSource parent, int offset, int length)
        { super(init, parent, offset, length); }


        protected List<RegionReplacerDataSource.Replacement> getParentReplacementsAffectingRegion()
        { return getParent().getConflicts(_offset, _length).getConflicts(); }

        public List<RegionReplacerDataSource.Replacement> getReplacements()
        { return convertParentToSelfReplacements(getParentReplacementsAffectingRegion()); }


        @Override
        public ConflictListRegion<RegionReplacerDataSource.Replacement> getConflicts(int offset, int length)
        {
            validateSubRegion(this, offset, length);
            final ConstantRegionReplacerDataSource parent = getParent();
            // The window's own conflict range supplies the base index. Example: window conflicts
            // at parent indices 3..5 and query conflicts at 4..5 give 1..2 here.
            final ConflictListRegion<RegionReplacerDataSource.Replacement> self_region = parent.getConflicts(_offset, _length);
            final ConflictListRegion<RegionReplacerDataSource.Replacement> parent_conflicts = parent.getConflicts(offset + _offset, length);
            return new ConflictListRegion<RegionReplacerDataSource.Replacement>(
                parent_conflicts._conflict_start - self_region._conflict_start, parent_conflicts._conflict_end - self_region._conflict_start
            )
            {
                @Override
                public List<RegionReplacerDataSource.Replacement> getConflicts()
                { return convertParentToSelfReplacements(parent_conflicts.getConflicts()); }
            };
        }


        List<RegionReplacerDataSource.Replacement> convertParentToSelfReplacements(List<RegionReplacerDataSource.Replacement> replacements_from_parent)
        {
            // With a zero window offset the parent offsets already match, so the list is returned
            // unshifted.
            if (replacements_from_parent.isEmpty() || _offset==0)
                return replacements_from_parent;
            List<RegionReplacerDataSource.Replacement> replacements = new ArrayList<RegionReplacerDataSource.Replacement>(replacements_from_parent.size());
            for (RegionReplacerDataSource.Replacement repl: replacements_from_parent)
            {
                replacements.add(new RegionReplacerDataSource.Replacement(repl._source, repl._offset-_offset, repl._length));
            }
            return replacements;
        }


        private ConstantRegionReplacerDataSource getParent()
        { return (ConstantRegionReplacerDataSource)_parent_source; }


        @Override
        public Collection<DataSource> getReferences()
        {
            List<RegionReplacerDataSource.Replacement> replacements = getParentReplacementsAffectingRegion();

            Collection<DataSource> sources = new ArrayList<DataSource>(replacements.size()+1);

            for (RegionReplacerDataSource.Replacement repl: replacements)
            { sources.add(repl._source); }
            // The base reported here is the parent's base cut to this window, not the parent's
            // whole base.
            sources.add(getBaseSource());
            return sources;
        }


        public ConstantDataSource getBaseSource()
        { return ((ConstantRegionReplacerDataSource)_parent_source).getBaseSource().getSourceAt(_offset, _length); }


        public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementContext context)
        {
            // The window cannot change its parent, so it is rebuilt as a standalone source from
            // its shifted replacements and window base. The edit applies to that copy, and the
            // context substitutes it for this window.
            final List<RegionReplacerDataSource.Replacement> replacements = getReplacements();
            PartitionableDataSource independent_source;
            if (replacements.isEmpty())
            {
                independent_source = getBaseSource();
            } else
            {
                DataSourceInitializer dsinit = DataSourceInitializer.createCopyContext(this);
                RegionReplacerDataSource.Replacement[] replacementarray = replacements.toArray(new RegionReplacerDataSource.Replacement[replacements.size()]);
                independent_source = new ConstantRegionReplacerDataSource(dsinit, getBaseSource(), replacementarray);
            }
            PartitionableDataSource newsource = independent_source.replaceRegion(offset, length, replacement, context);
            context.substitueReplacement(this, newsource);
            return newsource;
        }
        

        public String getLabelForChild(DataSource child)
        {
            if (child instanceof ConstantDataSource)
            {
                // Compared with equals against the window's base rather than by identity.
                if (child.equals(getBaseSource()))
                    return TextFactory.getText("Initial_value");
            }
            return null;
        }


        public String toString()
        {
            // With no replacements in the window, the base's own text is used instead of the
            // replacement preview.
            if (this.getParentReplacementsAffectingRegion().isEmpty())
                return this.getBaseSource().toString();
            else
                return ConstantRegionReplacerDataSource.toString("Block_of_text_with_replaced_regions", this);
        }
    }
}
