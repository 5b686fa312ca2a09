/*
 * Keeps the process-wide list of server monitor configurations, saves it to system properties as
 * one text string, and rebuilds it from that string on a background thread at startup. Adding and
 * removing a configuration set its manager back-reference and notify listeners through a
 * dispatcher. License announcements from monitoring agents create or reuse a remote agent
 * configuration and may enable it. Background operation is tracked by a collection of requestor
 * objects: the first request enables the monitors of enabled configurations, and the last release
 * disables all monitors, both under a write lock whose read side is handed to package code.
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

public class ServerMonitorConfigurationManager implements ListenerManager<ServerMonitorConfigurationListener>
{

    /**
     * Instance field initializers run before this body, so the list, locks and thread group
     * already exist when the monitor manager and the restore thread use them.
     */
    private ServerMonitorConfigurationManager()
    {
        _monitor_manager = new ServerMonitorManager(this);

        // In dumb controller mode nothing is loaded from the saved string, and the list starts
        // empty.
        if (!SystemProperties.getInstance().getDumbControllerMode())
            backgroundRestoreConfigurations();
    }

    /**
     * Only announceReceived acts. Each announcement from a server monitor agent starts its own
     * daemon thread in the manager's thread group, so the handler returns without waiting for the
     * connection.
     */
    public static void attachLicenseListener(LicenseMonitor monitor)
    {
        monitor.addLicenseEventListener(new LicenseEventListener()
        {
            public void announceReceived(LicenseEvent evt)
            {
                final LicenseMonitorMemento lmm = evt.getMemento();
                if(!lmm.isServerMonitorAgent())
                {
                    return;
                }
                Thread t = new Thread(INSTANCE.getThreadGroup(), new Runnable()
                {
                    public void run()
                    {
                        String host = lmm.getAddress();
                        try
                        {
                            // A non-numeric port throws NumberFormatException, which the catch
                            // below swallows and logs only when the debug flag is on.
                            int port = Integer.parseInt(lmm.getPort());
                            // getRemoteAgent returns the already managed equal configuration when
                            // there is one, so repeated announcements from one agent reuse a
                            // single entry.
                            RemoteAgentServerMonitorConfiguration cfg = INSTANCE.getRemoteAgent(host, port, Proxy.NO_PROXY);
                            if(DEBUG_CONFIGURATION_AUTODETECTION)
                            {
                                Debug.log.out("ServerConfigurationManager - Received announcement from agent " + cfg.getHost());
                            }
                            // Enabling happens only when the configuration allows auto-enable and
                            // the monitor manager is not sealed.
                            if(cfg.getAutoEnable() && !INSTANCE.getMonitorManager().isSealed())
                            {
                                cfg.enable();
                                if(DEBUG_CONFIGURATION_AUTODETECTION)
                                {
                                    Debug.log.out("ServerConfigurationManager - Automatically enabled agent " + cfg.getHost());
                                }
                                // Auto-enable is read again after enable() returns, and if it is
                                // now false the configuration is force-disabled.
                                if(!cfg.getAutoEnable())
                                {
                                    cfg.forceDisabled();
                                    if(DEBUG_CONFIGURATION_AUTODETECTION)
                                    {
                                        Debug.log.out("ServerConfigurationManager - cancelled auto enable for agent " +
                                                cfg.getHost());
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            if(DEBUG_AUTOENABLE_EXCEPTIONS)
                            {
                                Debug.log.out("Error establishing connection to remote server agent: " + host + " (" +
                                        e.toString() + ')');
                            }
                        }
                    }
                });
                // As a daemon, this thread does not keep the JVM running if the connection hangs.
                t.setDaemon(true);
                t.start();
            }

            public void conflictDiscovered(LicenseEvent e) {} // IGNORED

            public void terminateReceived(LicenseEvent e) {} // IGNORED

            public void demoStarted(LicenseEvent e) {} // IGNORED

            public void demoConflictDiscovered(LicenseEvent e) {} // IGNORED
        });
    }

    /**
     * Writes one "(type=X, monitor=Y, enabled=Z) " group per configuration, each with a trailing
     * space. A remote agent adds ", autoenable=…, advanced_mode=…" before the closing paren. An
     * empty list gives an empty builder. The builder itself is returned, not a String.
     */
    public CharSequence createPersistantConfiguration()
    {
        StringBuilder builder = new StringBuilder(1000);
        // Iterating a synchronized list needs its lock held by hand, or a concurrent add could
        // throw ConcurrentModificationException.
        synchronized(_configurations)
        {
            for(ServerMonitorConfiguration config : _configurations)
            {
                String type = config.getClass().getName();
                // Strips the package and the "ServerMonitorConfiguration" suffix, so
                // "com.dalvinia.servers.RemoteAgentServerMonitorConfiguration" is saved
                // as "RemoteAgent". Restoring rebuilds the class name from this, so a class must
                // live in this package and end with that suffix to round-trip.
                type = type.substring(type.lastIndexOf('.') + 1, type.length() - "ServerMonitorConfiguration".length());
                builder.append("(type=").append(type);
                builder.append(", monitor=").append(config.getMonitorString());
                builder.append(", enabled=").append(config.isEnabled());
                if (config instanceof RemoteAgentServerMonitorConfiguration)
                {
                    builder.append(", autoenable=").append(
                                   ((RemoteAgentServerMonitorConfiguration)config).getAutoEnable());
                    // The two remote agent fields are always written together, because the restore
                    // pattern accepts them only as a pair.
                    builder.append(", advanced_mode=").append(config.getAdvancedMode());
                }
                builder.append(") ");
            }
        }
        return(builder);
    }


     //---------------------------------------------------------------------------
    //
     // ------------
    //   INTERNAL
   // -----------

    static class ServerMonitorConfigurationEnabler implements Runnable
    {
        private final ServerMonitorConfiguration _config;
        public ServerMonitorConfigurationEnabler(ServerMonitorConfiguration config) { _config = config; }

        /**
         * Runs on the restore pool. A failing enable is logged and stops no other restore.
         */
        public void run()
        {
            try { _config.enable(); }
            catch (Exception ex)
            {
                Debug.log.out("ServerMonitorConfigurationManager: unable to re-enable configuration to " +
                              _config.getHost(), ex);
            }
        }
    }


    /**
     * A null saved string means nothing was ever saved, and no thread is started. The restore
     * thread is a daemon with priority 3 in this manager's thread group, and the pool threads come
     * from the same factory.
     */
    private void backgroundRestoreConfigurations()
    {
        final String config = SystemProperties.getInstance().getServerMonitorConfiguration();
        if (config == null) return;

        SimpleThreadFactory threadfactory = new SimpleThreadFactory();
        threadfactory.setDaemon(Boolean.TRUE);
        threadfactory.setPriority(3);
        threadfactory.setThreadGroup(_threads);

        Thread restoration_thread = threadfactory.newThread(new Runnable()
                {
                    public void run()
                    {
                        restoreSavedConfigurations();

                        // shutdown lets already submitted enables finish but refuses new ones. The
                        // pool serves this one restore pass only.
                        _server_reconnector.shutdown();
                        try
                        {
                            // The result of the 20-second wait is ignored, so the save below runs
                            // even if some enables are still connecting.
                            _server_reconnector.awaitTermination(20, TimeUnit.SECONDS);
                            Thread.yield();
                        }
                        catch (InterruptedException ie)
                            { Debug.log.out("ServerMonitorConfigurationManager$restoreConfigurations - interrupted ", ie); }

                        // Saving rebuilds the string from the live list, so entries that failed to
                        // parse or instantiate drop out of the stored configuration.
                        saveConfiguration();
                    }

                    // With an unbounded queue the pool never grows past its core size, so the
                    // core size is 15, and up to 15 re-enables run at once.
                    private final ExecutorService _server_reconnector =
                            new ThreadPoolExecutor(15, 15, 1, TimeUnit.MINUTES,
                                                   new LinkedBlockingQueue<Runnable>(), threadfactory);

                    private void restoreSavedConfigurations()
                    {
                        // The type is word characters, and the monitor is matched lazily up to ",
                        // enabled=". The enabled value takes 4 or 5 word characters, which fits
                        // true or false. The optional pair group is lazy (??), so it is tried only
                        // when ")" does not follow directly. When it is absent, groups 4 and 5 are
                        // null.
                        Pattern p = Pattern.compile("\\(type=(\\w+?), monitor=(.+?), enabled=(\\w{4,5})" +
                                                    "(?:, autoenable=(\\w{4,5}), advanced_mode=(\\w{4,5}))??\\)");
                        Matcher m = p.matcher(config);
                        while (m.find())
                        {
                            try
                            {
                                // The class name is rebuilt from the saved type, so "RemoteAgent"
                                // becomes
                                // com.dalvinia.servers.RemoteAgentServerMonitorConfiguration.
                                // asSubclass throws ClassCastException for an unrelated class, and
                                // the catch below logs and skips it.
                                Class<? extends ServerMonitorConfiguration> config_class =
                                    Class.forName("com.dalvinia.servers." + m.group(1) +
                                                  "ServerMonitorConfiguration").asSubclass(ServerMonitorConfiguration.class);
                                // Every restorable type must declare a constructor that takes the
                                // saved monitor string.
                                Constructor<? extends ServerMonitorConfiguration> config_creator =
                                        config_class.getDeclaredConstructor(String.class);
                                ServerMonitorConfiguration restored = config_creator.newInstance(m.group(2));
                                // A duplicate, such as an agent already added by a license
                                // announcement, throws IllegalArgumentException. The managed equal
                                // instance is then used in its place.
                                try { addConfiguration(restored); }
                                catch (IllegalArgumentException iae)
                                {
                                    restored = findExistingConfiguration(restored);
                                    if (restored == null) throw iae;
                                }
                                if (restored instanceof RemoteAgentServerMonitorConfiguration)
                                {
                                    // parseBoolean(null) is false, so a remote agent entry saved
                                    // without the autoenable pair is force-disabled and skipped.
                                    boolean autoenable = Boolean.parseBoolean(m.group(4));
                                    ((RemoteAgentServerMonitorConfiguration)restored).setAutoEnable(autoenable);
                                    if (! autoenable)
                                    {
                                        restored.forceDisabled();
                                        // continue skips the enabled check, so an agent without
                                        // auto-enable is never re-enabled, even when it was saved
                                        // with enabled=true.
                                        continue;
                                    }
                                    String advanced_mode = m.group(5);
                                    // Any value other than "true" turns advanced mode off.
                                    restored.setAdvancedMode( advanced_mode == null || advanced_mode.equals("true") );
                                }
                                // Enabling is handed to the pool rather than done inline, so up to
                                // 15 connections are attempted at once while parsing continues.
                                if (Boolean.parseBoolean(m.group(3)))
                                    _server_reconnector.submit(new ServerMonitorConfigurationEnabler(restored));
                            }
                            catch (Exception ex)
                            {
                                // One bad entry is logged with its full matched text and skipped,
                                // and the loop moves on to the next match.
                                Debug.log.out("ServerMonitorConfigurationManager: unable to restore configuration: " + m.group(), ex);
                            }
                        }
                    }
                });
        restoration_thread.setName("Server Monitor Configuration Restoration");
        restoration_thread.start();
    }

    public void saveConfiguration()
    {
        // Overwrites the stored string with a snapshot of the current list.
        SystemProperties.getInstance().setServerMonitorConfiguration(createPersistantConfiguration());
    }



    /**
     * A configuration already owned by this manager is rejected before anything changes. The
     * manager is set before insertion, and if the add fails or throws, the finally block resets it
     * to null. contains uses equals, so an equal but distinct object is also rejected as a
     * duplicate. Listeners are told after the list lock is released.
     */
    public boolean addConfiguration(ServerMonitorConfiguration config)
    {
        if (config.getManager() == this)
            throw(new IllegalArgumentException("Supplied server configuration already managed"));

        config.setManager(this);
        boolean success = false;

        try
        {
            synchronized(_configurations)
            {
                if(_configurations.contains(config))
                {
                    throw new IllegalArgumentException(
                        TextFactory.getText("ServerMonitor.duplicate"));
                }
                success = _configurations.add(config);
            }
        }
        finally { if (! success) config.setManager(null); }

        if (success)
            _listener.configurationAdded(config);
        return (success);
    }


    // does not forcibly disable monitor
    public boolean removeConfiguration(ServerMonitorConfiguration config)
    {
        // Removal happens only when this manager owns the configuration. Listeners are notified
        // only after a successful removal, once the back-reference is cleared.
        boolean success = ((config.getManager() == this)
                               &&
                           (_configurations.remove(config)));

        if (success)
        {
            config.setManager(null);
            _listener.configurationRemoved(config);
        }
        return (success);
    }


    public ServerMonitorManager getMonitorManager()
        { return (_monitor_manager); }


    public void addListener(ServerMonitorConfigurationListener listener)
        { _listener_target.addTarget(listener); }

    public void removeListener(ServerMonitorConfigurationListener listener)
        { _listener_target.removeTarget(listener); }

    /**
     * Announcement threads and restore threads run in this group.
     */
    ThreadGroup getThreadGroup() { return( _threads ); }

    /**
     * Counts under the list lock, so the result is one consistent snapshot.
     */
    public int getNumberEnabledConfigurations()
    {
        int count = 0;
        synchronized(_configurations)
        {
            for(ServerMonitorConfiguration config : _configurations)
                if (config.isEnabled()) count++;
        }
        return (count);
    }

    /**
     * Returns true while at least one requestor holds background operation.
     */
    public boolean isBackgroundOperationEnabled()
    {
        synchronized(_background_listeners)
        {
            return( ! _background_listeners.isEmpty() );
        }
    }

    //This method will take a ServerMonitorConfiguration object and return any existing equal object that is already managed.
    //If no such object exists then null is returned.
    public <M extends ServerMonitorConfiguration> M findExistingConfiguration(M copy)
    {
        synchronized(_configurations)
        {
            // indexOf and get happen under the same lock, so the index cannot go stale between
            // them.
            int existing = _configurations.indexOf(copy);
            if(existing >= 0)
            {
                copy = (M)_configurations.get(existing);
            }
            else
            {
                copy = null;
            }
        }
        return copy;
    }

    /**
     * Builds a candidate and returns an equal managed one if it exists. Otherwise it adds the
     * candidate. If another thread adds an equal one between the lookup and the add, the add
     * throws, and the second lookup returns that winner. If nothing is found, the exception is
     * rethrown.
     */
    public RemoteAgentServerMonitorConfiguration getRemoteAgent(String host, int port, Proxy proxy)
    {
        RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(host, port, proxy);
        RemoteAgentServerMonitorConfiguration existing = findExistingConfiguration(config);
        if(existing != null)
        {
            return existing;
        }

        try
        {
            addConfiguration(config);
            return config;
        }
        catch(IllegalArgumentException iae)
        {

            existing = findExistingConfiguration(config);
            if(existing != null)
            {
                return existing;
            }
            throw iae;
        }
    }

    public ServerTestManager startPreparationForLoadtestDataCollection(LoadtestController controller)
    {
        // Preparation comes first, then the controller is registered as a requestor.
        // loadtestDataCollectionCompleted later releases it.
        ServerTestManager stm = _monitor_manager.startPreparation(controller);
        requestBackgroundOperation(controller);
        return(stm);
    }

    void loadtestDataCollectionCompleted(LoadtestController controller)
    {
        releaseBackgroundOperation(controller);
    }

    /**
     * enable is true only for a requestor arriving at an empty collection. With one requestor
     * already present, a second call just records itself. Because ArrayList.add always succeeds,
     * the same object can be recorded twice and then needs two releases. Monitors are enabled only
     * for enabled configurations, and the failures are queued.
     */
    public void requestBackgroundOperation(Object requestor)
    {
        final Queue<ServerMonitorConfiguration> failures = new LinkedList<ServerMonitorConfiguration>();

        Lock lock = _background_enable_lock.writeLock();
        lock.lock();
        try
        {
            boolean enable;
            synchronized(_background_listeners)
            {
                enable = _background_listeners.isEmpty();
                enable &= _background_listeners.add(requestor);
            }
            if (enable)
            {
                synchronized(_configurations)
                {
                    for(ServerMonitorConfiguration config : _configurations)
                    {
                        try { if (config.isEnabled()) config.enableMonitor(); }
                        catch (Exception ex)
                        {
                            Debug.log.out("Unable to enable monitor " + config.getHost(), ex);
                            failures.add(config);
                        }
                    }
                }
            }
        }
        finally { lock.unlock(); }

        // Failed configurations are force-disabled only after both locks are released.
        ServerMonitorConfiguration failed;
        while ((failed = failures.poll()) != null)
            failed.forceDisabled();
    }

    /**
     * disable is true only when the requestor was present and was the last one. An unknown
     * requestor changes nothing. The last release disables the monitor of every configuration, not
     * only the enabled ones.
     */
    public void releaseBackgroundOperation(Object requestor)
    {
        Lock lock = _background_enable_lock.writeLock();
        lock.lock();
        try
        {
            boolean disable;
            synchronized(_background_listeners)
            {
                disable = _background_listeners.remove(requestor) && _background_listeners.isEmpty();
            }
            if (disable)
            {
                synchronized(_configurations)
                {
                    for(ServerMonitorConfiguration config : _configurations)
                        config.disableMonitor();
                }
            }
        }
        finally { lock.unlock(); }
    }

    /**
     * A live read-only view of the managed list: later adds and removes show through it, and it
     * cannot be used to change the list.
     */
    public Collection<ServerMonitorConfiguration> getConfigurations() {return (Collections.unmodifiableCollection(_configurations)); }

    /**
     * Holders of this read lock block request and release, which need the write lock, until they
     * unlock.
     */
    Lock getBackgroundOperationLock()
    {
        return(_background_enable_lock.readLock());
    }


     //---------------------------------------------------------------------------
    //
     // -------------------------
    //  PRIVATE/PACKAGE PRIVATE
   // ---------------------------

    private final MethodDispatcher _listener_target = new SynchronizedMethodDispatcher(ServerMonitorConfigurationListener.class);
    /**
     * Calls on this listener reach the targets registered through addListener.
     */
    final ServerMonitorConfigurationListener _listener =
        (ServerMonitorConfigurationListener)MethodDispatcher.getImplementation(_listener_target);

    private final ServerMonitorManager _monitor_manager;
    /**
     * Holds the background operation requestors and is guarded by its own monitor, apart from the
     * configuration list.
     */
    private final Collection<Object> _background_listeners = new ArrayList<Object>(3);
    /**
     * Single calls are synchronized, but compound steps such as iteration or contains-then-add
     * still take this list's lock explicitly.
     */
    private final List<ServerMonitorConfiguration> _configurations = Collections.synchronizedList(new ArrayList<ServerMonitorConfiguration>());
    private final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(),"Server Monitoring Threads");
    /**
     * The write side serializes request and release, so the enable and disable passes never
     * overlap.
     */
    private final ReadWriteLock _background_enable_lock = new ReentrantReadWriteLock();

     //---------------------------------------------------------------------------
    //
     // -------------------
    //  SINGLETON SUPPORT
   // -------------------

    public static final ServerMonitorConfigurationManager INSTANCE
        = new ServerMonitorConfigurationManager();


     //---------------------------------------------------------------------------
    //
     // ---------
    //   DEBUG
   // ---------
    public static boolean DEBUG_CONFIGURATION_AUTODETECTION =
            DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentDetection");

    /**
     * Turning on agent detection debugging also turns on autoenable exception logging. The
     * non-short-circuit | reads both properties.
     */
    public static boolean DEBUG_AUTOENABLE_EXCEPTIONS =
            DEBUG_CONFIGURATION_AUTODETECTION | DebugProperties.getDebugState(
                    "ServerMonitorConfigurationManager.agentAutoEnableExceptions");

}
