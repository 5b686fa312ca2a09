/*
 * Keeps the program's one list of server monitor configurations, saves it as text in
 * SystemProperties, rebuilds it from that text at startup, and switches monitors on and off while
 * background operation is requested. The constructor makes the ServerMonitorManager and, unless
 * dumb-controller mode is set, starts a daemon thread that parses the saved text, adds each entry,
 * re-enables entries on a 15-thread pool, waits up to 20 seconds for that pool and then saves
 * again. A license listener turns server-monitor-agent announcements into remote agent
 * configurations, on their own threads. Adds and removals are announced through _listener, and
 * monitor on/off changes happen under the write lock of _background_enable_lock.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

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

public class ServerMonitorConfigurationManager
{
    /**
     * Only INSTANCE calls this. Instance field initializers run before this body, so _threads and
     * _configurations already exist when the restoration thread starts.
     */
    private ServerMonitorConfigurationManager()
    {
        _monitor_manager = new ServerMonitorManager(this);
        if(!SystemProperties.getInstance().getDumbControllerMode())
            backgroundRestoreConfigurations();
    }

    public static void attachLicenseListener(LicenseMonitor license_monitor)
    {
        // Only announcements act; conflict and terminate events are ignored.
        license_monitor.addLicenseEventListener(new LicenseEventListener()
        {
            @Override
            public void conflictDiscovered(LicenseEvent event)
            {
                return;
            }

            @Override
            public void terminateReceived(LicenseEvent event)
            {
                return;
            }

            @Override
            public void announceReceived(final LicenseEvent event)
            {
                final LicenseMonitorMemento lmm = event.getMemento();

                // Announcements from licenses that are not server monitor agents are dropped here,
                // before any thread is made.
                if(!lmm.isServerMonitorAgent())
                    return;  // ignore other license announcements

                // The lookup and enable run on a thread in the manager's "Server Monitoring
                // Threads" group, so the license callback returns without waiting for them.
                Thread t = new Thread(INSTANCE.getThreadGroup(),new Runnable()   // connect to the agent in a separate thread
                {
                    @Override
                    public void run()
                    {
                        String address = lmm.getAddress();
                        try
                        {
                            // A non-numeric or null port throws NumberFormatException, which the
                            // catch below swallows and logs only when DEBUG_AUTOENABLE_EXCEPTIONS
                            // is set.
                            int port = Integer.parseInt(lmm.getPort());
                            // Returns the configuration already held for this address and port, or
                            // adds a new one, so repeated announcements from one agent reuse one
                            // object.
                            RemoteAgentServerMonitorConfiguration rasmc = INSTANCE.getRemoteAgent(address,port);

                            if(DEBUG_CONFIGURATION_AUTODETECTION)
                                Debug.log.out("ServerConfigurationManager - Received announcement from agent " + rasmc.getHost());

                            // Enabling is skipped once the monitor manager is sealed, even for
                            // agents set to auto-enable.
                            if(rasmc.getAutoEnable() && !INSTANCE.getMonitorManager().isSealed())
                            {
                                rasmc.enable();
                                if(DEBUG_CONFIGURATION_AUTODETECTION)
                                    Debug.log.out("ServerConfigurationManager - Automatically enabled agent " + rasmc.getHost());

                                if(!rasmc.getAutoEnable())  // auto-enable was turned off while enabling
                                {
                                    rasmc.forceDisabled();
                                    if(DEBUG_CONFIGURATION_AUTODETECTION)
                                        Debug.log.out("ServerConfigurationManager - cancelled auto enable for agent "
                                                + rasmc.getHost());
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            if(DEBUG_AUTOENABLE_EXCEPTIONS)
                            {
                                Debug.log.out("Error establishing connection to remote server agent: " + address + " (" + e.toString() + ')');
                            }
                        }
                    }
                });
                // Daemon, so a pending connection never keeps the JVM alive.
                t.setDaemon(true);
                t.start();
            }
        });
    }

    /**
     * Builds one "(type=..., monitor=..., enabled=...) " group per configuration, each followed by
     * a space; a remote agent adds autoenable and advanced_mode. The list's monitor is held for
     * the loop because iterating a synchronizedList is not guarded by the list itself.
     */
    public CharSequence createPersistantConfiguration()
    {
        StringBuilder result = new StringBuilder(1000);
        synchronized(_configurations)
        {
            for(ServerMonitorConfiguration smc : _configurations)
            {
                String class_name = smc.getClass().getName();
                // The package and the suffix are stripped, so
                // com.dalvinia.servers.RemoteAgentServerMonitorConfiguration is saved as
                // type=RemoteAgent. Restoring re-adds the same package and suffix, so any saved
                // class must be in that package and end with that suffix.
                String short_class_name = class_name.substring(class_name.lastIndexOf('.')+1,class_name.length()
                        - UNIVERSAL_SUFFIX.length());
                result.append("(type=").append(short_class_name);
                result.append(", monitor=").append(smc.getMonitorString());
                result.append(", enabled=").append(smc.isEnabled());
                // Only remote agents write the two extra keys; the restore pattern treats them as
                // optional.
                if(smc instanceof RemoteAgentServerMonitorConfiguration)
                {
                    result.append(", autoenable=").append(((RemoteAgentServerMonitorConfiguration)smc).getAutoEnable());
                    result.append(", advanced_mode=").append(((RemoteAgentServerMonitorConfiguration)smc).getAdvancedMode());
                }
                result.append(") ");
            }
        }
        return result;
    }

    /**
     * Enables one configuration on the reconnect pool; a failure is logged and lost, so one
     * unreachable host does not stop the others.
     */
    static class ServerMonitorConfigurationEnabler implements Runnable
    {
        public ServerMonitorConfigurationEnabler(ServerMonitorConfiguration config)
        {
            _config = config;
        }

        @Override
        public void run()
        {
            try
            {
                _config.enable();
            }
            catch(Exception e)
            {
                Debug.log.out("ServerMonitorConfigurationManager: unable to re-enable configuration to " + _config.getHost(),e);
            }
        }

        private final ServerMonitorConfiguration _config;
    }

    /**
     * Restore any saved server configurations; start in a new thread
     */
    private void backgroundRestoreConfigurations()
    {
        final String config = SystemProperties.getInstance().getServerMonitorConfiguration();
        // With no saved setting nothing is restored, no thread is started and no save follows.
        if(config == null)
            return;
        // This factory builds both the restoration thread and the pool threads: daemon, priority
        // 3, in _threads.
        SimpleThreadFactory stf = new SimpleThreadFactory();
        stf.setDaemon(Boolean.TRUE);
        stf.setPriority(3);
        stf.setThreadGroup(_threads);
        Thread t = stf.newThread(new Runnable()
        {

            @Override
            public void run()
            {
                restoreSavedConfigurations();
                // shutdown stops new submissions but lets queued enables finish; awaitTermination
                // then waits at most 20 seconds, and the save below runs even after a timeout or
                // interrupt, recording whatever enabled state exists then.
                _server_reconnector.shutdown();
                try
                {
                    _server_reconnector.awaitTermination(20L,TimeUnit.SECONDS);
                    Thread.yield();
                }
                catch(InterruptedException e)
                {
                    Debug.log.out("ServerMonitorConfigurationManager$restoreConfigurations - interrupted ",e);
                }
                saveConfiguration();
            }

            private void restoreSavedConfigurations()
            {
                // Group 1 is the type, group 2 the lazily matched monitor string up to ",
                // enabled=", group 3 the 4 or 5 word characters of true/false, groups 4 and 5 the
                // remote agent flags. The reluctant ?? first tries without the optional part, so
                // "(type=X, monitor=Y, enabled=true)" matches with groups 4 and 5 null.
                final Pattern PERSISTANCE_PARSER = Pattern.compile("\\(type=(\\w+?), monitor=(.+?), enabled=(\\w{4,5})(?:, autoenable=(\\w{4,5}), advanced_mode=(\\w{4,5}))??\\)");   // the trailing group is optional

                Matcher m = PERSISTANCE_PARSER.matcher(config);
                while(m.find())
                {
                    try
                    {
                        // The type is rebuilt into a class name in this package with the
                        // ServerMonitorConfiguration suffix and must have a constructor taking one
                        // String. A missing class or constructor throws, is logged below, and the
                        // loop goes on to the next match.
                        ServerMonitorConfiguration smc = Class.forName(
                                "com.dalvinia.servers." + m.group(1) + "ServerMonitorConfiguration")
                                .asSubclass(ServerMonitorConfiguration.class).getDeclaredConstructor(String.class)
                            .newInstance(m.group(2));

                        try
                        {
                            // A duplicate, for example an agent already added by an announcement,
                            // makes addConfiguration throw; the held equal instance is then used
                            // instead.
                            addConfiguration(smc);
                        }
                        catch(IllegalArgumentException e)
                        {
                            smc = findExistingConfiguration(smc);  // duplicate entry; use the existing configuration
                            if(smc == null)
                                throw e;
                        }

                        if(smc instanceof RemoteAgentServerMonitorConfiguration)
                        {
                            // Boolean.parseBoolean(null) is false, so a remote agent entry saved
                            // without an autoenable key is force-disabled and skipped even when it
                            // reads enabled=true.
                            boolean auto_enable = Boolean.parseBoolean(m.group(4));
                            ((RemoteAgentServerMonitorConfiguration)smc).setAutoEnable(auto_enable);

                            if(!auto_enable)
                            {
                                smc.forceDisabled();
                                continue;
                            }
                            else
                            {
                                // Advanced mode is set true for "true" and false for any other
                                // text.
                                String advanced_mode = m.group(5);
                                ((RemoteAgentServerMonitorConfiguration)smc).setAdvancedMode(advanced_mode == null || advanced_mode.equals("true"));
                            }
                        }

                        // Enabling goes to the pool rather than running here, so up to 15 hosts
                        // reconnect at the same time.
                        if(Boolean.parseBoolean(m.group(3)))
                            _server_reconnector.submit(new ServerMonitorConfigurationEnabler(smc));
                    }
                    catch(Exception e)
                    {
                        Debug.log.out("ServerMonitorConfigurationManager: unable to restore configuration: " + m.group(), e);
                    }
                }
            }

            // 15 core and maximum threads with an unbounded queue, so tasks beyond 15 wait rather
            // than being rejected. It is made with the anonymous Runnable, before t.start().
            private final ExecutorService _server_reconnector = new ThreadPoolExecutor(15,15,1L,TimeUnit.MINUTES,new LinkedBlockingQueue<Runnable>(),stf);
        });
        t.setName("Server Monitor Configuration Restoration");
        t.start();
    }

    /**
     * Also run at the end of restoration, so the saved text matches the restored list.
     */
    public void saveConfiguration()
    {
        SystemProperties.getInstance().setServerMonitorConfiguration(createPersistantConfiguration());
    }

    /**
     * Throws IllegalArgumentException if this manager already owns config or an equal
     * configuration is held. The manager is set before the add and reset to null in the finally
     * block whenever the add did not happen, including when it threw.
     */
    public boolean addConfiguration(final ServerMonitorConfiguration config)
    {
        if(config.getManager() == this)
            throw new IllegalArgumentException("Supplied server configuration already managed");
        config.setManager(this);
        boolean result = false;
        try
        {
            synchronized(_configurations)
            {
                if(_configurations.contains(config))
                    throw new IllegalArgumentException(TextFactory.getText("ServerMonitor.duplicate"));
                result = _configurations.add(config);
            }
        }
        finally
        {
            if(!result)
                config.setManager(null);

        }
        // Listeners are told after the list's monitor is released, so they never run while holding
        // it.
        if(result)
            _listener.configurationAdded(config);
        return result;
    }

    public boolean removeConfiguration(final ServerMonitorConfiguration config)
    {
        // Only a configuration owned by this manager is removed; remove matches by equals.
        final boolean result = config.getManager() == this ? _configurations.remove(config) : false;
        if(result)
        {
            config.setManager(null);
            _listener.configurationRemoved(config);
        }
        return result;
    }

    public ServerMonitorManager getMonitorManager()
    {
        return _monitor_manager;
    }

    public void addListener(ServerMonitorConfigurationListener l)
    {
        _listener_target.addTarget(l);
    }

    public void removeListener(ServerMonitorConfigurationListener l)
    {
        _listener_target.removeTarget(l);
    }

    ThreadGroup getThreadGroup()
    {
        return _threads;
    }

    /**
     * True while at least one requester is registered.
     */
    public boolean isBackgroundOperationEnabled()
    {
        synchronized(_background_listeners)
        {
            return !_background_listeners.isEmpty();
        }
    }

    /**
     * Finds by equals and returns the held instance, not the argument, or null when none matches.
     * The unchecked cast relies on an equal element being of the same class M.
     */
    public <M extends ServerMonitorConfiguration> M findExistingConfiguration(M find)
    {
        synchronized(_configurations)
        {
            int index = _configurations.indexOf(find);
            if(index >= 0)
                find = (M) _configurations.get(index);
            else
                find = null;
        }
        return find;
    }

    /**
     * Builds a probe from address and port, returns a held equal configuration if there is one,
     * otherwise adds the probe. If another thread adds an equal one between the lookup and the
     * add, the add throws and that thread's instance is returned.
     */
    public RemoteAgentServerMonitorConfiguration getRemoteAgent(String address, int port)
    {
        RemoteAgentServerMonitorConfiguration result = new RemoteAgentServerMonitorConfiguration(address,port);
        RemoteAgentServerMonitorConfiguration tmp = findExistingConfiguration(result);
        if(tmp != null)
            return tmp;
        try
        {
            addConfiguration(result);
        }
        catch(IllegalArgumentException e)
        {
            tmp = findExistingConfiguration(result);  // another thread may have added it meanwhile
            if(tmp != null)
                return tmp;
            throw e;
        }
        return result;
    }

    /**
     * Starts the monitor preparation for the load test and keeps the monitors running in the background until
     * data collection completes.
     */
    public ServerTestManager startPreparationForLoadtestDataCollection(final LoadtestController lc)
    {
        final ServerTestManager result = _monitor_manager.startPreparation(lc);
        requestBackgroundOperation(lc);
        return result;
    }

    void loadtestDataCollectionCompleted(final LoadtestController lc)
    {
        releaseBackgroundOperation(lc);
    }

    /**
     * The first requester turns on the monitor of every enabled configuration. Monitors that fail
     * to start are queued and force-disabled after the write lock and list monitor are released.
     */
    public void requestBackgroundOperation(Object listener)
    {
        final Queue<ServerMonitorConfiguration> generate_finalizers = new LinkedList<>();
        final Lock bg = _background_enable_lock.writeLock();
        bg.lock();
        try
        {
            boolean activate;
            synchronized(_background_listeners)
            {
                // & evaluates both sides, so the listener is always added. Example: empty list,
                // add A gives true & true, activate; then add B gives false & true, no activate.
                // The same object added twice is held twice and needs two releases.
                activate = _background_listeners.isEmpty() & _background_listeners.add(listener);
            }
            if(activate)
            {
                synchronized(_configurations)
                {
                    for(ServerMonitorConfiguration smc : _configurations)
                    {
                        try
                        {
                            if(smc.isEnabled())
                                smc.enableMonitor();
                        }
                        catch(Exception e)
                        {
                            Debug.log.out("Unable to enable monitor " + smc.getHost(),e);
                            generate_finalizers.add(smc);
                        }
                    }
                }
            }
        }
        finally
        {
            bg.unlock();
        }
        ServerMonitorConfiguration smc;
        while((smc = generate_finalizers.poll()) != null)
        {
            smc.forceDisabled();
        }

    }

    /**
     * Monitors are turned off only when this removal empties the requester list; an unknown
     * listener makes remove false and skips the isEmpty check. disableMonitor runs on every
     * configuration, enabled or not.
     */
    public void releaseBackgroundOperation(Object listener)
    {
        final Lock bg = _background_enable_lock.writeLock();
        bg.lock();
        try
        {
            boolean disable;
            synchronized(_background_listeners)
            {
                disable = _background_listeners.remove(listener) && _background_listeners.isEmpty();
            }
            if(disable)
            {
                synchronized(_configurations)
                {
                    for(ServerMonitorConfiguration smc : _configurations)
                    {
                        smc.disableMonitor();
                    }
                }
            }
        }
        finally
        {
            bg.unlock();
        }
    }

    /**
     * Read-only live view; it reflects later adds and removes.
     */
    public Collection<ServerMonitorConfiguration> getConfigurations()
    {
        return Collections.unmodifiableCollection(_configurations);
    }

    /**
     * Holders of this read lock exclude request and release while they hold it.
     */
    Lock getBackgroundOperationLock()
    {
        return _background_enable_lock.readLock();
    }

    private final MethodDispatcher<ServerMonitorConfigurationListener>   _listener_target = new SynchronizedMethodDispatcher<>(ServerMonitorConfigurationListener.class);
    /**
     * Calls on this object are dispatched to the listeners registered through _listener_target.
     */
    final ServerMonitorConfigurationListener _listener = MethodDispatcher.getImplementation(_listener_target);

    private final ServerMonitorManager _monitor_manager;

    /**
     * Requesters of background operation; guarded by its own monitor. Being a list, it can hold
     * one object more than once.
     */
    private final Collection<Object> _background_listeners = new ArrayList<>(3); // objects which might request a background operation
    
    /**
     * All configurations appear here.
     */
    private final List<ServerMonitorConfiguration> _configurations = Collections.synchronizedList(new ArrayList<ServerMonitorConfiguration>());

    private final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(),"Server Monitoring Threads");

    /**
     * Lock held to ensure that global "backgrounds are ready" state isn't corrupted
     */
    private final ReadWriteLock _background_enable_lock = new ReentrantReadWriteLock();

    /**
     * Made during class initialization, before the DEBUG flags below are assigned, so the
     * constructor and the thread it starts must not depend on those flags.
     */
    public static final ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager();

    public static boolean DEBUG_CONFIGURATION_AUTODETECTION = DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentDetection");
    /**
     * | evaluates both lookups; the exception logging is also on whenever agent detection logging
     * is on.
     */
    public static boolean DEBUG_AUTOENABLE_EXCEPTIONS = DEBUG_CONFIGURATION_AUTODETECTION
            | DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentAutoEnableExceptions");

    /**
     * The suffix of the ServerMonitorConfiguration classes
     */
    final static private String UNIVERSAL_SUFFIX = "ServerMonitorConfiguration";
}
