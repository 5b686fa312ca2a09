package com.dalvinia.agent;

import com.aldelix.io.FileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.EngineClientSocketFactory;
import com.aldelix.trainer.server.EngineServerSocketFactory;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.commands.CommandProcessor;
import com.dalvinia.agent.commands.CommandSet;
import com.dalvinia.agent.server.AgentCacheFile;
import com.dalvinia.agent.server.CountersCommand;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.agent.server.StartLogCommand;
import com.dalvinia.agent.server.StopLogCommand;
import com.dalvinia.agent.server.TestCollectionContext;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.Duration;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import elreren.license.EngineLicenseMonitor;
import elreren.license.LicenseMonitorMemento;

public class ServerMonitorAgent extends UnicastRemoteObject implements IServerMonitorAgent
{
  /**
   * Set to the agent instance once it has been created, so that code running
   * in the same JVM can use it directly instead of going through an RMI stub.
   */
  private static volatile ServerMonitorAgent INSTANCE = null;

  public static final String CONFIGURATION_FILE_NAME = "Counters.cfg";

  private final SystemPerformanceMonitor<?> _live_monitor;
  /** 
   * Test performance monitor has nothing to do with this interface - it is local to test context. 
   * NULL signals that there is no active test.
   */
  private volatile TestCollectionContext _test_collector = null;
  private final AgentApplication _application_control;
  private final iSystem _system;

  /** Hostname to report back with monitor configuration. */
  private volatile String _hostname;

  private final EngineClientSocketFactory _local_client_socket_factory;
  private final AtomicReference<PriorityClass> _previous_agent_priority = new AtomicReference<PriorityClass>();

  protected static final EngineServerSocketFactory LOCAL_MONITOR_SERVER_FACTORY;
  
  static
  {
    // same performance preferences as the default client socket factory
    int[] preferences = new int[] { 1, 2, 0 };
    // Runs at class load. This one server factory, bound to the configured agent RMI address, is
    // shared by the registry and both exported objects.
    LOCAL_MONITOR_SERVER_FACTORY = EngineServerSocketFactory.registerInstance(SystemProperties.getInstance().getAgentRMIAddress());
    LOCAL_MONITOR_SERVER_FACTORY.setPerformancePreferences(preferences);
  }
  
  /**
   * Waits to collect data again in the same monitor and builds new sample.
   * <p>
   * A chance exists that it will pick the first sample and not the next.
   * 
   * @param monitor
   *          system performance monitor
   * @param sampleDefinitionID
   *          sample definition ID to use in building the sample.
   * @return sample object.
   */
  static Sample waitForNextSampleFrom(final SystemPerformanceMonitor<?> monitor, final int sampleDefinitionID)
    throws InterruptedException, PerformanceMonitorException
  {
    // Rejects an unknown or changed definition ID before any listener is attached, so a bad ID
    // fails at once instead of waiting for a collection cycle.
    monitor.checkSampleDefinition(sampleDefinitionID);
    final DelayedDataCollector collector = new DelayedDataCollector(sampleDefinitionID);
    monitor.addListenerIfRunning(collector);
    try
    {
      return collector.awaitSample();
    }
    finally
    {
      // Removing the listener in finally keeps it from staying registered on the monitor when the
      // wait is interrupted or the collection fails.
      monitor.removeDataCollectionListener(collector);
    }
  }
  
  /**
   * Returns next full sample including last counter collection cycle performed by
   * background monitor thread (there will not be one, until the monitor is activated).
   * The returned sample is valid only immediately following the monitor thread data
   * collection cycle - so it is possible if consecutive calls are rapidly executed
   * to get the same data.
   */
  public Sample peekLastSample(final int sampleDefinitionID) throws SampleDefinitionChangedException
  {
    // Can return the same data on rapid repeated calls, since no new collection cycle is awaited.
    return _live_monitor.createSample(sampleDefinitionID);
  }
  
  public Sample waitForNextLiveSample(final int sampleDefinitionID) throws InterruptedException, PerformanceMonitorException
  {
    return waitForNextSampleFrom(_live_monitor, sampleDefinitionID);
  }
  
  public Object waitForNextTestSample(final int sampleDefinitionID) throws InterruptedException
  {
    // The volatile field is read once, so the null check and the call use the same context even if
    // stopTest clears it meanwhile.
    final TestCollectionContext collector = _test_collector;
    return collector != null ? collector.awaitNextSample(sampleDefinitionID) : null;
  }

