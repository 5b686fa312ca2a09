package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Coordinates1D;

import java.io.Serializable;

/**

@param <Implementation> The assembler that must be used to render the output
will be of type <code>IDataSourceAssembler</code> or a subinterface thereof.
Typically either {@link DataSourceAssembler} or {@link HttpAssembler}
 */
public abstract class AbstractDataSource<Implementation>
	implements DataSource<Implementation>, Serializable
{

	private static final long serialVersionUID = -4146619991914950193L;
	
	private final DataSourceMetaData _meta;
	/**
	@param init Used to initialize this object's meta data
	 */
	public AbstractDataSource(DataSourceInitializer init) {
		// Metadata comes once from the initializer. The copy constructor shares the same object
		// instead of building a new one.
		_meta = init.getMetaData();
	}
	
	/**
	A copy constructor used to initialize this data source with the meta data
	of <code>copy</code>.
	@param copy The <code>DataSource</code> whose meta data is shared by the
	new object.
	 */
	protected AbstractDataSource(AbstractDataSource<Implementation> copy) {
		_meta = copy._meta;
	}
	
	/**
	Replaces the reference <code>ref</code> contained in the data source tree
	<code>root</code> with the replacement data source
	<code>replacement</code>. Note that if <code>ref == root</code> then
	<code>replacement</code> is returned directly.
	@param <Implementation> The implementation type
	@param root The root of the data source tree to replace recursive values
	in.
	@param ref The value to search for and replace.
	@param replacement The replacement value to be inserted
	@return A new data source tree, sharing backing data with <code>root</code>
	that has had all instances of ref replaced with the the new data source.
	 */
	public final static <Implementation> DataSource<Implementation> 
	replaceReference(
		DataSource<Implementation> root, 
		DataSource<Implementation> ref, 
		DataSource<Implementation> replacement
	) {
		// Identity test only. A root that equals ref but is not the same instance is searched
		// rather than returned.
		if(ref == root) {
			return replacement;
		}
		DataSourceReplacementContext<Implementation> context = 
			new DataSourceReplacementContext<Implementation>();

		// The single mapping ref to replacement is applied through the whole tree by root's own
		// replaceReferences.
		context.substitueReplacement(ref, replacement);
		return root.replaceReferences(context);
	}
	
	/**
	See {@link DataSource#replaceReferences(DataSourceReplacementContext)}
	<p>
	The default only supports replacements for <code>this</code>. This makes
	sense for stateless data sources, however it does not provide the expected
	functionality for stateful data sources.
	 */
	@Override
	public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> replacements) {
		// A source without children can only be substituted as a whole, so only this is looked up.
		return replacements.replaceValue(this);
	}
	
	@Override
	public String toString() {
		return TextFactory.getText(getClass().getSimpleName());
	}

	@Override
	public DataSourceMetaData getMetaData() {
		return _meta;
	}
	
	/**
	Make sure offset and length refer to a valid range of <code>source</code>
	@param source The <code>PartitionableDataSource</code> 
	@param offset The offset to verify
	@param length The length to verify
	@throws IllegalArgumentException if offset or length are negative, or
	if offset + length is larger than <code>source.getLength()</code>
	 */
	protected static void validateSubRegion(PartitionableDataSource source, int offset, int length) {
		// OR of two ints is negative exactly when either has its sign bit set, so one test rejects
		// either value. For example, (3 | -1) is -1.
		if((offset | length) < 0) {
			throw new IllegalArgumentException(
				"offset: " + offset + ", length: " + length
			);
		}

		// The end is checked here: [offset, offset + length) must lie within [0, getLength()).
		Coordinates1D.validateRangeContainsRange(0, source.getLength(), offset, length);
	}
}
