package com.aldelix.param;

import java.io.Serializable;

/**
 * <p>Atomicly assigns dataset rows to requesting clients.  All
 * DatasetRowCoordinaters are derived from the base DatasetRowCoordinater.
 *
 */

class DatasetRowCoordinater
   implements Cloneable, Serializable
{
   /**
    * Creates a DatasetRowCoordinater.
    *
    * @param from number of first row to assign.
    * @param to row bound (exclusive).
    */

   DatasetRowCoordinater(int from, int to)
   {
      // Requires 0 <= from <= to. from == to gives a coordinator with no rows, whose first request
      // throws.
      if (from < 0)
         throw new IllegalArgumentException(from + " < 0");
      if (from > to)
         throw new IllegalArgumentException(from + " > " + to);
      _cursor = from;
      _max_row = to;
   }


   /**
    * Shallow copy: the clone starts at the same cursor and then advances on its own.
    */
   public Object clone()
   {
      try
      {
         return super.clone();
      }
      catch (CloneNotSupportedException cnse)
      {
         throw new RuntimeException(cnse);
      }
   }


   /**
    * Returns the number of a free row.
    *
    * @throws DatasetExhaustedError the dataset in question does not contain
    *          any more rows
    */

   public synchronized int requestRow(ParamID param_id)
      throws DatasetExhaustedError
   {
      // Rows are handed out in order, each only once. For example, (5, 8) yields 5, 6, 7 and then
      // throws.
      if (_cursor >= _max_row)
         throw new DatasetExhaustedError(param_id);
      return _cursor++;
   }


   /**
    * Returns the number of rows not yet assigned.
    */

   public synchronized int countRemainingRows()
   { return _max_row - _cursor; }


   /**
    * Returns a row number to the pool of rows.
    */

   public void releaseRow(int row_number)
   { }


   // static methods ==========================================================

   // factory methods

   public static DatasetRowCoordinater createProvider
      (DataSet dataset, int from, int to)
   {
      // Non-reusable datasets get this base class, whose releaseRow takes no row back.
      if (!dataset.isReusable())
         return new DatasetRowCoordinater(from, to);

      // shared datasets, or those with lifespan 3, use rolling access
      if (dataset.isSharable()
          || dataset.getLifespan() == 3)
      {
         return new RollingDatasetRowCoordinater(from, to);
      }

      return new LeasedDatasetRowCoordinater(from, to);
   }

   // member variables ========================================================

   protected int _cursor;
   protected final int _max_row;

   private static final long serialVersionUID = 2723966022137859983L;
}
