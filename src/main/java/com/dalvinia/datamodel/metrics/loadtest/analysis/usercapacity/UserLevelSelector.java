/*
 * Chooses which user levels of a load test get analyzed. The createDefault methods inspect the
 * load profile. A profile without a VU profile gets step analysis. Otherwise the number of ramp
 * steps is estimated, and the code picks a single-level, plateau or ramp selector. When a result
 * is available, the chosen selector is tested against it, and it falls back to a single level at
 * the result's maximum analyzed users if no samples match. countUserLevelsAnalyzed performs that
 * test by summing each level's matching sample count.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.Iterator;
import java.util.List;

public abstract  class UserLevelSelector {

    /* Get the matching user levels */
    public abstract List<UserLevel> getLevels(LoadtestResult result);

     /* Given a load profile, return the default selector */
    public static UserLevelSelector createDefault(LoadProfile profile, LoadtestResult result){

        // The cast in the old-ramp path requires that the VU profile is a VUProfileStep.
        if(profile.getVUProfile() != null) return createDefaultForOldRampConfiguration(profile, result);

        return new StepAnalysisUserLevelSelector();
    }

    private static  UserLevelSelector createDefaultForOldRampConfiguration(LoadProfile profile, LoadtestResult result){
        VUProfileStep vu_config = (VUProfileStep)profile.getVUProfile();
        long number_steps = calculateNumberSteps(profile, result);

        UserLevelSelector selector = null;

       // Fewer than two steps means one level: the start users, capped at the result's maximum
       // users to analyze when a result exists.
       if(number_steps < 2L){

           int users = vu_config.getStartUsers();

           if(result != null){
               if(result.getMaxUsersToAnalyze() < users)  users = result.getMaxUsersToAnalyze();
           }

           selector = new SingleUserLevelSelector(users);
       }

       if(selector == null){

           boolean has_plateaus = hasPlateaus(profile);
            if (has_plateaus) selector = new PlateauUserLevelSelector(number_steps);
       }

       if(selector == null){
           selector = new RampUserLevelSelector(vu_config, (int)number_steps);
       }

       if(result!=null){

           int samples_selcted = countUserLevelsAnalyzed(selector, result);

           // A selector that matches no samples in the result is replaced, so the caller always
           // gets levels that are tied to the result's user limit.
           if(samples_selcted == 0){

                // If we aren't finding any samples, then just default to the max users to analyze. 
                selector = new SingleUserLevelSelector(result.getMaxUsersToAnalyze());
           }
       }

      return selector;
    }

    public static UserLevelSelector createDefault(LoadProfile profile){
        // Without a result, the step count uses the estimated duration and the caps and the
        // sample-count fallback are skipped.
        return createDefault(profile, null);
    }


    /* Helper method used to calculate the number of ramp steps */
     private static long calculateNumberSteps(LoadProfile profile, LoadtestResult result){

         Duration duration;

         if(result == null) duration = profile.getTestDurationConfiguration().getEstimatedDuration(profile); // Without results, use the estimated duration. 
         else{
             duration = new Duration(result.getRampdownTime() - result.getStartTime(), Duration.Unit.MILLISECONDS);
         }

         VUProfileStep vu_config = (VUProfileStep)profile.getVUProfile();


         // If user increases are off, the load never steps, which counts as one step.
         if(!vu_config.getIncreaseActive()) return 1;

         int vu_limit = vu_config.getMaximumPotentialUsers();

         if(vu_config.getLimitActive()){
             vu_limit = vu_config.getLimitUsers();
         }

         if(result != null){
             if(vu_limit > result.getMaxUsersToAnalyze()){
                 vu_limit = result.getMaxUsersToAnalyze();
             }
         }  

         if(vu_limit != Integer.MAX_VALUE){

             int users = vu_config.getStartUsers();
             int steps = 0;

             // The start level counts as one step. For example, start 10, increase 10 and limit 50
             // give 5 steps: 10, 20, 30, 40 and 50.
             while(users <= vu_limit){
                 users+=vu_config.getIncreaseUsers();
                 steps++;
             }

             return (long)steps;
         }else{

             long duration_seconds = duration.getValue(Duration.Unit.SECONDS);

             long step_length_seconds = vu_config.getIncreasePeriod().getValue(Duration.Unit.SECONDS);

             // With no finite limit, the steps are derived from the duration. For example, 650 s
             // with a 120 s period gives 5 full steps. The 50 s remainder gives a ratio of about
             // 0.42, which is at least a 30 s increase duration's ratio of 0.25, so the count
             // becomes 6.
             long steps = (duration_seconds/step_length_seconds);

             float step_ratio =  ((float)vu_config.getIncreaseDuration().getValue(Duration.Unit.SECONDS))/step_length_seconds;

             float remainder_ratio = (((float)duration_seconds)%step_length_seconds)/step_length_seconds;

             if(remainder_ratio > 0 && remainder_ratio >= step_ratio) steps++;

             return steps;
         }

     }    
    
    private static boolean hasPlateaus(LoadProfile profile){

        /**
         * Checks for concurrent
         * groups.
         */

        Iterator i = profile.getEntries().iterator();

        while(i.hasNext()){
            LoadProfileEntry entry  = (LoadProfileEntry)i.next();
            // Any concurrently started entry counts as a plateau, without checking the step
            // timing.
            if(entry.getStartMode().equals(LoadProfileEntry.StartMode.CONCURRENT)) return true;
        }

        /**
         * Otherwise there are plateaus when the period of the step is longer than
         * the duration of the step.
         */

        VUProfileStep vu_config  = (VUProfileStep)profile.getVUProfile();

        Duration duration = vu_config.getIncreaseDuration();
        Duration period = vu_config.getIncreasePeriod();

        // A 120 s period with a 30 s increase duration leaves 90 s at a constant load, which
        // counts as a plateau.
        if(period.getValue(Duration.Unit.SECONDS)>duration.getValue(Duration.Unit.SECONDS)) return true;

        return false;

     }

     /* Count the samples analyzed */
     public static int countUserLevelsAnalyzed(UserLevelSelector selector, LoadtestResult result){

         // A null result is rejected here because the levels and the sample counts both need it.
         if(result == null) throw new IllegalArgumentException("result cannot be null"); //$NON-NLS-1$

         List<UserLevel> levels =  selector.getLevels(result);

         Iterator i = levels.iterator();

         int levels_analyzed = 0;

         while(i.hasNext()){

             UserLevel level = (UserLevel) i.next();

             // A sample that falls within several overlapping levels is counted once for each of
             // them.
             levels_analyzed+=level.countMatchingSamples(result);

         }

         return levels_analyzed;
      }


}