  private void restoreConfiguration() throws PerformanceMonitorException
  {
    final File configFile = this.getConfigFile();
    
    if (configFile.exists())
    {
      try
      { 
        // Going through setConfiguration also sets the hostname and rewrites the file. Any
        // failure, including an unreadable file, falls back to the default counters below.
        this.setConfiguration((MonitorConfiguration)SerializationUtils.deserialize(configFile));
        return;
      }
      catch (Exception e)
      {
        Debug.log.out("Unable to restore last server monitoring agent configuration", e);
      }
    }
    
    // no saved configuration
    this.detectAndConfigureDefaultCounters();
    // The collection interval is set here only on the default path.
    _live_monitor.setSampleCollectionInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
  }
  
  /**
   * Resets the live monitor to the predefined default counters.
   * 
   * @return false if a test is in progress and nothing was changed, true otherwise.
   */
  public synchronized boolean refreshCounters() throws PerformanceMonitorException
  {
    // Synchronized with prepareForTest and stopTest, so no test can start between this check and
    // the reconfiguration.
    if (_test_collector != null)
    {
      // this is not correct time to update configuration!
      return false;
    }
    else
    {
      detectAndConfigureDefaultCounters();
      return true;
    }
  }
  
  private void detectAndConfigureDefaultCounters() throws PerformanceMonitorException
  {
    // setup default configuration
    final ArrayList<PredefinedCounterDescriptor> defaultConfig = new ArrayList<PredefinedCounterDescriptor>(
                                                                     PredefinedCounterDescriptor.COUNTERS);
    
    _live_monitor.setActiveCounters(defaultConfig, true);
  }

  /**
   * Sets passed in configuration in specified monitor and throws an exception if test
   * is being performed ignoring passed in configuration.
   * 
   * @return number of counters activated during configuration.
   */
  public synchronized int setConfiguration(final MonitorConfiguration data) throws IOException, PerformanceMonitorException
  {
    if (_test_collector != null)
    {
      // Unlike refreshCounters, which returns false, a change during a test is an error here.
      throw new IllegalStateException("Cannot change configuration while a test is in progress");
    }
    else
    {
      // Configure from counter pool data
      data.configureDefinitions();

      final int counter_count = data.applyTo(_live_monitor);
      _hostname = data.getHostName();
      try
      {
        // The configuration is already applied; a failed save is only logged, and the count is
        // still returned.
        SerializationUtils.serializeToFile(data, getConfigFile());
      }
      catch (IOException e)
      {
        Debug.log.out(TextFactory.getText("console.ServerAgent.monitor_config_save_error", e.getLocalizedMessage()), e);
      }
      return counter_count;
    }
  }

  /**
   * @return configuration of the live monitor.
   */
  public MonitorConfiguration getConfiguration()
  {
    return new MonitorConfiguration(_hostname, _live_monitor);
  }

  /**
   * Prepares a separate monitor and collection context for the test.
   * 
   * @return true if the test data is cached to a log file.
   */
  public synchronized boolean prepareForTest(final String logFileName, final UUID testId, final int drawStatsSampleDefinitionId,
                                             final Duration sampleDuration) throws PerformanceMonitorException
  {
    {
      // Repeating prepare for the test already running only reports its caching state again,
      // without a second monitor. A different test ID is refused.
      final TestCollectionContext previoustest = _test_collector;
      if (previoustest != null) // QUESTION: or active?
      {
        if (Utils.equal(testId, previoustest.getTestId()))
        {
          return previoustest.isCaching();
        }
        else
        {
          throw new IllegalStateException("test already in progress");
        }
      }
    }

    boolean success = false;

    // separate monitor for the test, independent of the live monitor
    final SystemPerformanceMonitor<?> monitor = _live_monitor.replicate();
    boolean caching = false;
    try
    {
      monitor.setSampleCollectionInterval(sampleDuration);
      monitor.setBackgroundThreadPriority(Thread.MAX_PRIORITY);

      // The context is published before the cache file is created; the finally block below resets
      // it to null if any later step throws.
      _test_collector = new TestCollectionContext(monitor, testId, drawStatsSampleDefinitionId, _hostname);

      // for control socket timeout, use at least three data collection cycles for average periods,
      // after which the problem is really timeout
      _local_client_socket_factory.setSocketTimeoutMs(3 * (int)sampleDuration.toMilliSeconds());

      try
      {
        // A rejected name or failed cache file only turns caching off; the test still runs.
        checkLogFileName(logFileName);
        _test_collector.createCacheFile(logFileName, new MonitorConfiguration(_hostname, monitor));
        caching = true;
      }
      catch (IOException e)
      {
        // caching is optional, the test goes on without it
        Debug.log.out(TextFactory.getText("console.ServerAgent.logging_initialization_failed"), e);
      }

      // Paired with releaseNonIdle in stopTest.
      _application_control.requestNonIdle(this);
      
      success = true;
    }
    finally
    {
      // If prepare operation is not successful, need to clean up the monitor
      if (!success)
      {
        // clean up, we've failed
        _test_collector = null;
        // Runs for any exception, including runtime ones, so a failed prepare leaves no test
        // context and no open replica monitor.
        closeMonitor(monitor);
      }
    }

    // Reached only after a successful prepare; a failed prepare leaves the priority untouched.
    promoteApplicationPriority();
    
    return caching;
  }
  
