/*
 * Picks user levels at a fixed step between a start and an end count and widens each into a band
 * when a range is set. It keeps only the levels the load test result has samples for.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IncrementalUserLevelSelector extends UserLevelSelector implements Serializable {
   public IncrementalUserLevelSelector(int start_at, int up_to, int interval, int range) {
      _start_at = start_at;
      _up_to = up_to;
      _interval = interval;
      _range = range;
   }

   public int getStart() { return _start_at; }
   public int getEnd() { return _up_to; }
   public int getInterval() { return _interval; }
   public int getRange() { return _range; }

   @Override
   public List<UserLevel> getLevels(LoadtestResult result) {
      int max_users = result.getMaxUsers();
      ArrayList<UserLevel> levels = new ArrayList<>();
      // Example: start 10, end 50, interval 20, range 5 and max users 40 give (5,10,15) and
      // (25,30,35). The loop then stops at 50, because 45 exceeds 40.
      for (int i = _start_at; i <= _up_to; i += _interval) {
         if ((i - _range) > max_users)
            break;
         UserLevel level;
         if (_range == 0)
            level = new UserLevel(i);
         else
            level = new UserLevel(Math.max(i - _range, 0),
                                  i,
                                  Math.min(i + _range, max_users));

         if (result.hasSampleFor(level))
            levels.add(level);
      }

      return levels;
   }

   private int _start_at;
   private int _up_to;
   private int _interval;
   private int _range;
}
