/*
 * Exposes a fixed window, given by offset and length, of a parent partitionable source and hands
 * all real work to that parent. Writing, sub-region lookup and starting values are translated into
 * the parent's coordinates by adding the window offset. Replacements are applied to the parent
 * first, and then the conflict handler extracts the matching child from the rebuilt parent.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * Partitioned data source.
 * @param <Implementation> The reference assembler type.
 */
public abstract class PartitionedDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> implements PartitionableDataSource<Implementation>
{
   protected final PartitionableDataSource<Implementation> _parent_source;
   protected final int _offset;
   protected final int _length;
   
   private static final long serialVersionUID = 3797760005854554218L;
   
   protected PartitionedDataSource(DataSourceInitializer init, PartitionableDataSource parent, int offset, int length)
   {
      super(init);
      validateSubRegion(parent,offset,length);
      _parent_source = parent;
      _offset = offset;
      _length = length;
   }
   
   public void write(final IDataSourceAssembler assembler) throws OutOfDataError
   {
      // Writes only this window of the parent, using the underlying assembler taken from the given
      // one.
      _parent_source.writeRegion(assembler.getAssembler(),_offset,_length);      
   }

   public DataSource getSourceAt(int offset, int length)
   {
      validateSubRegion(this,offset,length);
      // A request covering the whole window returns this object; otherwise the coordinates shift
      // into the parent, so with offset 10 and length 20, getSourceAt(5,3) becomes
      // parent.getSourceAt(15,3).
      if ((offset == 0) && (length == _length))
         return this;
      return _parent_source.getSourceAt(offset + _offset,length);
   }

   public void writeRegion(DataSourceAssembler assembler, int offset, int length) throws OutOfDataError
   {
      validateSubRegion(this,offset,length);
      _parent_source.writeRegion(assembler,offset + _offset,length);
   }

   public int getOffset()
   {
      return _offset;
   }
   
   public int getLength()
   {
      return _length;
   }
   
   public ConstantDataSource getStartingValue()
   {
      ConstantDataSource parent_start = _parent_source.getStartingValue();
      // A null parent starting value stays null; otherwise the parent's constant value is sliced
      // to this window.
      return parent_start == null ? null : parent_start.getSourceAt(_offset,_length);
   }
   
   public PartitionableDataSource replaceRegion(int offset, int length, DataSource replacement, DataSourceReplacementConflictHandler conflicthandler)
   {
      return replaceRegion(offset,length,replacement,new DataSourceReplacementContext<Implementation>(conflicthandler));
   }
   
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      DataSource parentreplacement = _parent_source.replaceReferences(replacements);
      // An unchanged parent means nothing in this window changed, so the same object is kept.
      if (parentreplacement == _parent_source)
         return this;
      else
         return replacements.getConflictHandler().extractChildFromReplacedParent(parentreplacement, this);
   }
   
   @Override
   public Collection<DataSource<Implementation>> getReferences()
   {
      return Collections.singleton((DataSource<Implementation>) _parent_source);
   }
   
   public PartitionableDataSource getParentSource()
   {
      return _parent_source;
   }
   
   public int hashCode()
   {
      // Rotating offset and length in opposite directions keeps, for instance, offset 1 with
      // length 0 and offset 0 with length 1 from hashing alike.
      return _parent_source.hashCode() ^ Integer.rotateLeft(_offset,8) ^ Integer.rotateRight(_length,8);
   }
   
   public boolean equals(final Object obj)
   {
      if (obj == null)
         return false;
      // The classes must match exactly, so partitions of different subclasses over the same window
      // are never equal.
      if (getClass() != obj.getClass())
         return false;
      final PartitionedDataSource<Implementation> that = (PartitionedDataSource<Implementation>) obj;
      return (this._offset == that._offset && this._length == that._length && this._parent_source.equals(that._parent_source));
   }
}
