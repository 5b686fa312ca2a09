/*
 * Keeps the one shared registry of server monitor configurations, saves it as a text string in
 * SystemProperties and rebuilds it on a background thread at startup. Agent announcements from a
 * LicenseMonitor get or create a remote agent configuration and may enable it automatically.
 * Callers request and release background operation. The first request turns on the monitors of
 * enabled configurations, and the last release turns them off, both under a write lock. Listeners
 * registered through addListener hear of each add, each remove and each state change.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.lang.reflect.Constructor;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elreren.license.LicenseEvent;
import elreren.license.LicenseEventListener;
import elreren.license.LicenseMonitor;
import elreren.license.LicenseMonitorMemento;

public class ServerMonitorConfigurationManager implements ListenerManager<ServerMonitorConfigurationListener>{


  /**
   * Gates the debug log lines written while handling agent announcements.
   */
  public static boolean DEBUG_CONFIGURATION_AUTODETECTION = DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentDetection");

  /**
   * The non-short-circuit OR reads both properties. Announcement failures are logged when either
   * flag is set.
   */
  public static boolean DEBUG_AUTOENABLE_EXCEPTIONS = DEBUG_CONFIGURATION_AUTODETECTION | DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentAutoEnableExceptions");
  
	/**
	 * Reached only through INSTANCE. Instance fields are initialized before this body runs, so
	 * _configurations and _threads already exist when the restoration thread starts. Restoration
	 * is skipped entirely in dumb controller mode.
	 */
	private ServerMonitorConfigurationManager(){
    _monitor_manager = new ServerMonitorManager(this);

		if(!SystemProperties.getInstance().getDumbControllerMode())
  		backgroundRestoreConfigurations();
	}

  /**
   * Only announcements flagged as coming from a server monitor agent are acted on. The
   * get-or-create and enable work runs on a new daemon thread in the manager's thread group, not
   * inside the listener callback.
   */
  public static void attachLicenseListener(LicenseMonitor monitor){
    monitor.addLicenseEventListener(new LicenseEventListener(){
      public void announceReceived(LicenseEvent evt){
        final LicenseMonitorMemento lmm = evt.getMemento();
        if(!lmm.isServerMonitorAgent())
          return; //not an agent announcement from a server monitor agent.
        Thread t = new Thread(INSTANCE.getThreadGroup(), new Runnable(){
          public void run(){
            String host = lmm.getAddress();
            try{
              // A non-numeric port throws NumberFormatException. The catch below swallows it, and
              // it is logged only when a debug flag is on.
              int port = Integer.parseInt(lmm.getPort());
              RemoteAgentServerMonitorConfiguration cfg = INSTANCE.getRemoteAgent(host, port, Proxy.NO_PROXY);
              if(DEBUG_CONFIGURATION_AUTODETECTION)
                Debug.log.out(new StringBuilder("ServerConfigurationManager - Received announcement from agent ").append(cfg.getHost()).toString());

              // An agent is enabled here only when its autoenable flag is set and the monitor
              // manager is not sealed. Otherwise getRemoteAgent has still registered it, but it
              // stays as constructed.
              if(cfg.getAutoEnable() && !INSTANCE.getMonitorManager().isSealed()){
                cfg.enable();

                if(DEBUG_CONFIGURATION_AUTODETECTION)
                  Debug.log.out(new StringBuilder("ServerConfigurationManager - Automatically enabled agent ").append(cfg.getHost()).toString());

                //if the autoEnable flag was reset during the enable, force disable the agent
                if(!cfg.getAutoEnable()){
                  cfg.forceDisabled();

                  if(DEBUG_CONFIGURATION_AUTODETECTION)
                    Debug.log.out(new StringBuilder("ServerConfigurationManager - cancelled auto enable for agent ").append(cfg.getHost()).toString());
                }
              }

            }catch(Exception e){
              if(DEBUG_AUTOENABLE_EXCEPTIONS)
                Debug.log.out(new StringBuilder("Error establishing connection to remote server agent: ").append(host).append(" (").append(e.toString()).append(')').toString());
            }
          }
        });

        t.setDaemon(true);
        t.start();
      }

      // The other license events need no action here.
      public void conflictDiscovered(LicenseEvent e){}

      public void terminateReceived(LicenseEvent e){}

      public void demoStarted(LicenseEvent e){}

      public void demoConflictDiscovered(LicenseEvent e){}
    });
  }

  /**
   * Writes one "(type=..., monitor=..., enabled=...) " entry per configuration, each with a
   * trailing space, in list order. An empty registry yields an empty builder. Iterating a
   * synchronizedList requires holding its lock by hand, which is why the loop sits inside the
   * synchronized block.
   */
  public CharSequence createPersistantConfiguration(){
    StringBuilder ret = new StringBuilder(1000);
    synchronized(_configurations){
      for(ServerMonitorConfiguration config : _configurations){
        String type = config.getClass().getName();
        // Strips the package and the "ServerMonitorConfiguration" suffix, so
        // com.dalvinia.servers.RemoteAgentServerMonitorConfiguration is saved as
        // "RemoteAgent". Restoration rebuilds the name the same way, so saved types must stay in
        // this package with that suffix and a String constructor.
        type = type.substring(type.lastIndexOf('.') + 1, type.length() - "ServerMonitorConfiguration".length());
        //(type=RemoteAgent, monitor=203.0.113.10:5050, enabled=true, autoenable=true, advanced_mode=false) (type=Whatever, monitor=host.example, enabled=true)
        ret.append("(type=").append(type);
        ret.append(", monitor=").append(config.getMonitorString());
        ret.append(", enabled=").append(config.isEnabled());
        // Only remote agents add the two extra fields, and the restore pattern treats them as an
        // optional group.
        if(config instanceof RemoteAgentServerMonitorConfiguration){
          ret.append(", autoenable=").append(((RemoteAgentServerMonitorConfiguration)config).getAutoEnable());
          ret.append(", advanced_mode=").append(config.getAdvancedMode());
        }
        ret.append(") ");
      }
    }
    return ret;
  }
  
  /**
   * Re-enables one restored configuration on the reconnect pool. A failure is logged instead of
   * thrown, so it does not affect the other queued enables.
   */
  static class ServerMonitorConfigurationEnabler implements Runnable{
    private final ServerMonitorConfiguration _config;
	public ServerMonitorConfigurationEnabler(ServerMonitorConfiguration config){
    _config = config;
  }


    public void run(){
      try{
        _config.enable();
      }catch(Exception ex){
        Debug.log.out(new StringBuilder("ServerMonitorConfigurationManager: unable to re-enable configuration to ").append(_config.getHost()).toString(), ex);
      }
    }
  }

	private void backgroundRestoreConfigurations(){
    // A null value means nothing was ever saved, so no thread is started.
    final String config = SystemProperties.getInstance().getServerMonitorConfiguration();
    if(config == null)
      return;

    // The same factory builds the restoration thread and the pool's workers: daemon threads at
    // priority 3 in the manager's thread group.
    SimpleThreadFactory threadfactory = new SimpleThreadFactory();
    threadfactory.setDaemon(Boolean.TRUE);
    threadfactory.setPriority(3);
    threadfactory.setThreadGroup(_threads);

    Thread restoration_thread = threadfactory.newThread(new Runnable(){
      // With an unbounded queue the pool never grows past its core size, so the core size is
      // 15 and up to 15 saved configurations are re-enabled at once.
      private final ExecutorService _server_reconnector = new ThreadPoolExecutor(15,15,1L,TimeUnit.MINUTES,new LinkedBlockingQueue(),threadfactory);
      public void run(){
        restoreSavedConfigurations();
        // shutdown stops new submissions but lets queued enables run. The wait is capped at 20
        // seconds, and the save happens afterwards even if some enables are still running.
        _server_reconnector.shutdown();

        try{
          _server_reconnector.awaitTermination(20L,TimeUnit.SECONDS);
          Thread.yield();
        }catch(InterruptedException ie){
          Debug.log.out("ServerMonitorConfigurationManager$restoreConfigurations - interrupted ",ie);
        }

        // Rewriting drops entries that failed to parse or restore, and records the state reached
        // after restoration.
        saveConfiguration(); //re-write the configuration

      }

      private void restoreSavedConfigurations(){
        Pattern p = Pattern.compile("\\(type=(\\w+?), monitor=(.+?), enabled=(\\w{4,5})(?:, autoenable=(\\w{4,5}), advanced_mode=(\\w{4,5}))??\\)");
        Matcher m = p.matcher(config);

        while(m.find()){
          try{
            // A missing class, a class that is not a ServerMonitorConfiguration, or one with no
            // String constructor each throws. The catch below logs it and moves to the next entry.
            Class<? extends ServerMonitorConfiguration> config_class  = Class.forName(new StringBuilder("com.dalvinia.servers.").append(m.group(1)).append("ServerMonitorConfiguration").toString()).asSubclass(ServerMonitorConfiguration.class);
            Constructor<? extends ServerMonitorConfiguration> config_creator = config_class.getDeclaredConstructor(String.class);
            ServerMonitorConfiguration config = config_creator.newInstance(m.group(2));

            // addConfiguration rejects a configuration equal to one already registered, for
            // example one an agent announcement added first. The managed instance is then used in
            // its place.
            try{
              addConfiguration(config);
            }catch(IllegalArgumentException iae){
              //an equal configuration may already be managed - use that one instead
              config = findExistingConfiguration(config);
              if(config == null)
                throw iae;
            }
            if(config instanceof RemoteAgentServerMonitorConfiguration){
              // Boolean.parseBoolean(null) is false. A RemoteAgent entry saved without the
              // optional fields therefore gets autoenable false, is force-disabled and skips the
              // enable step.
              boolean autoenable = Boolean.parseBoolean(m.group(4));
              ((RemoteAgentServerMonitorConfiguration)config).setAutoEnable(autoenable);

              if(!autoenable){
                config.forceDisabled();
                continue;
              }

              String advanced_mode = m.group(5);
              config.setAdvancedMode(advanced_mode == null || advanced_mode.equals("true"));
            }

            // Only entries saved as enabled=true are queued for re-enabling. The others stay
            // registered but are not enabled.
            if(Boolean.parseBoolean(m.group(3)))
              _server_reconnector.submit(new ServerMonitorConfigurationEnabler(config));
          }catch(Exception ex){
            Debug.log.out(new StringBuilder("ServerMonitorConfigurationManager: unable to restore configuration: ").append(m.group()).toString(), ex);
          }
        }
      }
    });

    restoration_thread.setName("Server Monitor Configuration Restoration");
    restoration_thread.start();
  }

  public void saveConfiguration(){
    // SystemProperties receives the builder as returned by createPersistantConfiguration.
    SystemProperties.getInstance().setServerMonitorConfiguration(createPersistantConfiguration());
  }

	/**
	 * The manager is set before the add and cleared in the finally block when the add did not
	 * happen, including on a thrown duplicate. A configuration never keeps this manager unless it
	 * is in the list. Duplicates are detected with equals through contains.
	 */
	public boolean addConfiguration(ServerMonitorConfiguration config){
		if(config.getManager() == this)
			throw new IllegalArgumentException("Supplied server configuration already managed");

		config.setManager(this);
    boolean success = false;

    try{
      synchronized(_configurations){
        if(_configurations.contains(config))
          throw new IllegalArgumentException(TextFactory.getText("ServerMonitor.duplicate"));

        success = _configurations.add(config);
      }
    }finally{
      if(!success)
        config.setManager(null);
    }


    // Listeners are notified after the list lock is released.
    if(success)
      _listener.configurationAdded(config);

		return success;
	}
	public boolean removeConfiguration(ServerMonitorConfiguration config){
    // The && stops the list from being touched when this manager does not own the configuration.
    // Then the result is false and no event fires.
    boolean success = config.getManager() == this && _configurations.remove(config);
    if(success){
      config.setManager(null);
      _listener.configurationRemoved(config);
    }

		return success;
	}

  public ServerMonitorManager getMonitorManager(){
    return _monitor_manager;
  }

	public void addListener(ServerMonitorConfigurationListener listener){
		_listener_target.addTarget(listener);
	}
	public void removeListener(ServerMonitorConfigurationListener listener){
		_listener_target.removeTarget(listener);
	}

	public void fireConfigurationStateChanged(ServerMonitorConfiguration config){
		_listener.configurationStateChanged(config);
	}

 /**
  * Package-private. Announcement threads are created in this group.
  */
 ThreadGroup getThreadGroup(){
    return _threads;
  }

	public int getNumberEnabledConfigurations(){
		int count = 0;

		synchronized(_configurations){

			for(ServerMonitorConfiguration config : _configurations)
        if(config.isEnabled())
          count++;

      return count;
		}
	}

  /**
   * True while at least one requestor holds background operation.
   */
  public boolean isBackgroundOperationEnabled(){
    synchronized(_background_listeners){
      return !_background_listeners.isEmpty();
    }
  }

  /**
   * Looks up by equals through indexOf. It returns the registered instance, so callers work on the
   * managed object and not their copy, or null when none matches.
   */
  public <M extends ServerMonitorConfiguration> M findExistingConfiguration(M copy){
    synchronized(_configurations){
      int existing = _configurations.indexOf(copy);
      if(existing >= 0)
        copy = (M)_configurations.get(existing);
      else
        copy = null;
    }

    return copy;
  }

  /**
   * The second lookup in the catch covers a race. Another thread may register an equal agent
   * between the first lookup and addConfiguration, and that instance is then returned. The proxy
   * matters only when a new configuration is created.
   */
  public RemoteAgentServerMonitorConfiguration getRemoteAgent(String host, int port, Proxy proxy){
    RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(host, port, proxy), existing;

    existing = findExistingConfiguration(config);

    if(existing != null)
      return existing;

    try{
      addConfiguration(config);
      return config;
    }catch(IllegalArgumentException iae){
      existing = findExistingConfiguration(config);
      if(existing != null)
        return existing;
      else
        throw iae;
    }
  }

  /**
   * The controller is the requestor. loadtestDataCollectionCompleted must be called with the same
   * controller to release the background operation.
   */
  public ServerTestManager startPreparationForLoadtestDataCollection(LoadtestController controller){
    ServerTestManager stm =_monitor_manager.startPreparation(controller);
    requestBackgroundOperation(controller);
    return stm;
  }

  void loadtestDataCollectionCompleted(LoadtestController controller){
    releaseBackgroundOperation(controller);
  }

  /**
   * The list allows duplicates, so requests are counted. For example, request(A), request(A),
   * release(A) leaves [A], and the monitors stay on. Only the request that finds the list empty
   * enables monitors. Failed configurations are force-disabled after both locks are released.
   */
  public void requestBackgroundOperation(Object requestor){
		Queue<ServerMonitorConfiguration> failures = new LinkedList();
		// The write lock excludes holders of getBackgroundOperationLock while monitors are being
		// switched on.
		Lock lock = _background_enable_lock.writeLock();
		lock.lock();
		try{
			boolean enable;

			//if there were no listeners, then enable the monitors
			//otherwise simply add the requesting listener to the list
			synchronized(_background_listeners){
				enable = _background_listeners.isEmpty();
				enable &= _background_listeners.add(requestor);
			}

			if(enable){
			  synchronized(_configurations){
				  for(ServerMonitorConfiguration config : _configurations){
					  try{
              //only configurations enabled by the user get their monitor enabled
              if(config.isEnabled())
                config.enableMonitor();
					  }catch(Exception ex){
						  Debug.log.out(new StringBuilder("Unable to enable monitor ").append(config.getHost()).toString(), ex);
						  failures.add(config);
					  }
				  }
			  }
			}
		}finally{
			lock.unlock();
		}

		ServerMonitorConfiguration failed;
		while((failed = failures.poll()) != null)
			failed.forceDisabled();
	}

  public void releaseBackgroundOperation(Object requestor){
		Lock lock = _background_enable_lock.writeLock();
		lock.lock();
		try{
			boolean disable;

			//if the last listener was removed, then disable the monitors
			synchronized(_background_listeners){
				// Removing an unknown requestor returns false, so nothing is disabled. Disabling
				// happens only when the removal empties the list.
				disable = _background_listeners.remove(requestor) && _background_listeners.isEmpty();
			}
			if(disable){
			  synchronized(_configurations){
				  // disableMonitor is called on every configuration, not only the enabled ones.
				  for(ServerMonitorConfiguration config : _configurations){
					  config.disableMonitor();
				  }
			  }
			}
		}finally{
			lock.unlock();
		}
	}

  public Collection<ServerMonitorConfiguration> getConfigurations(){
    // Returns a live read-only view, not a copy, so later adds and removes show through it.
    return Collections.unmodifiableCollection(_configurations);
  }

  Lock getBackgroundOperationLock(){
    // The read lock can be shared by many holders, but it waits while a request or release holds
    // the write lock.
    return _background_enable_lock.readLock();
  }

	private final MethodDispatcher _listener_target = new SynchronizedMethodDispatcher(ServerMonitorConfigurationListener.class);
	/**
	 * Events are fired by calling this object. It is built from _listener_target, where
	 * addListener registers the targets.
	 */
	final ServerMonitorConfigurationListener _listener = (ServerMonitorConfigurationListener)MethodDispatcher.getImplementation(_listener_target);
  private final ServerMonitorManager _monitor_manager;
	/**
	 * Holds background operation requestors. Duplicates are kept, and access is guarded by
	 * synchronizing on this collection.
	 */
	private final Collection<Object> _background_listeners = new ArrayList<Object>(3);
	/**
	 * Single calls are synchronized by the wrapper. Iteration and check-then-add sequences hold
	 * its lock explicitly.
	 */
	private final List<ServerMonitorConfiguration> _configurations = Collections.synchronizedList(new ArrayList());
  private final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(),"Server Monitoring Threads");

	private final ReadWriteLock _background_enable_lock = new ReentrantReadWriteLock();

	/**
	 * Declared after the static debug flags, so they are already set when the constructor runs.
	 */
	public static final ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager();
}
