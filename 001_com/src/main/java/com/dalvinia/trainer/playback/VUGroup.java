/*
 * Collects the virtual users that run in one controlled thread group and stops them as a group.
 * Users can only be added while the group is running. The file content provider and repeat
 * controllers can only be set while the group has no users. Stopping dumps the state of users
 * still running if debugging is on. It then interrupts each user in a way that depends on its
 * type. Most state is guarded by the object's monitor.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class VUGroup extends ThreadGroupController
{
  public VUGroup()
  {
    // A shared static counter numbers the groups, so the first group created is called "Virtual
    // User group 1".
    super(ThreadUtils.getWpiUtilsGroup(),"Virtual User group " + GROUP_ID.incrementAndGet());
    
    setWakeupWithInterrupt(true);
  }
  
  public synchronized void addVU(IVirtualUser user) 
  { 
    // Users cannot be added once the group is stopped.
    if(isStopped())  throw new IllegalStateException("Attempted to add user to stopped VUGroup");
    
    _users.add(user); 
  }
  
  public synchronized int size() { return _users.size(); }
  
  public synchronized void initiateStop()
  {
    
    // When the debug flag is on, collects the state and stack trace of every user not yet stopped
    // into one string and logs it before the stop starts.
    if(DEBUG_HALTED_USER_STATES)
    {
      StringWriter bufout = new StringWriter(2048);
      PrintWriter out = new PrintWriter(bufout);
      
      out.println("VUGroup - halting active users");
      for(IVirtualUser user : _users)
      {
        if(user.isStopped()) continue;
        
        user.dumpState(out,1);
        ThreadUtils.printStackTrace(user.getStackTrace(),2,out);
      }
      
      Debug.log.out(bufout.toString());
    }
    
    super.initiateStop();
  }
  
  /** 
   * overrides ThreadGroupController.interruptThreads() to interrupt Virtual Users in a coordinated
   * fashion
   */
  protected void interruptThreads()
  {
    // A plain VirtualUser is interrupted straight away. A stepped browser user is first asked to
    // stop, and is interrupted only if this runs again while it is already stopping. Any other
    // type is only logged.
    for(IVirtualUser user : _users)
    {
      if(user instanceof VirtualUser)
      {
        user.getThread().interrupt();
        
      }else if(user instanceof SteppedBrowserVirtualUser){
        
        //a browser user already stopping is interrupted; otherwise it is asked to stop
        if(((SteppedBrowserVirtualUser)user).isStopping())
        {
          user.getThread().interrupt();
        }else {
          ((SteppedBrowserVirtualUser)user).requestStop();
        }
      
      }else {
        
        Debug.log.out("VUGroup.interruptThreads() - unsupported VU type found:" + 
                            user.getClass().getSimpleName());
      }
    }
  }
  
  public boolean stop() throws InterruptedException
  {
    // The result of finish with the configured default timeout is what stop returns.
    boolean ret = finish(SystemProperties.getInstance().getDefaultVUStopTimeout());

    // Calls the base class version, not the override above, after finish has returned.
    super.interruptThreads();

    return ret;
  }
  
  /**
   * Callers hold the monitor, so the emptiness check and the assignment that follows cannot be
   * split by addVU.
   */
  private void permitInitializationSetter()
  {
    if(!_users.isEmpty())
      throw new IllegalStateException("Unable to update group with active users");
  }
  
  public synchronized void setFileContentProvider(FileContentProvider file_content_provider)
  {
    permitInitializationSetter();
    
    _file_content_provider = file_content_provider;
  }
  
  public synchronized FileContentProvider getFileContentProvider() 
  {
    return _file_content_provider;
  }
  
  public synchronized void setRepeatControllers(VURepeatController[] controllers)
  {
    permitInitializationSetter();
    
    _repeat_controllers = controllers;
  }
  
  
  public void configureRepeatConroller(IVirtualUser vu,int testcase_index)
  {
    VURepeatController controller = null;
    
    // The controller is looked up under the lock, but addUser runs after the lock is released.
    // With no controllers set this does nothing.
    synchronized(this)
    {
      if(_repeat_controllers != null) controller = _repeat_controllers[testcase_index];
    }
    
    if(controller != null) controller.addUser(vu);
  }
  
  public synchronized void applyUserContextPlayMode(PlayMode play_mode)
  {
    for(IVirtualUser vu : _users)
    {
      UserContext uc = vu.getUserContext();
      uc.setPlayMode(play_mode);
      // Passes the context back after changing it, so each user gets the new play mode through its
      // setter.
      vu.setUserContext(uc);
    }
  }
  
  private final Collection<IVirtualUser> _users = new ArrayList<IVirtualUser>(); 
  private static final AtomicInteger GROUP_ID = new AtomicInteger();
  private FileContentProvider _file_content_provider = null;
  private VURepeatController[] _repeat_controllers = null;
  
  /**
   * Read once when the class loads, from the debug key "VUGroup.haltedUserStates".
   */
  public static boolean DEBUG_HALTED_USER_STATES = DebugProperties.getDebugState("VUGroup.haltedUserStates");
}
