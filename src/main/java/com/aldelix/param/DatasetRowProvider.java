/*
 * Holds a column-per-field copy of a slice of one dataset's rows and hands out single cell values
 * by field name and row index. The constructor has the dataset fill a map from field name to an
 * array of byte values, one per row. getValue checks that the ParamID names this dataset, looks up
 * the column, indexes the row and then tells each listener before returning the value. The
 * transforming overload applies its transformation only after listeners have seen the raw value.
 */
package com.aldelix.param;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the rows of a dataset.
 */

class DatasetRowProvider implements Serializable
{
   /**
    * Creates a DatasetRowProvider holding <code>max_rows</code> rows of the
    * dataset, starting at <code>row_number</code>.
    */

   DatasetRowProvider(DataSet d, int row_number, int max_rows)
   {
      _rows = max_rows;
      _name = d.getName();
      _contents = new HashMap<String, byte[][]>(d.getNumberFields() + 2);
      d.mapFields(_contents, row_number, max_rows);
   }

   // ========================================================================


   public byte[] getValue
      (ParamID param_id, int row_number, ParameterProviderListener[] listeners)
      throws MissingParameterException
   {
      if (!_name.equals(param_id._dataset))
         throw new IllegalArgumentException
            ("Requested row for dataset " + param_id._dataset
             + " from dataset " + _name);

      byte[][] column = _contents.get(param_id._field);

      byte[] value = null;

      // An unknown field gives a null column, so indexing it throws NullPointerException, reported
      // as a missing parameter; a row outside the copied slice becomes an IllegalArgumentException
      // instead.
      try { value = column[row_number]; }
      catch (NullPointerException npe)
      {
         throw new MissingParameterException(param_id, npe);
      }
      catch (ArrayIndexOutOfBoundsException aiobe)
      {
         throw new IllegalArgumentException
            ("No row \"" + row_number + "\" in dataset " + _name, aiobe);
      }

      for (ParameterProviderListener listener : listeners)
      {
         try
         {
            listener.valueRetrieved(param_id, value);
         }
         catch (RuntimeException re)
         {
            // log and continue with the remaining listeners
            Debug.log.out("DatasetRowProvider.getValue() - error dispatching listeners", re);
         }
      }

      return value;
   }


   public byte[] getValue
      (ParamID param_id, ValueTransformation transformation,
       int row_number, ParameterProviderListener[] listeners)
      throws MissingParameterException
   {
      return transformation.transform
         (getValue(param_id, row_number, listeners));
   }

   /**
    * Returns the max_rows passed to the constructor, not a count of the rows actually copied.
    */
   public final int getNumberOfRows() { return _rows; }

   public final int getNumberOfColumns() { return _contents.size(); }

   public Set<String> getDatasetFields()
   { return Collections.unmodifiableSet(_contents.keySet()); }

   // ========================================================================

   protected final int _rows;
   protected final String _name;
   private final Map<String, byte[][]> _contents;

   private static final long serialVersionUID = -5700403324984244900L;
}
