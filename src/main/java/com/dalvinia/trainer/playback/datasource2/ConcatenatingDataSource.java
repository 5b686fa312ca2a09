/*
 * Joins child data sources into one output by writing them in order, optionally framed by a prefix
 * and a suffix and separated by an intersperse source. insert, remove and append return new
 * instances that carry the same delimiters. wrapChildReplacements rebuilds an instance only when
 * some child or delimiter was replaced, and otherwise returns this. The static factories create
 * empty delimited lists in which a single fixed-value delimiter source fills whichever delimiter
 * slots that list style needs.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.util.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class ConcatenatingDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{
    /**
     * Children in write order; null elements are rejected at construction.
     */
    private final DataSource<Implementation>[] _sources;
    /**
     * Each of these may be null, meaning that delimiter is not written.
     */
    private final DataSource<Implementation> _prefix, _intersperse, _suffix;
    private static final long serialVersionUID = -6301479593476621456L;

    public ConcatenatingDataSource(DataSourceInitializer init, DataSource<Implementation>... sources)
    {
        this(init, null, null, null, sources);
    }

    public ConcatenatingDataSource(DataSourceInitializer init, List<? extends DataSource> sources)
    {
        this(init, sources.toArray(new DataSource[sources.size()]));
    }

    private ConcatenatingDataSource(DataSourceInitializer init, DataSource<Implementation> prefix, DataSource<Implementation> intersperse, DataSource<Implementation> suffix, DataSource<Implementation>... sources)
    {
        super(init);
        // Rejects the whole array when any element is null, reporting the index of the first null.
        int nidx = ArrayUtils.indexOf(sources, null);
        
        if (nidx >= 0) {
            throw new NullPointerException("Null source at index " + nidx);
        }
        
        _sources = sources;
        _prefix = prefix;
        _intersperse = intersperse;
        _suffix = suffix;
    }

    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> createDelimitedListContainer(DataSourceInitializer init, DataSource prefix, DataSource intersperse, DataSource suffix)
    {
        return new ConcatenatingDataSource<Implementation>(init, prefix, intersperse, suffix, new DataSource[0]);
    }

    /**
     * With delimiter & and sources A, B this writes &A&B, since the same source serves as both
     * prefix and separator.
     */
    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation>  createAppendedListContainer(DataSourceInitializer init, String list_delimiter)
    {
        FixedValueSource delimiter_data_source = new FixedValueSource(init, list_delimiter);

        return createDelimitedListContainer(init, delimiter_data_source, delimiter_data_source, null);
    }

    /**
     * With delimiter & and sources A, B this writes A&B&.
     */
    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation>  createPrependedListContainer(DataSourceInitializer init, String list_delimiter)
    {
        FixedValueSource delimiter_data_source = new FixedValueSource(init, list_delimiter);

        return createDelimitedListContainer(init, null, delimiter_data_source, delimiter_data_source);
    }

    /**
     * With delimiter & and sources A, B this writes A&B; no delimiter appears for zero or one
     * source.
     */
    public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation>  createInterspersedListContainer(DataSourceInitializer init, String list_delimiter)
    {
        FixedValueSource delimiter_data_source = new FixedValueSource(init, list_delimiter);

        return createDelimitedListContainer(init, null, delimiter_data_source, null);
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        // Prefix and suffix are written even when there are no sources, so an empty list with
        // prefix [ and suffix ] writes [].
        if (_prefix != null) {
            DataSourceAssembler.write(assembler, _prefix);
        }
        int i = 0;
        // The first source is written without a separator and each later one is preceded by the
        // intersperse source, so A, B, C with a comma give A,B,C.
        if (i < _sources.length) DataSourceAssembler.write(assembler, _sources[i++]);
        for (; i < _sources.length; i++) {
            if (_intersperse != null) {
                DataSourceAssembler.write(assembler, _intersperse);
            }
            DataSourceAssembler.write(assembler, _sources[i]);
        }
        if (_suffix != null) {
            DataSourceAssembler.write(assembler, _suffix);
        }
    }

    @Override
    public String toString()
    {
        String result = "";
        
        for (DataSource<Implementation> source : _sources) {
            if (source instanceof ConstantDataSource) {
                // Constants are decoded in the platform default charset, and duplicate leaves the
                // position of the returned buffer untouched; delimiters are not shown in this
                // text.
                result += Charset.defaultCharset().decode(((ConstantDataSource) source).getValue().duplicate()).toString();
            }
            else if (source instanceof ConcatenatingDataSource) {
                result += source.toString();
            }
            else {
                // Children that are neither constants nor lists are bracketed, so a constant a
                // followed by a variable source x reads a[x].
                result += "[" + source.toString() + "]";
            }
        }
        return result.trim();
    }

    public DataSource<Implementation> getSource(int index)
    {
        return _sources[index];
    }

    public int length()
    {
        return _sources.length;
    }

    public ConcatenatingDataSource<Implementation> insert(int index, DataSource... sources)
    {
        // Builds a new instance from a copy context of this, keeping the same delimiters.
        return new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this), _prefix, _intersperse, _suffix, ArrayUtils.insert(_sources, sources, index));
    }

    public ConcatenatingDataSource remove(int i)
    {
        return new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this), _prefix, _intersperse, _suffix, ArrayUtils.removeIndex(_sources, i));
    }

    public ConcatenatingDataSource append(DataSource src)
    {
        return insert(length(), src);
    }

    @Override
    protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
    {
        // Works on a copy of the list so children can be replaced or removed during iteration
        // without touching _sources.
        List<DataSource> replacement_list = new ArrayList<DataSource>(Arrays.asList(_sources));
        DataSource replacement_prefix = null, replacement_intersperse = null, replacement_suffix = null;
        boolean changed = false;
        
        for (ListIterator<DataSource> li = replacement_list.listIterator(); li.hasNext();) {
            DataSource src_ds = li.next();
            DataSource rep_ds = src_ds.replaceReferences(replacements);
            
            // This is an identity comparison: a child counts as changed only when
            // replaceReferences returned a different object, and a null result drops that child
            // from the list.
            if (src_ds != rep_ds) {
                changed = true;
                if (rep_ds == null) {
                    li.remove();
                    continue;
                }
                li.set(rep_ds);
            }
        }
        // A null delimiter stays null in the rebuilt instance, and a delimiter whose replacement
        // is null is no longer written.
        if (_prefix != null) {
            replacement_prefix = _prefix.replaceReferences(replacements);
            if (replacement_prefix != _prefix) {
                changed = true;
            }
        }
        if (_intersperse != null) {
            replacement_intersperse = _intersperse.replaceReferences(replacements);
            if (replacement_intersperse != _intersperse) {
                changed = true;
            }
        }
        if (_suffix != null) {
            replacement_suffix = _suffix.replaceReferences(replacements);
            if (replacement_suffix != _suffix) {
                changed = true;
            }
        }
        if (!changed) {
            // Returning this unchanged lets callers detect a no-op replacement by identity, the
            // same way the loop above detects changed children.
            return this;
        }
        // Only lists with no prefix and no suffix that were created by the Automatic author are
        // dropped; an intersperse source alone does not keep a list.
        if (replacement_list.isEmpty() && _prefix == null && _suffix == null   && AutomatedDataSourceAuthor.Automatic.equals(DataSourceAnalyzer.getAuthor(this))) {
            // An automatically created list left empty is dropped entirely
            return null;
        }
        return new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this), replacement_prefix, replacement_intersperse, replacement_suffix,
                replacement_list.toArray(new DataSource[0]));
    }

    @Override
    public List<DataSource<Implementation>> getReferences()
    {
        ArrayList<DataSource<Implementation>> result = new ArrayList<DataSource<Implementation>>();

        // Sources come first, then prefix, intersperse and suffix; a shared delimiter source, as
        // the factory methods create, appears once for each slot it fills.
        result.addAll(Arrays.asList(_sources));
        if (_prefix != null) result.add(_prefix);
        if (_intersperse != null) result.add(_intersperse);
        if (_suffix != null) result.add(_suffix);
        return result;
    }

    public Collection<DataSource<Implementation>> getElements()
    {
        // This is a read-only view over the source array, not a snapshot of it.
        return Collections.unmodifiableList(Arrays.asList(_sources));
    }

    public boolean hasListDelimiters()
    {
        if (_prefix == null && _suffix == null && _intersperse == null) return false;
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (obj == this) return true; 
        // Requires an exact class match, so a subclass instance never equals a
        // ConcatenatingDataSource; sources are compared element by element in order.
        if (obj.getClass() != getClass()) return false;
        ConcatenatingDataSource that = (ConcatenatingDataSource) obj;
        if (!Arrays.equals(_sources, that._sources) || !Utils.equal(_prefix, that._prefix) || !Utils.equal(_intersperse, that._intersperse)  || !Utils.equal(_suffix, that._suffix)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Sums the hashes of the parts plus the class name hash, which matches equals, since
        // equals also requires identical classes and equal delimiters.
        int result = Arrays.hashCode(_sources);

        if (_prefix != null) result += _prefix.hashCode();
        if (_intersperse != null) result += _intersperse.hashCode();
        if (_suffix != null) result += _suffix.hashCode();
        result += getClass().getName().hashCode();
        return result;
    }
}
