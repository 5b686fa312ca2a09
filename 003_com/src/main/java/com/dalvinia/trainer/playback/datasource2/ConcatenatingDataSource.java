package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A concatenating {@link DataSource} object that references one or
 * more sub-objects.
 * This class retains a reference to each sub-object.
 * As a result, modifying a sub-object will modify the
 * produced results of this instance.
 */
public class ConcatenatingDataSource extends AbstractCompoundDataSource {
	
	private final DataSource[] _sources;
	private static final long serialVersionUID = -6301479593476621456L;
	
	/** Creates a source object whose sources are <code>sources</code>.
	 * @param context the initializer
	 * @param sources the sources to concatenate; none may be null
	 */
	public ConcatenatingDataSource(DataSourceInitializer context, DataSource... sources) {
		super(context);
		// Nulls are rejected up front, so write and replacement never meet a null entry.
		int i = ArrayUtils.indexOf(sources, null);
		if (i >= 0)
			throw new NullPointerException("Null source at index " + i);
		// The array is kept, not copied, so later changes to a caller-supplied array show through
		// here.
		_sources= sources;
	}
	
	/** Creates a source object whose sources are the elements
	 * of <code>sources</code>
	 * @param context the initializer
	 * @param sources the sources to concatenate; none may be null
	 */
	public ConcatenatingDataSource(DataSourceInitializer context, List<? extends DataSource> sources) {
		this(context, sources.toArray(new DataSource[sources.size()]));
	}
	
	@Override
	public void write(DataSourceAssembler target) throws OutOfDataError {
		for (DataSource source : _sources) {
			target.write(source);
		}
	}
	
	@Override
	public String toString() {
		String value="";
		for (DataSource source : _sources) {
			if (source instanceof ConstantDataSource)
				value += remainingText(((ConstantDataSource)source).getValue());
			else if (source instanceof ConcatenatingDataSource)
				value += source.toString();
			else
				value += "[" + source.toString() + "]";
		}
		return value.trim();
	}
	
	private static String remainingText(ByteBuffer buffer) {
		ByteBuffer view = buffer.duplicate();
		byte[] bytes = new byte[view.remaining()];
		view.get(bytes);
		return new String(bytes);
	}
	
	public DataSource getSource(int i) {
		return _sources[i];
	}
	
	@SuppressWarnings("null")
	@Override
	protected DataSource wrapChildReplacements(DataSourceReplacementContext context) {
		DataSource o, n;
		List<DataSource> new_sources = null;
		for (int i = 0; i < _sources.length; i++) {
			o = _sources[i];
			n = o.replaceReferences(context); // n may be null if it was processed and eliminated
			// The new list is created only at the first child that changed, seeded with the
			// unchanged prefix. If child 2 changes first, children 0 and 1 are copied before it.
			if (new_sources == null && o != n) {
				new_sources = new ArrayList<>(_sources.length);
				new_sources.addAll(Arrays.asList(_sources).subList(0, i));
			}
			if (new_sources != null)
				if (n != null)
					new_sources.add(n);
		}
		if (new_sources == null)
			// All unchanged!
			return this;
		// When every child was eliminated, only an automatically authored concatenation
		// disappears. Others become an empty concatenation.
		if (new_sources.isEmpty() && AutomatedDataSourceAuthor.Automatic.equals(DataSourceAnalyzer.getAuthor(this)))
			// Eliminate all-elimination-caused empty concatenated content only for
			// automatic replacements. No empty values are deleted here if the source was created by an author
			return null;
		return new ConcatenatingDataSource(DataSourceInitializer.createCopyContext(this), new_sources);
	}
	
	@Override
	public List<DataSource> getReferences() {
		// The list is an unmodifiable view over the same array.
		return Collections.unmodifiableList(Arrays.asList(_sources));
	}
}
