/*
 * Lets an IO channel runner's select loop also fire one scheduled wakeup target at a given
 * wall-clock time. scheduleWakeup and cancelWakeup set or clear the single pending target and time
 * under _wakeup_lock, then call the inherited wakeup(). waitForIOImpl bounds its select by the
 * time left, and executeWakeup hands the target its wakeup at most once, outside the lock.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelRunner;

import java.io.IOException;

public class SchedulableIORunner extends IOChannelRunner {

   public SchedulableIORunner(ThreadGroup grp) {
      super(grp);
   }

   @Override
   public boolean haveWorkToDo() {
      // A pending wakeup keeps the runner busy even when the base runner has nothing to do.
      if (_wakeup_target == null && !super.haveWorkToDo()) {
         return false;
      }
      return true;
   }

   @Override
   protected void waitForIOImpl() throws IOException {
      ScheduledWakeupTarget wakeup_target;
      long wakeup_time;
      synchronized (_wakeup_lock) {
         wakeup_target = _wakeup_target;
         wakeup_time = _wakeup_time;
      }
      if (wakeup_target == null) {
         super.waitForIOImpl();
      }
      else {
         long current_time = System.currentTimeMillis();
         // If the wakeup is already due, fire it and do a plain wait, so select is never given a
         // zero or negative timeout.
         if (current_time >= wakeup_time) {
            executeWakeup();
            super.waitForIOImpl();
            return;
         }

         _selector.select(wakeup_time - current_time);
         
         current_time = System.currentTimeMillis();
         // Select can return before the due time; if so, nothing fires and the next call
         // recomputes the remaining wait.
         if (current_time >= wakeup_time) {
            executeWakeup();
         }
      }
   }
   
   private void executeWakeup() {
      ScheduledWakeupTarget target;
      synchronized (_wakeup_lock) {
         // Checks again under the lock because the target may have been cancelled or rescheduled
         // since waitForIOImpl read it.
         if (_wakeup_target == null || System.currentTimeMillis() < _wakeup_time) {
            return;
         }
         target = _wakeup_target;
         _wakeup_target = null;
         _wakeup_time = 0;
      }
      // Runs outside the lock so other threads calling scheduleWakeup or cancelWakeup are not
      // blocked by the callback.
      target.wakeup();
   }

   /**
    * Only one wakeup can be pending, so a new call replaces any earlier target; time is absolute
    * milliseconds, compared against System.currentTimeMillis().
    */
   public void scheduleWakeup(long time, ScheduledWakeupTarget target) {
      synchronized (_wakeup_lock) {
         _wakeup_time = time;
         _wakeup_target = target;
      }
      wakeup();
   }
   
   public void cancelWakeup() {
      synchronized (_wakeup_lock) {
         _wakeup_time = 0;
         _wakeup_target = null;
      }
      wakeup();
   }

   private final Object _wakeup_lock = new Object();
   private long _wakeup_time = 0l;
   private volatile ScheduledWakeupTarget _wakeup_target = null;
}
