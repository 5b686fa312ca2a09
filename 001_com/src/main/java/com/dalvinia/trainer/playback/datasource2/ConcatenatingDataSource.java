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

/**
Class that merges multiple sources together, optionally with a prefix,
a suffix and a source written between consecutive elements.
 */
public class ConcatenatingDataSource<Implementation extends IDataSourceAssembler> 
extends AbstractCompoundDataSource<Implementation>
{
	/**
	 * Never contains null, which the constructor enforces. Prefix, intersperse and suffix may each
	 * be null, and a null one is simply not written.
	 */
	private final DataSource<Implementation>[] _sources;
	private final DataSource<Implementation> _prefix;
	private final DataSource<Implementation> _intersperse;
	private final DataSource<Implementation> _suffix;
	
	private static final long serialVersionUID = -6301479593476621456L;

	/**
	Creates a data source that writes all of <code>sources</code> in order.
	@param sources The data sources to concatenate; none may be null.
	 */
	@SafeVarargs
	public ConcatenatingDataSource(DataSourceInitializer init, DataSource<Implementation>... sources) {
		this(init, null, null, null, sources);
	}
	public ConcatenatingDataSource(DataSourceInitializer init, List<? extends DataSource<Implementation>> sources) {
		// toArray fills a new array, so later changes to the list do not affect this source.
		this(init, sources.toArray(new DataSource[sources.size()]));
	}
	/**
	@param init @see {@link AbstractDataSource#AbstractDataSource(DataSourceInitializer)}
	@param prefix
	@param intersperse
	@param suffix
	@param sources @see {@link #ConcatenatingDataSource(DataSourceInitializer, DataSource[])}
	 */
	private ConcatenatingDataSource(DataSourceInitializer init, DataSource<Implementation> prefix, DataSource<Implementation> intersperse, DataSource<Implementation> suffix, DataSource<Implementation>... sources) {
		super(init);
		// Nulls are rejected up front with their index, so write, toString and the replacement
		// loop can use elements without null checks.
		int nidx = ArrayUtils.indexOf(sources, null);
		
		if(nidx >= 0) {
			throw new NullPointerException("Null source at index " + nidx);
		}
		// The array is kept as given, not copied. A caller passing an explicit array shares it
		// with this source.
		_sources = sources;
		_prefix = prefix;
		_intersperse = intersperse;
		_suffix = suffix;
	}
	public static <Implementation extends IDataSourceAssembler> ConcatenatingDataSource<Implementation> 
	createDelimitedListContainer(DataSourceInitializer init, DataSource prefix, DataSource intersperse, DataSource suffix) {
		// Starts with no elements. insert and append each return a new instance rather than
		// changing this one.
		return new ConcatenatingDataSource<Implementation>(init, prefix, intersperse, suffix, new DataSource[0]);
	}
	/**
	Typically used for lists delimited with the same string (space, comma, etc).
	The delimiter is written before the first element and between elements.
	 */
	public static <Implementation extends IDataSourceAssembler>
	ConcatenatingDataSource<Implementation> 
	createAppendedListContainer(DataSourceInitializer init, String list_delimiter) {
		FixedValueSource delimiter_data_source = 
			new FixedValueSource(init, list_delimiter);
		// The same delimiter is used as prefix and intersperse. With ", " and elements a, b the
		// output is ", a, b".
		return
		createDelimitedListContainer(init, delimiter_data_source, delimiter_data_source, null);
	}
	/**
	See {@link #createAppendedListContainer}. The delimiter is written between
	elements and after the last element.
	 */
	public static <Implementation extends IDataSourceAssembler>
	ConcatenatingDataSource<Implementation> 
	createPrependedListContainer(DataSourceInitializer init, String list_delimiter) {
		FixedValueSource delimiter_data_source = 
			new FixedValueSource(init, list_delimiter);

		// The delimiter is used as intersperse and suffix. With ", " and elements a, b the output
		// is "a, b, ".
		return
		createDelimitedListContainer(init, null, delimiter_data_source, delimiter_data_source);
	}
	/**
	See {@link #createAppendedListContainer}. The delimiter is only written
	between elements.
	 */
	public static <Implementation extends IDataSourceAssembler>
	ConcatenatingDataSource<Implementation> 
	createInterspersedListContainer(DataSourceInitializer init, String list_delimiter) {
		FixedValueSource delimiter_data_source = 
			new FixedValueSource(init, list_delimiter);

		// With ", " and elements a, b the output is "a, b". A single element is written with no
		// delimiter.
		return 
		createDelimitedListContainer(init, null, delimiter_data_source, null);
	}
	@Override
	public void write(Implementation assembler) throws OutOfDataError {
		if(_prefix != null) {
			DataSourceAssembler.write(assembler, _prefix);
		}
		// The first source gets no preceding intersperse, so n sources write it n - 1 times. With
		// no sources only prefix and suffix are written.
		int i = 0;
		if(i < _sources.length) {
			DataSourceAssembler.write(assembler, _sources[i]);
			i++;
		}

		for(; i < _sources.length; i++) {
			if(_intersperse != null) {
				DataSourceAssembler.write(assembler, _intersperse);
			}
			DataSourceAssembler.write(assembler, _sources[i]);
		}
		if(_suffix != null) {
			DataSourceAssembler.write(assembler, _suffix);
		}
	}
	@Override
	public String toString() {
		String result = "";

		for(DataSource<Implementation> source : _sources) {
			if(source instanceof ConstantDataSource) {
				// Uses the remaining bytes of the value buffer, decoded with the platform default
				// charset.
				result += Charset.defaultCharset().decode(((ConstantDataSource)source).getValue().duplicate()).toString();
			}else if(source instanceof ConcatenatingDataSource) {
				result += source.toString();
			}else {
				// Non-constant sources are bracketed. Nested concatenations are inlined without
				// brackets.
				result += "[" + source.toString() + "]";
			}
		}
		// trim removes whitespace at both ends of the combined text, including any that came from
		// the values.
		return result.trim();
	}
	public DataSource<Implementation> getSource(int index) {
		return _sources[index];
	}
	/**
	@return the number of sources that make up this DataSource regardless of
	the prefix, intersperse or suffix sources.
	 */
	public int length() {
		return _sources.length;
	}
	/**
	Return a copy of this data source, with <code>sources</code>
	inserted at <code>index</code>.
	@param index The location to insert the DataSource at
	@param sources The DataSource objects that should be added to this
	DataSource at <code>index</code>; none may be null
	@return A copy of this data source with <code>sources</code> inserted.
	Each inserted DataSource consumes exactly 1 entry in the array of
	DataSources backing the copy.
	 */
	public ConcatenatingDataSource<Implementation> 
	insert(int index, DataSource... sources) {
		// The copy keeps this source's prefix, intersperse and suffix. Null inserted sources are
		// rejected by the constructor.
		return new ConcatenatingDataSource<Implementation>(
			DataSourceInitializer.createCopyContext(this), 
			_prefix, _intersperse, _suffix, 
			ArrayUtils.insert(_sources, sources, index)
		);
	}
	/**
	Remove the data source at <code>index</code> from the list of data sources
	@param i The location to remove
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ConcatenatingDataSource 
	remove(int i) {
		return new ConcatenatingDataSource(
			DataSourceInitializer.createCopyContext(this), 
			_prefix, _intersperse, _suffix, 
			ArrayUtils.removeIndex(_sources, i)
		);
	}
	/**
	Return a copy of this data source, with <code>src</code> added at the end.
	@param src The data source to append to this source
	
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ConcatenatingDataSource 
	append(DataSource src) {
		return insert(length(), src);
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements) {
		List<DataSource> replacement_list = new ArrayList<>(Arrays.asList(_sources));
		DataSource replacement_prefix = null;
		DataSource replacement_intersperse = null; 
		DataSource replacement_suffix = null;
		boolean changed = false;
		ListIterator<DataSource> li = replacement_list.listIterator();

		while(li.hasNext()) {
			// Each element is rewritten on its own. A null result drops that element from the list
			// entirely.
			DataSource src_ds = li.next(), rep_ds = src_ds.replaceReferences(replacements);

			// Identity comparison: an unchanged child comes back as the same instance.
			if(src_ds != rep_ds) {
				changed = true;
				if(rep_ds == null) {
					li.remove();
				}else {
					li.set(rep_ds);
				}
			}
		}

		// Prefix, intersperse and suffix are rewritten too. A null result for them only means that
		// part is no longer written.
		if(_prefix != null) {
			replacement_prefix = _prefix.replaceReferences(replacements);
			if(replacement_prefix != _prefix) {
				changed = true;
			}
		}
		if(_intersperse != null) {
			replacement_intersperse = _intersperse.replaceReferences(replacements);
			if(replacement_intersperse != _intersperse) {
				changed = true;
			}
		}
		if(_suffix != null) {
			replacement_suffix = _suffix.replaceReferences(replacements);
			if(replacement_suffix != _suffix) {
				changed = true;
			}
		}
		// Returning this when nothing changed lets the caller see, by identity, that no
		// replacement applied.
		if(!changed) return this;

		// Intersperse is ignored here because with no elements it would never be written. Only
		// automatically authored containers are dropped, and a null return removes this from an
		// enclosing concatenation.
		if(
			replacement_list.isEmpty() && 
			_prefix == null && 
			_suffix == null && 
			(
				AutomatedDataSourceAuthor.Automatic.equals(DataSourceAnalyzer.getAuthor(this))
			)
		){
			//An automatically created concatenation with no remaining
			//elements and no prefix or suffix is dropped
			return null;
		}

		return new ConcatenatingDataSource(
			DataSourceInitializer.createCopyContext(this), 
			replacement_prefix, replacement_intersperse, replacement_suffix, 
			replacement_list.toArray(new DataSource[0])
		);
	}
	/**
	@return A mutable List containing the sources, followed by the prefix,
	intersperse and suffix sources that are present.
	 */
	@Override
	public List<DataSource<Implementation>> getReferences() {
		// The order is all sources, then prefix, intersperse and suffix, each only if present.
		ArrayList<DataSource<Implementation>> result = new ArrayList<DataSource<Implementation>>();

		result.addAll(Arrays.asList(_sources));

		if(_prefix != null) {
			result.add(_prefix);
		}
		if(_intersperse != null) {
			result.add(_intersperse);
		}
		if(_suffix != null) {
			result.add(_suffix);
		}
		return result;
	}
	/**
	@return An unmodifiable List containing the contents of this object
	 */
	public Collection<DataSource<Implementation>> getElements() {
		return Collections.unmodifiableList(Arrays.asList(_sources));
	}
	
	/**
	@return <code>true</code> if this data source handles list delimiters
	 */
	public boolean hasListDelimiters() {
		return (_prefix != null) || (_suffix != null) || (_intersperse != null);
	}
	/**
	@param obj The <code>Object</code> to test for equality
	@return <code>true</code> if <code>obj</code> represents the same data
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		if(obj == this) {
			return true;
		}
		// Exact class match, so instances of a subclass are never equal to this.
		if(obj.getClass() != getClass()) {
			return false;
		}
		ConcatenatingDataSource that = (ConcatenatingDataSource)obj;
		//O(n) may be expensive for large n
		return Arrays.equals(_sources, that._sources) && 
			Utils.equal(_prefix, that._prefix) && 
			Utils.equal(_intersperse, that._intersperse) && 
			Utils.equal(_suffix, that._suffix);
	}
	@Override
	public int hashCode() {
		// Built from the same parts equals compares, plus the class name, so equal objects hash
		// alike.
		int result = Arrays.hashCode(_sources);

		if(_prefix != null) result += _prefix.hashCode();
		if(_intersperse != null) result += _intersperse.hashCode();
		if(_suffix != null) result += _suffix.hashCode();
		result += getClass().getName().hashCode();
		return result;
	}
}
