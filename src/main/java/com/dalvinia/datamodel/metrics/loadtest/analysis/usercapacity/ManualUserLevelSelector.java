/*
 * Returns a user-supplied list of user levels, cut off at the first level whose minimum exceeds
 * the test's maximum users.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManualUserLevelSelector extends UserLevelSelector implements Serializable {
   public ManualUserLevelSelector(List<UserLevel> levels) {
      // The list is stored as given, so add and removeLevelAt change the caller's list, which must
      // allow changes.
      _levels = levels;
   }

   @Override
   public List<UserLevel> getLevels(LoadtestResult result) {
      int max_users = result.getMaxUsers();
      ArrayList<UserLevel> levels = new ArrayList<UserLevel>();
      for (UserLevel level: _levels) {
         // This stops rather than skips, relying on later levels not having smaller minimums; add
         // re-sorts after each insertion.
         if (level.getMinimum() > max_users)
            break;

         levels.add(level);
      }

      return levels;
   }

   public void removeLevelAt(int selection_index) {
      _levels.remove(selection_index);
   }

   public void add(UserLevel new_level) {
      _levels.add(new_level);
      Collections.sort(_levels);
   }

   private List<UserLevel> _levels = null;

   static final long serialVersionUID = 7002318661192537211L;
}
