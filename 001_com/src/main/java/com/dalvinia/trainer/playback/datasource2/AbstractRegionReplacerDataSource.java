package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
Abstract class to abstract region replacement functionality for both one 
and more than one dimensional {@link RegionReplacerDataSource}s.
 */
abstract class AbstractRegionReplacerDataSource<Implementation extends IDataSourceAssembler> 
	extends AbstractCompoundDataSource<Implementation>
	implements RegionReplacerDataSource<Implementation>
{
	private static final long serialVersionUID = -4352517306501038657L;

	public AbstractRegionReplacerDataSource(DataSourceInitializer init) {
		super(init);
	}
	/**
	@return A Collection containing the replacement values that were provided
	to generate this object. If any value is also a compound data source
	it <b>should not</b> return any of its children.
	 */
	@Override
	public Collection<DataSource<Implementation>> getReferences() {
		List<Replacement> replacements = getReplacements();
		ArrayList<DataSource<Implementation>> refs = 
			new ArrayList<DataSource<Implementation>>(1 + replacements.size());

		for(Replacement rep : replacements) {
			// Only the direct replacement sources are listed. Children of compound replacements
			// are left to those sources.
			refs.add(rep._source);
		}
		return refs;
	}
	@Override
	public 
	ConflictListRegion<RegionReplacerDataSource.Replacement> 
	getConflicts(int offset, int length) {
		validateSubRegion(this, offset, length);
		// The region is validated first, so the conflict search only ever sees coordinates inside
		// this source.
		return Coordinates1D.findConflicts(offset, length, getReplacements());
	}
	/**
	Make sure that the replacements are ordered by their offsets
	@param replacements The replacements to check
	@throws IllegalArgumentException - If and only if one of the replacements 
	is not ordered after the previous 1.
	 */
	protected static void validateReplacements(List<Replacement> replacements) {
		// Starting from 0 also rejects a first replacement with a negative offset.
		int offset = 0;

		for(Replacement replacement : replacements) {
			// Compared with the previous end, so touching replacements pass and overlapping ones
			// throw. After one ending at 5, offset 5 passes and offset 4 throws.
			if(offset > replacement.getOffset()) {
				throw new IllegalArgumentException(
					"Replacement invalid or out of order: " +
					replacement.getOffsetLengthMessage()
				);
			}
			offset = replacement.getEnd();
		}
	}
}
