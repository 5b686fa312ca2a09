package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.Region;

import java.io.Serializable;
import java.util.List;

/**
 * A DataSource that can wrap other DataSources, and provide methods to allow replacement of
 * regions within an instance of this interface.
 */
public interface RegionReplacerDataSource extends CompoundDataSource, PartitionableDataSource
{
	/**
	 * Returns the List of replacements.
	 */
    List<Replacement> getReplacements();
    
    /**
     * Finds all region replacements that intersect the given range and returns a 
     *         ConflictListRegion object making it easy to iterate those replacements in order.
     * @param offset the start of the region where replacements must intersect to be included in the returned list
     * @param length the length of the region where replacements must intersect to be included in the returned list
     * @return An object defining all replacements intersecting the given range.
     */
	ConflictListRegion<Replacement> getConflicts(int offset, int length);

	/**
	 * Defines a region within an instance of this interface which has been replaced by another
	 * DataSource.
	 */
	class Replacement implements Comparable<Replacement>, Region, Serializable
	{
		final DataSource _source;
		final int _offset;
		final int _length;

		/**
		 * Simply initializes the fields based on the parameters
		 * @param source The DataSource that defines the replaced data
		 * @param offset The location of the replaced region
		 * @param length The length of the replaced region
		 */
		Replacement(DataSource source, int offset, int length)
		{
			if (source == null) throw new NullPointerException("source");
			_source = source;
			_offset = offset;
			_length = length;
			// The OR is negative if either value is negative, for example offset 5 and length -1.
			// The fields are assigned first so that the message can report both values.
			if ((offset | length) < 0) throw new IllegalArgumentException(getOffsetLengthMessage());
		}

		String getOffsetLengthMessage()
		{
			return "offset=" + _offset + ", length=" + _length;
		}

		boolean containsIndex(int where)
		{
			return Coordinates1D.doesRangeContainPoint(_offset, _length, where);
		}

		@Override public int getOffset()
		{
			return _offset;
		}

		@Override public int getLength()
		{
			return _length;
		}

		@Override public int getEnd()
		{
			// The end is exclusive of the region: offset 4 and length 3 give 7.
			return _offset + _length;
		}

		public DataSource getDataSource()
		{
			return _source;
		}

		/**
		 * Creates a new Replacement object with the same offset and length as this object,
		 * but with source as it's source. If source is equal to this object's source then this
		 * object is returned.
		 */
		public Replacement changeSource(DataSource source)
		{
			// The comparison uses the source's equals, so an equal but distinct source keeps this
			// instance. A null source passes this check and is rejected by the constructor.
			if (_source.equals(source)) return this;
			return new Replacement(source, _offset, _length);
		}

		@Override public int compareTo(Replacement that)
		{
			// Ordering uses the offset only, so replacements at the same offset compare as 0 even
			// when their lengths differ. The constructor keeps offsets non-negative, so this
			// subtraction cannot overflow.
			return this._offset - that._offset;
		}

		/**
		 * Returns the exclusive OR of: rotating _offset by 16 left ORed with _length, and
		 * exclusive ORed with the hash code of _source.
		 */
		@Override public int hashCode()
		{
			// The offset is rotated into the high half and combined with the length in the low
			// half before the source hash is mixed in.
			return (Integer.rotateLeft(_offset, 16) | _length) ^ _source.hashCode();
		}

		/**
		 * Returns true if obj is an instance of this class and has the same offset length,
		 * and source.
		 */
		@Override public boolean equals(Object obj)
		{
			if (obj == this) return true;
			if (!(obj instanceof Replacement)) return false;

			Replacement that = (Replacement)obj;
			// Sources are compared by identity, not with equals, which is stricter than the check
			// in changeSource.
			return this._offset == that._offset
					&& this._length == that._length
					&& this._source == that._source;
		}

		@Override public String toString()
		{
			return _source + " @ " + getOffsetLengthMessage();
		}

		private static final long serialVersionUID = -8763150869378861966L;
	}
}
