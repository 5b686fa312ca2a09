package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine to resolve a conflict between a region that is either newly added or
 * updated and old existing regions in a {@link RegionReplacerDataSource}. Each
 * implementation decides through {@link #canResolve(int, int, List)} whether a
 * region can be accepted despite the conflicting regions.
 */
public enum DataSourceReplacementConflictHandler {

	/**
	 * Insert the region before any conflicting regions (forcing them to the
	 * end).
	 */
	INSERT_BEFORE{
				public ArrayList<RegionReplacerDataSource.Replacement> resolve(
						RegionReplacerDataSource.Replacement to_replace,
						List<RegionReplacerDataSource.Replacement> conflicts )
				{
					// This throws DataSourceReplacementConflictRegionException unless the new
					// region ends exactly where the first conflict starts.
					ensureResolvable(to_replace, conflicts);
					// Since the conflicting regions will be interpreted last in
					// RegionReplacerDataSource, there is no need to remove them.
					ArrayList<RegionReplacerDataSource.Replacement> to_keep
							= new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
					// The new region comes first and the conflicts follow it unchanged, so none
					// are dropped.
					to_keep.add(to_replace);
					to_keep.addAll(conflicts);
					return to_keep;
				}
				public boolean canResolve( int r_offset, int r_length,
						List<? extends Region> conflicts ) {
					if (conflicts.isEmpty()) {
						return true;
					}
					// For example, a region at offset 10 with length 5 ends at 15. It is accepted
					// only if the first conflict starts at 15.
					int insert_end = r_offset + r_length;
					int conflict_offset = getOffset(conflicts);
					if (insert_end == conflict_offset) {
						return true;
					}
					return false;
				}
			},
	/**
	 * Insert the new region after any existing conflicting regions (forcing
	 * the old ones to the end).
	 */
	INSERT_AFTER{
				public ArrayList<RegionReplacerDataSource.Replacement> resolve(
						RegionReplacerDataSource.Replacement to_replace,
						List<RegionReplacerDataSource.Replacement> conflicts )
				{
					ensureResolvable(to_replace, conflicts);
					// bring this member to the end of the interpretation list
					ArrayList<RegionReplacerDataSource.Replacement> reordered
							= new ArrayList<RegionReplacerDataSource.Replacement>(conflicts.size() + 1);
					reordered.addAll( conflicts );
					reordered.add( to_replace );
					return reordered;
				}
				public boolean canResolve( int r_offset, int r_length,
						List<? extends Region> conflicts ) {
					if (conflicts.isEmpty()) {
						return true;
					}
					// This accepts only when the new region starts exactly where the last conflict
					// ends, for example offset 20 after conflicts ending at 20.
					if (r_offset == getEnd(conflicts)) {
						return true;
					}
					return false;
				}
			},
	/**
	 * Accept the new region only if it exactly and completely replaces the set
	 * of conflicting regions.
	 */
	REPLACE_EXACT_MATCH{
				public boolean canResolve( int r_offset, int r_length, List<? extends Region> conflicts )
				{
					if (conflicts.isEmpty()) {
						return true;
					}
					// For example, with conflicts [10,15) and [15,20), only offset 10 with length
					// 10 is accepted.
					if (r_offset != getOffset( conflicts )) {
						return false;
					}
					int r_end = r_offset + r_length;
					if (r_end != getEnd(conflicts)) {
						return false;
					}
					return true;
				}
			},
	/**
	 * Accept the new region if it overlaps or duplicates multiple consecutive
	 * regions.
	 */
	REPLACE_COMPLETELY_OVERLAPPED {

				public boolean canResolve( int r_offset, int r_length, List<? extends Region>  conflicts )
				{
					if (conflicts.isEmpty()) {
						return true;
					}
					// The region must start at or before the first conflict and end at or after
					// the last. For example, offset 8 with length 14 covers [10,20).
					if (r_offset > getOffset(conflicts)) {
						return false;
					}
					int insertion_end = r_offset + r_length;
					if (insertion_end < getEnd(conflicts)) {
						// The conflicting regions run past the end of the
						// range that we are being asked to replace
						return false;
					}
					return true;
				}
			},
	/**
	 * Always accept the new path, accepting "disjointed" paths.
	 */
	REPLACE_ALL{
				public boolean canResolve( int r_offset, int r_length,
						List<? extends Region> conflicts ) {
					return true;
				}
			},
	/**
	 * Always reject the new path if anything conflicts with it.
	 */
	NEVER_REPLACE{

				public boolean canResolve( int r_offset, int r_length,
						List<? extends Region> conflicts ) {
					return conflicts.isEmpty();
				}
			}
	;

	@SuppressWarnings("javadoc")
	static int getEnd(List<? extends Region> conflicts) {
		// getEnd() and getOffset() expect a non-empty list ordered by position. Every canResolve()
		// checks isEmpty() before calling them.
		return conflicts.get(conflicts.size() - 1).getEnd();
	}

	@SuppressWarnings("javadoc")
	static int getOffset(List<? extends Region>  conflicts) {
		return conflicts.get(0).getOffset();
	}

	/**
	 * @return True if this policy accepts the region defined by
	 * {@code start_index} and {@code length} for inclusion as a new or
	 * updated entry, even if existing regions overlap the same part of the
	 * parent {@link DataSource}.
	 * 
	 * @param start_index Starting selection index of the region to check.
	 * @param length Width of the region to check.
	 * @param conflicts List of conflicting regions.
	 */
	public abstract boolean canResolve( int start_index, int length, List<? extends Region>  conflicts );

	/**
	 * Call {@link #canResolve(int, int, List)} with the offset and length of
	 * {@code r}.
	 * 
	 * @throws DataSourceReplacementConflictRegionException If this policy
	 * does not accept {@code r}.
	 */
	protected <R extends Region> void ensureResolvable( final R r, final List<R> conflicts ) {
		// resolve() goes through the same canResolve(), so both can never disagree about a region.
		if (!canResolve(r.getOffset(), r.getLength(), conflicts)) {
			throw new DataSourceReplacementConflictRegionException(
					"cannot configure " + r + " with conflicts " + conflicts, r,
					conflicts );
		}
	}

	/**
	 * @return Short (few words) text describing what transformations are
	 * allowed under this policy.
	 */
	public String getShortDescription() {
		// The text key is built from the constant name, so renaming a constant means renaming its
		// text key too.
		return TextFactory.getText(
				"DataSourceReplacementConflictHandler." + name() + ".desc" );
	}

	/**
	 * Figure out what configuration changes are necessary to make room for
	 * {@code to_add}. No changes are actually made, but the returned value
	 * shows what can be done to make these replacements.
	 * 
	 * @param to_add Region being added/updated in the {@code RegionReplacerDataSource}
	 * @param in_conflict A set of existing regions that may be partially or
	 * completely overlapped by {@code to_add}. Note that this method
	 * MUST NOT add or remove regions from this {@code List}
	 * @return List of regions that could be rewritten to accommodate
	 * {@code to_add} and match this policy. May have a different size than
	 * {@code in_conflict}, in case the {@code to_add} region completely
	 * overlaps some existing regions.
	 * 
	 * @throws DataSourceReplacementConflictRegionException
	 *             If this policy cannot resolve {@code in_conflict} to
	 *             acceptable geometry.
	 */
	public ArrayList<RegionReplacerDataSource.Replacement> resolve(
			RegionReplacerDataSource.Replacement to_add,
			List<RegionReplacerDataSource.Replacement>  in_conflict ) throws DataSourceReplacementException
	{
		// The result holds only to_add. The conflicting regions are not listed, so they are not
		// kept.
		ensureResolvable(to_add, in_conflict);
		// Unlike similar methods in subclasses, this one MUST NOT remove any
		// regions from the list of conflicts
		return just( to_add );
	}

	/**
	 * Extract the sub-region described by {@code partition} from
	 * {@code entire_source}.
	 * 
	 * @param entire_source Source from which the sub-region is taken. Must be
	 * a {@link PartitionableDataSource}.
	 * @param partition The replacement that is requested.
	 * 
	 * @return A {@link DataSource} reference that reflects the value of
	 *         {@code entire_source} from
	 *         partition.offset to partition.offset + partition.length

	 * @throws DataSourceReplacementException If {@code entire_source} is not
	 * a {@link PartitionableDataSource}.
	 */
	public DataSource extractChildFromReplacedParent(
			DataSource entire_source, PartitionedDataSource partition )
	{
		// getSourceAt() is available only on PartitionableDataSource. Any other source cannot be
		// split.
		if (!(entire_source instanceof PartitionableDataSource)) {
			throw new DataSourceReplacementException(
					"cannot replace region: " + partition + " from non partitionable source: " + entire_source);
		}
		PartitionableDataSource pds = (PartitionableDataSource) entire_source;
		DataSource partition_source
				= pds.getSourceAt(partition._offset, partition._length);
		return partition_source;
	}

	@SuppressWarnings("javadoc")
	static ArrayList<RegionReplacerDataSource.Replacement> just( RegionReplacerDataSource.Replacement replacement ) {
		ArrayList<RegionReplacerDataSource.Replacement> configuration = new ArrayList<RegionReplacerDataSource.Replacement>(1);
		configuration.add(replacement);
		return configuration;
	}
}
