/*
 * Computes its output by fetching the whole value of the wrapped source through
 * DataSourceAssembler.getValue, passing it to the Transform and writing the result to the
 * underlying assembler. A TransformationException is reported as an OutOfDataError, with the
 * original kept as its cause. Replacing references rebuilds the wrapper around the replaced source
 * with the same transform, and equality and hashing depend on the exact class, the transform and
 * the source.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.util.Collection;
import java.util.Collections;

/**
 * A DataSource whose value is the value of another source passed through a Transform.
 * @param <Implementation> The reference assembler type.
 */
public class TransformedDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> implements DataSource<Implementation>
{
   private final DataSource<Implementation> _source;
   private final Transform _transform;
   
   private static final long serialVersionUID = 1779966202417767016L;
   
   public TransformedDataSource(DataSourceInitializer init, DataSource source, Transform transform)
   {
      super(init);
      _source = source;
      _transform = transform;
   }
   
   public void write(final Implementation assembler) throws OutOfDataError
   {
      try
      {
         assembler.getAssembler().write(_transform.transform(DataSourceAssembler.getValue(assembler,_source)));
      }
      catch (TransformationException te)
      {
         // Copies the message and chains the cause, so a caller that handles only OutOfDataError
         // can still see why the transform failed.
         OutOfDataError ood = new OutOfDataError(te.getMessage());
         ood.initCause(te);
         throw ood;
      }
   }
   
   @Override
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      // A null replacement means the wrapped source was removed, and returning null drops this
      // wrapper as well; an identical result keeps this object.
      DataSource replacement = _source.replaceReferences(replacements);
      if (replacement == _source)
         return this;
      else if (replacement == null)
         return null;
      else
      {
         return new TransformedDataSource(DataSourceInitializer.createCopyContext(this),replacement,_transform);
      }
   }
   
   @Override
   public Collection<DataSource<Implementation>> getReferences()
   {
      return Collections.singleton(_source);
   }
   
   public Transform getTransformation()
   {
      return _transform;
   }
   
   public DataSource getTransformedSource()
   {
      return _source;
   }
   
   @Override
   public boolean equals(Object obj)
   {
      if (obj == null)
         return false;
      else if (obj == this)
         return true;
      else if (obj.getClass() != this.getClass())
         return false;
      else
      {
         TransformedDataSource that = (TransformedDataSource) obj;
         return this._transform.equals(that._transform) && this._source.equals(that._source);
      }
   }
   
   @Override
   public int hashCode()
   {
      // Rotating the transform and source hashes by different amounts keeps equal hashes from
      // cancelling out, as they would under a plain XOR.
      return getClass().getName().hashCode() ^ Integer.rotateLeft(_transform.hashCode(),1) ^ Integer.rotateLeft(_source.hashCode(),2);
   }
   
   @Override
   public String toString()
   {
      // The description is the localized message filled in with the transform name and the source.
      return TextFactory.getText("TransformedDataSource.description",new Object[]{_transform.getName(),_source});
   }
}
