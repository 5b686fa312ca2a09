/*
 * Runs a virtual user's IO loop in its group's thread group, ends it once the group stops, and
 * stops the user however the loop exits.
 */
package com.dalvinia.trainer.playback;

/**
 * Implement the IO runner for a VU.
 *
 */
class UserIORunner extends SchedulableIORunner {

   public UserIORunner(VirtualUser user) {
      super(user._user_group._threads);
      _user = user;
   }

   @Override
   protected boolean shutdownReady() {
      if (_user._user_group.isStopped() || super.shutdownReady()) {
         return true;
      }
      return false;
   }

   @Override
   public void run() {
      try {
         super.run();
         this.stop();
      }
      finally {
         // In finally so the user is stopped even if the IO loop throws.
         _user.stop();
      }
   }

   private final VirtualUser _user;
}