  /**
   * Ensures that the given log file name resolves to a location inside the agent logging path.
   */
  private static void checkLogFileName(final String logFileName) throws IOException
  {
    if (logFileName == null)
    {
      return;
    }
    // Canonical paths resolve ".." and links before comparing. For example, "../x.dat" under
    // /p/AgentLogs becomes /p/x.dat and is rejected.
    final File logDir = getAgentLoggingPath().getFile().getCanonicalFile();
    final File logFile = new File(logDir, logFileName).getCanonicalFile();
    String dirPath = logDir.getPath();
    // The trailing separator stops a sibling such as /p/AgentLogs2 from passing the prefix test.
    // It also rejects a name that resolves to the directory itself.
    if (!dirPath.endsWith(File.separator))
    {
      dirPath = dirPath + File.separator;
    }
    if (!logFile.getPath().startsWith(dirPath))
    {
      throw new IOException("Log file name is outside of the agent logging path: " + logFileName);
    }
  }

  /**
   * Raises the priority class of the current process on Windows.
   * 
   * @return true if the priority was raised.
   */
  private boolean promoteApplicationPriority()
  {
    // priority loading makes sense only on Windows
    if (!(_system instanceof WindowsSystem))
    {
      return false;
    }

    final WindowsProcess me = ((WindowsSystem)_system).getCurrentProcess();
    try
    {
      // Only the first promotion records the original priority class. A repeated promotion leaves
      // HIGH out of the saved value. If setting HIGH then fails, the recorded original is still
      // restored by restoreApplicationPriority.
      if (_previous_agent_priority.compareAndSet(null, me.getPriorityClass()))
      {
        me.setPriorityClass(PriorityClass.HIGH_PRIORITY_CLASS);
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (IOException e)
    {
      Debug.log.out("ServerMonitorAgent.promoteApplicationPriority() - unable to adjust process priority", e);
      return false;
    }
  }

  /**
   * Undoes prior priority escalation Windows system by calling
   * promoteApplicationPriority().
   * 
   * @return true if priority was escalated prior and thus was restored
   *         successfully.
   */
  private boolean restoreApplicationPriority()
  {
    if (!(_system instanceof WindowsSystem))
    {
      return false;
    }

    // Clearing the saved value lets the restore run only once and lets the next test record the
    // priority again.
    final PriorityClass originalPriority = _previous_agent_priority.getAndSet(null);
    if (originalPriority == null)
    {
      return false;
    }

    final WindowsProcess me = ((WindowsSystem)_system).getCurrentProcess();
    try
    {
      me.setPriorityClass(originalPriority);
      return true;
    }
    catch (IOException e)
    {
      Debug.log.out("ServerMonitorAgent.restoreApplicationPriority() - unable to adjust process priority", e);
      return false;
    }
  }

  /**
   * Closes the pool of a pooled monitor, otherwise closes the monitor directly.
   */
  static void closeMonitor(final SystemPerformanceMonitor<?> monitor) throws PerformanceMonitorException
  {
    // A pooled monitor is closed through its pool rather than on its own.
    if (monitor instanceof PooledMonitor)
    {
      ((PooledMonitor)monitor).getPool().close();
    }
    else
    {
      monitor.close();
    }
  }

  public int startTestIn(final int drawStatsSampleDefinitionId, final Duration delay)
  {
    // The live monitor is reset whether or not a test is prepared; the returned value always comes
    // from the live monitor.
    final int result = _live_monitor.resetCountersToStartIn(drawStatsSampleDefinitionId, delay);

    final TestCollectionContext test = _test_collector;
    if (test != null)
    {
      test.startTestIn(delay);
    }

    return result;
  }

  /**
   * Returns null when no test is active, FALSE when the active test is not in testIDs, and TRUE
   * once it has been stopped.
   */
  public synchronized Boolean stopTest(final Collection<UUID> testIDs) throws PerformanceMonitorException
  {
    final TestCollectionContext ctx = _test_collector;
    if (ctx == null)
    {
      return null;
    }
    else if (!testIDs.contains(ctx.getTestId()))
    {
      return Boolean.FALSE;
    }
    else
    {
      // Cleared first, so getActiveTestId, getAvailableLogs and the unsynchronized readers treat
      // the test as finished while it shuts down.
      _test_collector = null;
      _application_control.releaseNonIdle(this);

      ctx.stopTest();

      Debug.log.out(TextFactory.getText("console.ServerAgent.stopped_message"));

      closeMonitor(ctx.getMonitor());

      // Runs only if closeMonitor returned normally; an exception there leaves the raised priority
      // in place.
      restoreApplicationPriority();

      return Boolean.TRUE;
    }
  }

  public UUID getActiveTestId()
  {
    final TestCollectionContext ctx = _test_collector;
    return ctx != null ? ctx.getTestId() : null;
  }

  public Collection<LogFileDescription> getAvailableLogs() throws RemoteException
  {
    SimpleFilePath logPath = getAgentLoggingPath();
    File logDir = logPath.getFile();
    // list() returns null when the directory is missing or cannot be read, giving an empty result.
    String [] list = logDir.list(new SuffixFilter(".dat"));

    if (list == null)
    {
      return Collections.emptyList();
    }

    final Collection<LogFileDescription> result = new ArrayList<LogFileDescription>(list.length);
    for (String logFileName : list)
    {
      try
      {
        final LogFileDescription descr = AgentCacheFile.readDescription(new FilePath(logPath, logFileName));
        if (descr != null)
        {
          // Read for every file, so a test started or stopped during the scan is seen as soon as
          // possible.
          final TestCollectionContext ctx = _test_collector;
          // do not return the descriptor of the file used for currently active test
          if (ctx == null || !Utils.equal(ctx.getTestId(), descr.getTestId()))
          {
            result.add(descr);
          }
        }
      }
      catch (IOException e)
      {
        Debug.log.out("ServerMonitorAgent: unable to read file in log directory", e); 
      }
    }
    
    return result;
  }

  public static SimpleFilePath getAgentLoggingPath()
  {
    String filePath = SystemProperties.getInstance().getAgentLogPath();
    // Without a configured path, logs go to "AgentLogs" under the preferences folder.
    SimpleFilePath logPath = filePath != null ? new FilePath(filePath) : 
      new FilePath(FileUtilities.PREFS_FOLDER_PATH, "AgentLogs");
    return logPath;
  }

  private ServerMonitorAgent(int port, EngineClientSocketFactory clientFactory, EngineClientSocketFactory clientAppFactory)
    throws IOException, UnsupportedPlatformException
  {
    // The superclass constructor exports this object on the given port; with port 0, RMI picks an
    // anonymous port.
    super(port, clientFactory, LOCAL_MONITOR_SERVER_FACTORY);

    _application_control = AgentApplication.getLocalInstance().prepareForExport(port, clientAppFactory, LOCAL_MONITOR_SERVER_FACTORY);

    _system = SystemFactory.getInstance().getSystem();
    _live_monitor = _system.getLocalPerformanceMonitor();
    if (_live_monitor == null)
    {
      throw new UnsupportedPlatformException();
    }

    // MIN_PRIORITY + 3 is 4, just below normal priority; the test monitor in prepareForTest runs
    // at MAX_PRIORITY instead.
    _live_monitor.setBackgroundThreadPriority(Thread.MIN_PRIORITY + 3);
    
    _hostname = SystemFactory.getInstance().getSystem().getLocalHostname();
    _local_client_socket_factory = clientFactory;
    // Published last, so peekInstance never returns an agent whose fields are still unset.
    INSTANCE = this;
  }

  /**
   * Listener that waits for the next data collection event and builds a sample
   * for <code>sampleDefinitionID</code> from it, or records the failure.
   */
  static class DelayedDataCollector implements DataCollectionListener
  {
    DelayedDataCollector(int sampleDefinitionID)
    {
      _def_id = sampleDefinitionID;
    }

    public synchronized void performanceDataCollectionFailed(
                                 ISystemPerformanceMonitor source,
                                 PerformanceMonitorException ex
                             )
    {
      _exception = ex;
      // notify() wakes the one thread waiting in awaitSample.
      notify();
    }

    public synchronized void performanceDataCollected(
                                 ISystemPerformanceMonitor origin
                             )
    {
      try
      {
        // A definition change during the test is reported to the waiter as an exception instead of
        // a sample.
        _sample = origin.createSample(_def_id);
      }
      catch (SampleDefinitionChangedException ex)
      {
        _exception = ex;
      }
      notify();
    }

    /**
     * The caller of this method is responsible for calling monitor.removeDataCollectionListener(this)
     * after this method completes.
     */
    synchronized Sample awaitSample() throws InterruptedException, PerformanceMonitorException
    {
      // The loop guards against spurious wakeups. If both a sample and an exception were recorded,
      // the exception wins.
      while (_sample == null && _exception == null)
      {
        wait();
      }

      if (_exception != null)
      {
        throw _exception;
      }

      return _sample;
    }

    private Sample _sample = null;
    private PerformanceMonitorException _exception = null;
    private final int _def_id;
  }

  public static void main(String[] args)
  {
    int exitCode = 0;
    try
    {
      final ServerMonitorAgent agent = initializeRemoteAgents();
      startAgentAnnouncementListener();

      final CommandProcessor processor = new CommandProcessor(
                                             new InputStreamReader(System.in),
                                             TextFactory.getText("console.ServerAgent.appname")
                                         );
      attachCommandLineCommands(processor, agent);

      // blocks reading commands from the console
      processor.run();
    }
    catch (AlreadyBoundException e)
    {
      Debug.log.out(TextFactory.getText("console.ServerAgent.already_bound"));
      exitCode = 1;
    }
    catch (UnsupportedPlatformException e)
    {
      Debug.log.out(e.getLocalizedMessage());
      exitCode = 8;
    }
    catch (Exception e)
    {
      Debug.log.out(TextFactory.getText("console.ServerAgent.initialization_error"), e);
      exitCode = 128;
    }

    // The success path does not exit, so the JVM stays up while the RMI exports are active.
    if (exitCode != 0)
    {
      System.exit(exitCode);
    }
  }

  private static void attachCommandLineCommands(
                            final CommandProcessor processor,
                            final ServerMonitorAgent agent
                      )
  {
    final CommandSet commands = processor.getCommandSet();
    commands.addCommand(new CountersCommand(processor, agent));
    commands.addCommand(new StartLogCommand(processor, agent));
    commands.addCommand(new StopLogCommand(processor, agent));
  }

  private static void startAgentAnnouncementListener()
  {
    final SystemProperties props = SystemProperties.getInstance();
    final LicenseMonitorMemento memento =
          new LicenseMonitorMemento(
              "SERVER_AGENT",
              Integer.toString(props.getRmiRegistryPort()),
              "server_agent");
    try
    {
      final EngineLicenseMonitor monitor = new EngineLicenseMonitor(memento);
      monitor.sendAnnouncement();
    }
    catch (IOException e)
    {
      Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"), e);
    }
  }

  private static ServerMonitorAgent initializeRemoteAgents()
    throws AlreadyBoundException, IOException, UnsupportedPlatformException,
           PerformanceMonitorException
  {
    final SystemProperties props = SystemProperties.getInstance();

    // allow manual override, but if not specified try to resolve the address
    final String hostnameOverride = System.getProperty("java.rmi.server.hostname");
    String networkAddress = null;
    // The address is looked up only when no override was given. The property must be set before
    // the registry and the exports below, because RMI puts this host name into the stubs it hands
    // out.
    if (hostnameOverride == null && (networkAddress = SystemFactory.getInstance().getSystem().getBestRMIAddress()) != null)
    {
      System.setProperty("java.rmi.server.hostname", networkAddress);
    }

    // create a *TIMED SOCKET* for server application control API
    final EngineClientSocketFactory rmiClientFactory = createDefaultClientSocketFactory();

    // create RMI registry on the configured registry port
    final Registry registry = LocateRegistry.createRegistry(
                                 props.getRmiRegistryPort(),
                                 rmiClientFactory,
                                 LOCAL_MONITOR_SERVER_FACTORY);

    // create ServerMonitorAgent, a remote object exported via RMI
    final int portOverride = props.getAgentRMIPort();
    final ServerMonitorAgent agent = new ServerMonitorAgent(portOverride, createDefaultClientSocketFactory(), rmiClientFactory);
    // Configured before binding, so remote callers never see an unconfigured monitor.
    agent.restoreConfiguration();

    // register remote services with the RMI registry - they
    // will be accessible under "//localhost:<port>/<service_key>"
    registry.bind("PeltaNorAgentApplication",
                  UnicastRemoteObject.exportObject(
                       agent._application_control,
                       portOverride,
                       rmiClientFactory,
                       LOCAL_MONITOR_SERVER_FACTORY));
    // A name already taken throws AlreadyBoundException, which main turns into exit code 1.
    registry.bind("PeltaNorServerMonitorAgent", agent);

    // log some information
    Debug.log.out(
        TextFactory.getText("console.ServerAgent.ready_message",
                            agent._application_control.getVersion().getFullVersion()));

    String hostBinding = "";
    final InetAddress inetAddress = LOCAL_MONITOR_SERVER_FACTORY.getBindingAddress();
    if (inetAddress != null)
    {
      hostBinding = TextFactory.getText("console.ServerAgent.listening_specified_ip", inetAddress);
    }
    final String rmiHostname = System.getProperty("java.rmi.server.hostname");
    if (rmiHostname != null)
    {
      Debug.log.out(TextFactory.getText("console.hostname_override", rmiHostname));
    }

    String portDescription = Integer.toString(props.getRmiRegistryPort());
    // A second port is reported only when an agent port above zero was configured.
    if (portOverride > 0)
    {
      portDescription =
          TextFactory.getText("console.ServerAgent.listening_two_ports",
                              portDescription,
                              Integer.toString(portOverride));
    }

    Debug.log.out(
        TextFactory.getText("console.ServerAgent.listening", hostBinding, portDescription));

    return agent;
  }

  private static Remote lookup(final InetSocketAddress remoteMonitorAddress, final String monitorName)
    throws RemoteException, NotBoundException
  {
    final Registry registry = LocateRegistry.getRegistry(
                                 remoteMonitorAddress.getHostName(),
                                 remoteMonitorAddress.getPort(),
                                 createDefaultClientSocketFactory());
    // The lookup uses the default client factory, so it carries the configured agent read timeout.
    return registry.lookup(monitorName);
  }
  
  /**
   * Looks up server monitoring agent running on specified address.
   * 
   * @param remoteMonitorAddress
   *          remote host address
   * @return remote monitor agent interface
   * @throws RemoteException
   *           if monitor cannot be found
   * @throws NotBoundException
   */
  public static IServerMonitorAgent getMonitorAgent(final InetSocketAddress remoteMonitorAddress)
  throws RemoteException, NotBoundException
  {
    return (IServerMonitorAgent)lookup(remoteMonitorAddress, "PeltaNorServerMonitorAgent");
  }

  /**
   * Looks up agent application control running on specified address.
   * 
   * @param remoteAgentAddress
   *          remote host address
   * @return agent application control interface
   * @throws RemoteException
   *           if agent cannot be found
   * @throws NotBoundException
   */
  public static IAgentApplication getAgentControl(
                                      final InetSocketAddress remoteAgentAddress)
    throws RemoteException, NotBoundException
  {
    return (IAgentApplication)lookup(remoteAgentAddress, "PeltaNorAgentApplication");
  }

  private static File getConfigFile()
  {
    return new File(SystemProperties.getPreferencesFileLocation(), CONFIGURATION_FILE_NAME);
  }

  public static ServerMonitorAgent peekInstance()
  {
    return INSTANCE;
  }

  public static EngineClientSocketFactory createDefaultClientSocketFactory()
  {
    final EngineClientSocketFactory clientSocketFactory = new EngineClientSocketFactory();
    // Socket preferences order connection time, latency and bandwidth; latency ranks highest and
    // bandwidth lowest.
    clientSocketFactory.setPerformancePreferences(1, 2, 0);
    clientSocketFactory.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
    return clientSocketFactory;
  }

  private static final long serialVersionUID = -4481319295044287077L;
}
