package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A {@link DataSource} object using composition of other objects.
 * In this case, there are two types of objects that are composed: various
 * replacements sources and a base (unmodified) source. In terms of composition,
 * the base (unmodified) source is treated just as the replacements are
 * (and thus there is no need to store the base source as a member field.)
 */
abstract class AbstractRegionReplacerDataSource extends AbstractCompoundDataSource implements RegionReplacerDataSource {
	private static final long serialVersionUID = -4352517306501038657L;
		
	public AbstractRegionReplacerDataSource(DataSourceInitializer initializer){
		super(initializer);
	}
	
	@Override
	public Collection<DataSource> getReferences() {
		// The base source is stored as one of the replacements, so listing replacement sources
		// covers every reference.
		List<RegionReplacerDataSource.Replacement> l = getReplacements();
		ArrayList<DataSource> sources = new ArrayList<>(l.size() + 1);
		for (RegionReplacerDataSource.Replacement r : l)
			sources.add(r._source);
		return sources;
	}
	
	@Override
	public ConflictListRegion<Replacement> getConflicts(int offset, int length) {
		// The requested region is checked against this source's length before searching for
		// conflicts.
		validateSubRegion(this, offset, length);
		return Coordinates1D.findConflicts(offset, length, getReplacements());
	}
	
	/**
	 * Throws an exception if the replacements are non-ascending.
	 * @param replacements the list of replacements to check
	 * @throws IllegalArgumentException if the list of replacements is non-ascending
	 */
	protected static void validateReplacements(List<Replacement> replacements) {
		int last_end = 0;
		for (Replacement r : replacements) {
			// Replacements must be ascending and non-overlapping, and one may start exactly where
			// the previous ended. After [0,4), offset 4 is accepted and offset 3 throws. Because
			// last_end starts at 0, a negative first offset also throws.
			if (last_end > r.getOffset())
				throw new IllegalArgumentException("Replacement invalid or out of order: " + r.getOffsetLengthMessage());
			last_end = r.getEnd();
		}
	}
}
