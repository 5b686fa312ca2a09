/*
 * Describes a compound, partitionable source whose content is overlaid by replacements, each
 * placing another data source over an offset and length region, and which can report the
 * replacements that conflict with a given range. Replacement is an immutable region record;
 * changeSource returns a new record rather than changing an existing one.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.ConflictListRegion;
import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.Region;

import java.io.Serializable;
import java.util.List;

public interface RegionReplacerDataSource<Implementation extends IDataSourceAssembler> extends CompoundDataSource<Implementation>, PartitionableDataSource<Implementation>
{
   public List<Replacement> getReplacements();
   public ConflictListRegion<Replacement> getConflicts(final int offset, final int length);

   public static class Replacement implements Comparable<Replacement>, Region, Serializable
   {
      final DataSource _source;
      final int _offset;
      final int _length;

      private static final long serialVersionUID = -8763150869378861966L;

      Replacement(DataSource source, int offset, int length)
      {
         if (source == null) throw new NullPointerException("source");
         _source = source;
         _offset = offset;
         _length = length;
         // The fields are set first so that the error message shows the values; OR-ing the two
         // ints is negative when either sign bit is set, so offset 4 with length -1 gives -1 and
         // is rejected.
         if ((offset|length) < 0) throw new IllegalArgumentException(getOffsetLengthMessage());
      }

      String getOffsetLengthMessage()
      {
         return new StringBuilder("offset=").append(_offset).append(", length=").append(_length).toString();
      }

      boolean containsIndex(int index)
      {
         return Coordinates1D.doesRangeContainPoint(_offset,_length,index);
      }

      //// Region implementation

      public int getOffset()
      {
         return _offset;
      }

      public int getLength()
      {
         return _length;
      }

      public int getEnd()
      {
         return _offset + _length;
      }

      public DataSource getDataSource()
      {
         return _source;
      }

      public Replacement changeSource(DataSource source)
      {
         // An equal source returns this record itself instead of building a copy.
         if (_source.equals(source))
            return this;
         else
            return new Replacement(source,_offset,_length);
      }

      public int compareTo(Replacement comp)
      {
         // Orders by offset only, so two records at one offset compare as 0 even when their
         // lengths or sources differ.
         return _offset - comp._offset;
      }

      @Override
      public int hashCode()
      {
         return (Integer.rotateLeft(_offset,16) | _length) ^ _source.hashCode();
      }

      @Override
      public boolean equals(Object obj)
      {
         if (obj == this)
            return true;
         else if (!(obj instanceof Replacement))
            return false;
         final Replacement that = (Replacement) obj;
         // Sources are compared by identity, while offsets and lengths are compared by value.
         return (this._offset == that._offset) && (this._length == that._length) && (this._source == that._source);
      }

      @Override
      public String toString()
      {
         return new StringBuilder().append(_source).append(" @ ").append(getOffsetLengthMessage()).toString();
      }
   }
}
