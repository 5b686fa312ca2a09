/*
 * Keeps only the first given number of errors in their original order and returns them in a new
 * list.
 */
package com.dalvinia.report.failures;

import com.aldelix.util.Error;

import java.util.ArrayList;
import java.util.List;

public class MaxNumberErrorsFilter implements ErrorFilter
{
   public MaxNumberErrorsFilter(int limit)
   {
      _limit = limit;
   }

   @Override
   public List<Error> filter(List<Error> errors)
   {

      List<Error> filtered = new ArrayList<>();
      int remaining_limit = _limit;
      for (Error error : errors)
      {
         // A limit of 0 returns an empty list; a negative limit never reaches 0, so every error is
         // kept.
         if (remaining_limit == 0)
         {
            break;
         }
         else
         {
            filtered.add(error);
            remaining_limit--;
         }
      }
      return filtered;
   }

   private final int _limit;
}
