/*
 * Controls the thread group that runs a set of virtual users. Users can be added until the group
 * stops, and the content-provider and repeat-controller setters work only while no user has been
 * added. Methods that touch _users synchronize on the group. Stopping interrupts each user in the
 * way its type allows, and stop first waits up to the configured default timeout via finish, then
 * forces the base interrupt.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.io.PublicServerOwnershipValidator;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class VUGroup extends ThreadGroupController {
   public VUGroup() {
      // Each group gets a unique name from the shared GROUP_ID counter, the first being 1.
      super(ThreadUtils.getWpiUtilsGroup(), "Virtual User group " + GROUP_ID.incrementAndGet());
      this.setWakeupWithInterrupt(true);
   }

   /**
    * Sets, once, which public servers the group's users may load; without it nothing is checked.
    */
   public synchronized void setDomainOwnershipConfiguration(DomainOwnershipConfiguration dom, NetworkContext ctx) {
      // A first call with a null configuration leaves no validator, so a later call is still
      // accepted.
      if (_access_restrictor != null)
         throw new IllegalStateException("ownership configuration already set");
      if (dom != null)
         _access_restrictor = new PublicServerOwnershipValidator(this, dom, ctx);
   }

   public synchronized PublicServerOwnershipValidator getPublicServerOwnershipValidator() {
      return _access_restrictor;
   }

   public synchronized void addVU(IVirtualUser user) {
      // Users cannot join a group once it has stopped.
      if (isStopped()) {
         throw new IllegalStateException("Attempted to add user to stopped VUGroup");
      }
      _users.add(user);
   }

   /**
    * @return the number of users in the group that drive a real browser
    */
   public synchronized int getRealBrowserUserCount() {
      int count = 0;
      for (IVirtualUser user : _users) {
         // instanceof also counts subclasses of SteppedBrowserVirtualUser.
         if (user instanceof SteppedBrowserVirtualUser)
            count++;
      }
      return count;
   }

   public synchronized int size() {
      return _users.size();
   }

   @Override
   public synchronized void initiateStop() {
      // When the debug flag is on, the state and stack trace of each user not yet stopped are
      // logged before the base stop runs.
      if (DEBUG_HALTED_USER_STATES) {
         StringWriter bufout = new StringWriter(2048);
         PrintWriter out = new PrintWriter(bufout);
         out.println("VUGroup - halting active users");
         for (IVirtualUser user : _users) {
            if (user.isStopped()) {
               continue;
            }
            user.dumpState(out, 1);
            ThreadUtils.printStackTrace(user.getStackTrace(), 2, out);
         }
         Debug.log.out(bufout.toString());
      }
      super.initiateStop();
   }

   @Override
   protected void interruptThreads() {
      // A VirtualUser is interrupted at once; a stepped browser user is interrupted only while
      // running its stop code, otherwise it is asked to stop at its next step; any other type is
      // just logged.
      for (IVirtualUser user : _users) {
         if (user instanceof VirtualUser) {
            user.getThread().interrupt();
         }
         else if (user instanceof SteppedBrowserVirtualUser) {
            if (((SteppedBrowserVirtualUser) user).isStopping()) {
               // VU is running 'stop' code, force a thread interrupt
               user.getThread().interrupt();
            }
            else {
               // VU is not running the 'stop' code, so flag the VU to stop at the next step execution
               ((SteppedBrowserVirtualUser) user).requestStop();
            }
         }
         else {
            Debug.log.out("VUGroup.interruptThreads() - unsupported VU type found:" + user.getClass().getSimpleName());
         }
      }
   }

   public boolean stop() throws InterruptedException {
      boolean result = finish(SystemProperties.getInstance().getDefaultVUStopTimeout());
      // Calls the base version, not this class's type-aware override, after finish returns.
      super.interruptThreads();
      return result;
   }

   private void permitInitializationSetter() {
      // Guards setters that only make sense before users exist.
      if (_users.isEmpty() == false) {
         throw new IllegalStateException("Unable to update group with active users");
      }
   }

   public synchronized void setFileContentProvider(FileContentProvider fcp) {
      permitInitializationSetter();
      _file_content_provider = fcp;
   }

   public synchronized FileContentProvider getFileContentProvider() {
      return _file_content_provider;
   }

   public synchronized void setRepeatControllers(VURepeatController[] controllers) {
      permitInitializationSetter();
      _repeat_controllers = controllers;
   }

   public void configureRepeatConroller(IVirtualUser vu, int testcase_index) {
      VURepeatController controller = null;
      synchronized (this) {
         // With no controllers set nothing happens; otherwise testcase_index must be a valid index
         // into the array.
         if (_repeat_controllers != null) {
            controller = _repeat_controllers[testcase_index];
         }
      }

      // The controller gets the user outside the group lock.
      if (controller != null) {
         controller.addUser(vu);
      }
   }
   
   public synchronized void applyUserContextPlayMode(PlayMode play_mode) {
      for (IVirtualUser vu : _users) {
         UserContext uc = vu.getUserContext();
         // Converts to the older play-mode form and writes the context back to each user.
         uc.setPlayMode(play_mode.getOldPlayMode());
         vu.setUserContext(uc);
      }
   }

   private final Collection<IVirtualUser> _users = new ArrayList<IVirtualUser>();
   private PublicServerOwnershipValidator _access_restrictor = null;
   private static final AtomicInteger GROUP_ID = new AtomicInteger();
   private FileContentProvider _file_content_provider = null;
   private VURepeatController[] _repeat_controllers = null;
   /**
    * Read once when the class loads, from the debug property VUGroup.haltedUserStates.
    */
   public static boolean DEBUG_HALTED_USER_STATES = DebugProperties.getDebugState("VUGroup.haltedUserStates");
}
