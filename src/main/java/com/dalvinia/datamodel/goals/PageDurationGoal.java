/*
 * Caps how long a web page may take, in milliseconds, and reports an overrun as a localized
 * failure message. Construction records the cap in the shared static LAST_ENTERED, equality
 * depends only on the cap, and the DURATION selector reads and replaces the cap by building new
 * goals rather than changing existing ones.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.util.HumanReadableDuration;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Iterator;
import java.util.List;

public class PageDurationGoal extends DurationGoal implements PerformanceGoal<WebPage> {
   public PageDurationGoal( int max_duration_ms ) {
      super( max_duration_ms );

      // LAST_ENTERED is static and shared, so every construction overwrites it, including those
      // made by DURATION.set and getDefault.
      LAST_ENTERED = max_duration_ms;
   }

   /**
    * Evaluate the target against this goal.
    * @see PerformanceGoalFailure
    * @param target
    * @return PerformanceGoalFailure if the evaluation fails or null if the evaluation passes.
    * @throws IllegalArgumentException 
    */
   public PerformanceGoalFailure evaluate(WebPage target) throws IllegalArgumentException {
      // Determine if the measured target duration exceeds the max allowed.
      if (target.getDuration() > getMaxDuration()) {
          // Only a strictly longer page fails; a page equal to the cap passes. The message
          // arguments are the measured time, the cap and the excess, each formatted as seconds, so
          // 3500 against 3000 yields an excess of 500 milliseconds shown in seconds.
          return new PerformanceGoalFailure(TextFactory.getText("WebPageDurationGoal.failure", new Object[]{NumberUtil.formatDurationMillisAsSeconds(target.getDuration()), NumberUtil.formatDurationMillisAsSeconds(getMaxDuration()), NumberUtil.formatDurationMillisAsSeconds(target.getDuration() - getMaxDuration())}));
      }

      return null;
   }

   @Override
   public String getDescription() {
       // Unlike the failure message, the cap here is rendered as a human-readable duration.
       return TextFactory.getText("PageDurationGoal.less_than", new Object[]{HumanReadableDuration.fromMilliseconds(getMaxDuration()).toString()});
   }

   @Override
   public boolean equals(Object obj) {
      // Any PageDurationGoal, subclass or not, with the same cap counts as equal.
      if (obj instanceof PageDurationGoal && ((PageDurationGoal) obj).getMaxDuration() == getMaxDuration()) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Uses PageDurationGoal's class hash so subclasses that are equal by equals hash alike.
      return getMaxDuration() ^ PageDurationGoal.class.hashCode();
   }

    /**
     * Returns the first PageDurationGoal in list order, or null for a null list or no match.
     */
    public static PageDurationGoal find(List<PerformanceGoal> goals) {
        if (goals == null) {
            return null;
        }

        Iterator iterator = goals.iterator();
        while (iterator.hasNext()) {
            PerformanceGoal goal = (PerformanceGoal) iterator.next();
            if (goal instanceof PageDurationGoal) {
                return (PageDurationGoal) goal;
            }
        }

        return null;
    }
    public static int LAST_ENTERED = -1;
   /**
    * The serial version ID required by Serializable.
    */
   private static final long serialVersionUID = 332624911586161389L;
    /**
     * Exposes the cap as a Duration so generic editors can read and change it.
     */
    public static final Selector<PageDurationGoal, Duration> DURATION = new Selector<PageDurationGoal, Duration>() {

        public Duration get(PageDurationGoal e) {
            return Duration.millisecondsToDuration(e.getMaxDuration());
        }

        public PageDurationGoal set(PageDurationGoal e, Duration t) {
            // Setting returns a new goal instead of mutating e, and the cast to int narrows the
            // millisecond value.
            return new PageDurationGoal((int) t.toMilliSeconds());
        }
    };

    public static PageDurationGoal getDefault() {
        // The default cap comes from the SystemProperties singleton, and building it also updates
        // LAST_ENTERED.
        return new PageDurationGoal(SystemProperties.getInstance().getDefaultPageDurationGoal());
    }
}
