/*
 * Writes exactly what its single target source writes, through DataSourceAssembler.write, and
 * carries an optional name used only for display. Replacing references inside the target yields a
 * new reference with the same name, and toString shows a localized label followed by that name.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * A DataSource which refers to another source, optionally under a name.
 * <p>
 * From an assembly viewpoint, a reference variable is a no-op which just
 * defers back to the reference's source.
 */
public class ReferenceDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{
   private final DataSource<Implementation> _source;
   private final String _name;

   private static final long serialVersionUID = -1576443944321653118L;

   public ReferenceDataSource(DataSourceInitializer init, DataSource<Implementation> source, String name)
   {
      super(init);
      // The target is required; only the name may be null.
      if (source == null) throw new NullPointerException("source");
      _source = source;
      _name = name;
   }

   @Override
   public void write(final Implementation assembler) throws OutOfDataError
   {
      DataSourceAssembler.write(assembler,_source);
   }

   public DataSource<Implementation> getSource()
   {
      return _source;
   }

   @Override
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      DataSource replacement = _source.replaceReferences(replacements);
      if (replacement != _source)
         return new ReferenceDataSource(DataSourceInitializer.createCopyContext(this),replacement,_name);
      return this;
   }

   @Override
   public Collection<DataSource<Implementation>> getReferences()
   {
      return Collections.singleton(_source);
   }

   @Override
   public String toString()
   {
      // With no name, the simple class name is shown instead of the localized label.
      if (_name == null)
         return this.getClass().getSimpleName();
      else
         return new StringBuilder(String.valueOf(TextFactory.getText("Reference:"))).append(" ").append(_name).toString();
   }
}
