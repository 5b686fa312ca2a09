/*
 * Describes a compound, partitionable data source whose content is built from Replacement entries,
 * each pairing a source with a non-negative offset and length. Callers list the replacements, or
 * ask which of them conflict within a given region.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.Region;

import java.io.Serializable;
import java.util.List;

/**
 * A partitionable compound data source built from region replacements,
 * which can report conflicts between them.
 */
public interface RegionReplacerDataSource<Implementation extends IDataSourceAssembler>
    extends CompoundDataSource<Implementation>, PartitionableDataSource<Implementation> {

    /**
     * One replacement region; it orders by offset and supplies offset, length and end as a Region.
     */
    public static class Replacement implements Comparable<Replacement>, Region, Serializable {
        Replacement(DataSource source, int offset, int length) {
            if (source == null) {
                throw new NullPointerException("source");
            }
            _source = source;
            _offset = offset;
            _length = length;
            // ORing the two ints is negative if either has its sign bit set, so this rejects a
            // negative offset or length in one test. The fields are set first so the message shows
            // both values.
            if ((offset|length) < 0) {
                throw new IllegalArgumentException(getOffsetLengthMessage());
            }
        }

        String getOffsetLengthMessage() {
            return "offset=" + _offset + ", length=" + _length;
        }

        boolean containsIndex(int index) {
            return Coordinates1D.doesRangeContainPoint(_offset, _length, index);
        }

        @Override
        public int getOffset() {
            return _offset;
        }

        @Override
        public int getLength() {
            return _length;
        }

        @Override
        public int getEnd() {
            // Exclusive end: offset 4 and length 3 give 7.
            return _offset + _length;
        }

        public DataSource getDataSource() {
            return _source;
        }

        public Replacement changeSource(DataSource newsource) {
            // A source equal to the current one keeps this instance; otherwise a new entry is made
            // over the same region.
            if (_source.equals(newsource)) {
                return this;
            } else {
                return new Replacement(newsource, _offset, _length);
            }
        }

        @Override
        public int compareTo(Replacement comp) {
            // Both offsets are non-negative, so the difference cannot overflow. Entries at the
            // same offset compare as 0 even when their lengths or sources differ.
            return _offset - comp._offset;
        }

        @Override
        public int hashCode() {
            // The offset is rotated into the high 16 bits and the length ORed into the low bits
            // before mixing with the source hash.
            return _source.hashCode() ^ (Integer.rotateLeft(_offset, 16) | _length);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Replacement)) {
                return false;
            }
            Replacement that = (Replacement)obj;
            // The source is compared by identity, not by equals.
            return _offset == that._offset && _length == that._length && _source == that._source;
        }

        @Override
        public String toString() {
            return _source +" @ "+ getOffsetLengthMessage();
        }

        final DataSource _source;
        final int _offset;
        final int _length;
        static final private long serialVersionUID = -8763150869378861966L;
    }

    public List<Replacement> getReplacements();
    public ConflictListRegion<Replacement> getConflicts(int offset, int length);
}
