package com.dalvinia.agent;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.EngineClientSocketFactory;
import com.aldelix.trainer.server.EngineServerSocketFactory;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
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
import com.dalvinia.datamodel.metrics.ISample;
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
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.util.Duration;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import elreren.license.EngineLicenseMonitor;
import elreren.license.LicenseMonitorMemento;

/**
 * Functionality for this class follows in roughly the following order:
 * <ul>
 * <li>initialization
 * <li>re-configuration
 * <li>starting a test and reporting live measurements
 * <li>stopping a test and providing historical data for the test
 * </ul>
 */
public class ServerMonitorAgent extends UnicastRemoteObject implements IServerMonitorAgent
{
  /**
   * Creates the agent and its live performance monitor.
   */
  private ServerMonitorAgent(int agent_port, 
      EngineClientSocketFactory agent_client_factory, 
      EngineClientSocketFactory application_control_client_factory) 
      throws IOException, UnsupportedPlatformException
  {
    super(agent_port, agent_client_factory, LOCAL_MONITOR_SERVER_FACTORY);
    _application_control=AgentApplication.getLocalInstance();

    //initialize our resource monitor
    _system=SystemFactory.getInstance().getSystem();
    _live_monitor=_system.getLocalPerformanceMonitor();
    if(_live_monitor==null) throw new UnsupportedPlatformException();
    final int PRIORITY_LOW=4;
    _live_monitor.setBackgroundThreadPriority(PRIORITY_LOW);
    _hostname=SystemFactory.getInstance().getSystem().getLocalHostname();
    _local_client_socket_factory=agent_client_factory;
    
    INSTANCE=this;
  }

  /**
   * Peek at the currently live metrics. This is not intended for use in place
   * of a complete test measurement interface, but it may be convenient for
   * inspection purposes or scripts that want real time access to system metrics.
   */
  public ISample peekLastSample(int def_id) throws SampleDefinitionChangedException
  {
    return _live_monitor.createSample(def_id);
  }
  
  /**
   * This will block until at least one complete cycle of data has been
   * collected by the source monitor. If the source monitor is not running when
   * this method is called, an immediate exception will be thrown. If the source
   * monitor is running but throws an exception while collecting data, that
   * exception will propagate out of this method.
   * 
   * @param source_monitor
   *          the monitor from which samples will be collected
   * @param id
   *          corresponds to the sample definition being measured by the
   *          monitor. Id validity is checked before successfully returning from
   *          this method.
   * @return a sample of data containing the data measured by the specified
   *         monitor
   * @throws InterruptedException
   *          thrown if the current thread is interrupted while waiting for data
   *          to be collected
   * @throws IllegalStateException
   *          thrown if the specified monitor is not running
   * @throws SampleDefinitionChangedException
   *          thrown if the specified monitor is running but the sample
   *          definition has changed since the id was assigned
   *          by the source monitor
   * @throws PerformanceMonitorException
   *          thrown if the monitor throws an error while collecting data
   */
  static ISample waitForNextSampleFrom(SystemPerformanceMonitor<?> source_monitor, int id) throws InterruptedException, PerformanceMonitorException
  {
    //validate the ID provide with a test sample
    source_monitor.checkSampleDefinition(id);
    
    //establish an event so we can wait for the next signal
    DelayedDataCollector collector=new DelayedDataCollector(id);
    source_monitor.addListenerIfRunning(collector);
    try
    {
      //wait for at least one event to complete 
      return collector.awaitSample();
    }
    finally
    {
      //remove the listener we just created
      source_monitor.removeDataCollectionListener(collector);
    }
  }
  
  /**
   * get the next sample of data collected by the live monitor.
   */
  @Override
  public ISample waitForNextLiveSample(int agreed_defintion_id) 
  throws InterruptedException, PerformanceMonitorException
  {
    return waitForNextSampleFrom(_live_monitor, agreed_defintion_id);
  }
  
  /**
   * get the next sample of data collected for the current test.
   */
  @Override
  public Object waitForNextTestSample(int agreed_defintion_id) 
  throws InterruptedException
  {
    Object result=null;
    TestCollectionContext collector=_test_collector; //should be atomic, so avoid synchronizing
    if(collector!=null) result=collector.awaitNextSample(agreed_defintion_id);
    return result;
  }
  
  private void restoreConfiguration() throws PerformanceMonitorException
  {
    File configfile=getConfigFile();
    if(configfile.exists())
    {
      try
      {
        MonitorConfiguration config=(MonitorConfiguration)SerializationUtils.deserialize(configfile, MonitorConfiguration.class.getClassLoader());
        setConfiguration(config);
        return;
      }
      catch(Exception e)
      {
        Debug.log.out("Unable to restore last server monitoring agent configuration", e); //silent exception, continue to detect defaults
      }
    }
    //use default monitors & configuration if necessary
    detectAndConfigureDefaultCounters();
    _live_monitor.setSampleCollectionInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());

  }
  
  /**
   * Detect counters on this machine that match the default system.
   * @return true if the counters were refreshed; false if current counters are in use
   * @throws PerformanceMonitorException 
   */
  public synchronized boolean refreshCounters() throws PerformanceMonitorException
  {
    //ensure test configuration isn't being reset 
    if(_test_collector!=null) return false;
    
    detectAndConfigureDefaultCounters();
    return true;
  }

  private void detectAndConfigureDefaultCounters() throws PerformanceMonitorException
  {
    List<PredefinedCounterDescriptor> counters = new ArrayList<>(PredefinedCounterDescriptor.COUNTERS);
    _live_monitor.setActiveCounters(counters, true);
  }
  
  @Override
  public synchronized int setConfiguration(MonitorConfiguration config) throws IOException, PerformanceMonitorException
  {
    if(_test_collector!=null)
    {
      throw new IllegalStateException("Cannot change configuration while a test is in progress");
    }
    
    //configure counter definitions
    config.configureDefinitions();
    
    //apply configuration
    int id=config.applyTo(_live_monitor);
    _hostname=config.getHostName();
    
    //save configuration for next startup
    try
    {
      SerializationUtils.serializeToFile(config, getConfigFile());
    }
    catch(IOException ex)
    {
      Debug.log.out(TextFactory.getText("console.ServerAgent.monitor_config_save_error",new Object[]{ex.getLocalizedMessage()}), ex);
    }
    return id;
  }

  @Override
  public MonitorConfiguration getConfiguration()
  {
    return new MonitorConfiguration(_hostname, _live_monitor);
  }

  @Override
  public synchronized boolean prepareForTest(String testname, UUID testid, 
      int definition_id, Duration test_sample_interval) 
    throws PerformanceMonitorException
  {
    TestCollectionContext existing_test = _test_collector;
    if(existing_test!=null)
    {
      if(Utils.equal(testid, existing_test.getTestId()))
        return existing_test.isCaching();
      else
        throw new IllegalStateException("test already in progress");
    }
    
    SystemPerformanceMonitor<?> testmonitor=_live_monitor.replicate();
    
    boolean success=false;
    boolean caching=false;
    try
    {
      testmonitor.setSampleCollectionInterval(test_sample_interval);
      final int PRIORITY_HIGH=10;
      testmonitor.setBackgroundThreadPriority(PRIORITY_HIGH);
      
      TestCollectionContext collector=new TestCollectionContext(testmonitor, testid, definition_id, _hostname);
      _test_collector=collector;

      //override RMI timeout to permit at least 2 wait periods between the 
      //client measurement collection tasks to avoid playing tag with a 
      //remote server
      _local_client_socket_factory.setSocketTimeoutMs(3 * (int)test_sample_interval.toMilliSeconds());

      try
      {
        //caching is optional, so ignore exceptions
        collector.createCacheFile(testname, new MonitorConfiguration(_hostname, testmonitor));
        caching=true;
      }
      catch(IOException ie)
      {
        Debug.log.out(TextFactory.getText("console.ServerAgent.logging_initialization_failed"),ie);
      }
      
      //now that we're accepting test inputs, stop triggering UI refreshes and provide notice
      _application_control.requestNonIdle(ServerMonitorAgent.this);
      
      //note: we intentionally don't start logging yet, to delay disk activity as much as possible 
      //until after the test has actually started
      success=true;
    }
    finally
    {
      if(!success)
      {
        _test_collector=null;
        closeMonitor(testmonitor);
      }
    }
    promoteApplicationPriority();

    return caching;
  }

  /**
   * raise the priority of this JVM to ensure it has sufficient resources to avoid delays due to other activities.
   * @return true if the priority was changed; false otherwise
   */
  private boolean promoteApplicationPriority()
  {
    if(!(_system instanceof WindowsSystem)) return false;
    WindowsProcess agentproc=((WindowsSystem)_system).getCurrentProcess();
    try
    {
      if(!this._previous_agent_priority.compareAndSet(null, agentproc.getPriorityClass())) return false;
      agentproc.setPriorityClass(PriorityClass.HIGH_PRIORITY_CLASS);
    }
    catch(IOException ie)
    {
      Debug.log.out("ServerMonitorAgent.promoteApplicationPriority() - unable to adjust process priority",ie);
      return false;
    }
    return true;
  }
  /**
   * reset the priority of this JVM to it's previous status.
   * @return true if the priority was changed; false otherwise
   */
  private boolean restoreApplicationPriority()
  {
    if(!(_system instanceof WindowsSystem)) return false;
    
    PriorityClass pc=_previous_agent_priority.getAndSet(null);
    if(pc==null) return false;
    WindowsProcess agentproc=((WindowsSystem)_system).getCurrentProcess();
    try
    {
      agentproc.setPriorityClass(pc);
    }
    catch(IOException ie)
    {
      Debug.log.out("ServerMonitorAgent.restoreApplicationPriority() - unable to adjust process priority",ie);
      return false;
    }
    return true;
  }

  /**
   * Close the specified monitor. Use this method instead of 
   * performanceMonitor.close() to ensure pools are handled correctly.
   */
  static void closeMonitor(SystemPerformanceMonitor<?> monitor) 
      throws PerformanceMonitorException
  {
    if(monitor instanceof PooledMonitor)
    {
      ((PooledMonitor)monitor).getPool().close();
    }
    else
    {
      monitor.close();
    }
  }
  
  @Override
  public int startTestIn(int expected_id, final Duration latency) 
  {
    int result=_live_monitor.resetCountersToStartIn(expected_id, latency);
    TestCollectionContext collector=_test_collector;
    if(collector!=null) collector.startTestIn(latency);
    return result;
  }

  @Override
  public synchronized Boolean stopTest(Collection<UUID> testids) throws PerformanceMonitorException
  {
    TestCollectionContext collector=_test_collector;
    if(collector==null) return null;
    
    if(!testids.contains(collector.getTestId()))
    {
      return Boolean.FALSE;
    }
    
    _test_collector=null; //allow a new test to begin before we're done with data collection
    _application_control.releaseNonIdle(this); //stop suppressing interface updates
    
    //handle any shutdown-related operations associated with the collector
    collector.stopTest();
    
    //notify the user via console
    Debug.log.out(TextFactory.getText("console.ServerAgent.stopped_message"));
    
    //clean up
    closeMonitor(collector.getMonitor());
    restoreApplicationPriority();
    //return to the default read time, which waits out the live sampler's period
    _local_client_socket_factory.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
    printReadyWaitingMessage();
    
    return Boolean.TRUE;
  }
  
  /**
   * @return current active test ID; null if no test is active
   */
  public UUID getActiveTestId()
  {
    TestCollectionContext collector = this._test_collector;
    UUID testid=null;
    if(collector!=null) testid=collector.getTestId();
    return testid;
    
  }

  /**
   * Lists the logs in the agent logging folder, excluding the log of the active test.
   */
  @Override
  public Collection<LogFileDescription> getAvailableLogs() throws RemoteException
  {
    SimpleFilePath parent=getAgentLoggingPath();
    String[] children=parent.getFile().list(new SuffixFilter(".dat"));
    if(children==null) return Collections.emptyList();
    Collection<LogFileDescription> results=new ArrayList<>(children.length);
    for(String child : children)
    {
      try
      {
        LogFileDescription lfd=AgentCacheFile.readDescription(new FilePath(parent, child));
        if(lfd!=null)
        {
          TestCollectionContext active_context=_test_collector;
          if(active_context==null || !Utils.equal(active_context.getTestId(), lfd.getTestId())) results.add(lfd);
        }
      }
      catch(IOException ie)
      {
        Debug.log.out("ServerMonitorAgent: unable to read file in log directory", ie);
      }
    }
    return results;
  }

  /**
   * @return the configured agent log folder, or the default folder in the preferences location
   */
  public static SimpleFilePath getAgentLoggingPath()
  {
    String override=SystemProperties.getInstance().getAgentLogPath();
    SimpleFilePath path;
    if(override!=null) path=new FilePath(override);
    else path=new FilePath(WPTFileUtilities.PREFS_FOLDER_PATH, "AgentLogs");
    return path;
  }
  
  static class DelayedDataCollector implements DataCollectionListener
  {
    DelayedDataCollector(int id)
    {
      _def_id=id;
    }
    
    @Override
    public synchronized void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor, PerformanceMonitorException reason)
    {
      _exception = reason;
      notify();
    }
    @Override
    public synchronized void performanceDataCollected(ISystemPerformanceMonitor monitor)
    {
      try
      {
        _sample=monitor.createSample(_def_id); //create a sample so we are not dependant on the monitor's next collection cycle
      }
      catch(SampleDefinitionChangedException e)
      {
        _exception=e;
      }
      notify();
    }
    /**
     * Wait for the first of either exception or a collected sample.
     * @return the collected sample
     * @throws PerformanceMonitorException the exception reported while collecting
     * @throws InterruptedException 
     */
    synchronized ISample awaitSample() throws 
      InterruptedException, PerformanceMonitorException
    {
      while(_sample==null && _exception==null)
      {
        wait(); //race is possible, so recheck conditions
      }
      if(_exception!=null) throw _exception;
      return _sample;
    }
   
    private ISample _sample=null;
    private PerformanceMonitorException _exception=null;
    private final int _def_id;
  }
  
  /**
   * Launches the monitor agent from the command line.
   */
  public static void main(String[] args)
  {
    Debug.setLogger(new FileAndConsoleLogger());
    int exit_code=0;
    try
    {
      ServerMonitorAgent agent=initializeRemoteAgents();
      startAgentAnnouncementListener();
      CommandProcessor commander=new CommandProcessor(new InputStreamReader(System.in), TextFactory.getText("console.ServerAgent.appname"));
      attachCommandLineCommands(commander, agent);
      printReadyWaitingMessage();
      commander.run();
    }
    catch(AlreadyBoundException abe)
    {
      Debug.log.out(TextFactory.getText("console.ServerAgent.already_bound"));
      exit_code=1;
    }
    catch(UnsupportedPlatformException upe)
    {
      Debug.log.out(upe.getLocalizedMessage()); //do not include exception as it is not useful for troubleshooting or log files
      exit_code=8;
    }
    catch(Exception ex)
    {
      Debug.log.out(TextFactory.getText("console.ServerAgent.initialization_error"), ex);
      exit_code=128;
    }
    if(exit_code!=0) System.exit(exit_code); //rmi will keep the application running if we don't explicitly shutdown
  }

  private static void attachCommandLineCommands(CommandProcessor commander,
      ServerMonitorAgent agent)
  {
    CommandSet commands=commander.getCommandSet();
    commands.addCommand(new CountersCommand(commander, agent));
    commands.addCommand(new StartLogCommand(commander, agent));
    commands.addCommand(new StopLogCommand(commander, agent));
  }

  private static void startAgentAnnouncementListener()
  {
    SystemProperties props=SystemProperties.getInstance(); 
    String serial_num="server_agent";
    try
    {
      //Broadcast the existence of this agent on the local network to simplify discovery
      EngineLicenseMonitor monitor = new EngineLicenseMonitor(new LicenseMonitorMemento("SERVER_AGENT",
        Integer.toString(props.getRmiRegistryPort()), serial_num));
      monitor.sendAnnouncement();
    }
    catch(IOException ex)
    { //this isn't fatal, so allow the process to continue
      Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"), ex);
    }
  }

  private static ServerMonitorAgent initializeRemoteAgents() throws
      AlreadyBoundException, IOException, UnsupportedPlatformException, PerformanceMonitorException
  {
    SystemProperties sysprops=SystemProperties.getInstance();

    //unless already set, use the best local address as the RMI hostname
    String rmi_hostname=null;
    if(System.getProperty("java.rmi.server.hostname")==null)
    {
      rmi_hostname=SystemFactory.getInstance().getSystem().getBestRMIAddress();
      if(rmi_hostname!=null) System.setProperty("java.rmi.server.hostname", rmi_hostname);
    }
    
    //client socket factory shared by the registry and the application control
    EngineClientSocketFactory factory=createDefaultClientSocketFactory();
    Registry registry = LocateRegistry.createRegistry(sysprops.getRmiRegistryPort(), factory, LOCAL_MONITOR_SERVER_FACTORY);

    int agent_port = sysprops.getAgentRMIPort();
    ServerMonitorAgent agent=new ServerMonitorAgent(agent_port, createDefaultClientSocketFactory(), factory);
    agent.restoreConfiguration();
    
    registry.bind("PeltaNorAgentApplication", 
      UnicastRemoteObject.exportObject(agent._application_control, agent_port, factory, LOCAL_MONITOR_SERVER_FACTORY));
    registry.bind("PeltaNorServerMonitorAgent", agent);

    Debug.log.out(TextFactory.getText("console.ServerAgent.ready_message",new Object[]{AgentApplication.getVersion(agent._application_control)}));
    Object ip=LOCAL_MONITOR_SERVER_FACTORY.getBindingAddress();
    if(ip!=null)
    { //if user specified the RMI address, include it in message for diagnostic purposes
      ip=TextFactory.getText("console.ServerAgent.listening_specified_ip",new Object[]{ip});
    }
    else
    {
      ip="";
    }
    String rmi_server_host_override = System.getProperty("java.rmi.server.hostname");
    if(rmi_server_host_override!=null) Debug.log.out(TextFactory.getText("console.hostname_override",new Object[]{rmi_server_host_override}));
    int port1 = sysprops.getRmiRegistryPort();
    int port2 = sysprops.getAgentRMIPort();
    String portmessage;
    if(port2>0 && port1!=port2)
    { // if RMI port has been reconfigured from default, explain both the control port (registry) and dynamic interface port as it can be confusing otherwise
      portmessage= TextFactory.getText("console.ServerAgent.listening_two_ports",new Object[]{Integer.toString(port1),Integer.toString(port2)});
    }
    else
    {
      portmessage=Integer.toString(port1);
    }
    Debug.log.out(TextFactory.getText("console.ServerAgent.listening",new Object[]{ip, portmessage}));
      
    return agent;
  }

  private static void printReadyWaitingMessage()
  {
    Debug.log.out(TextFactory.getText("console.ServerAgent.waiting"));
    Debug.log.out(TextFactory.getText("console.ServerAgent.start_hint"));
  }

  private static Remote lookup(RemoteAgentServerMonitorConfiguration config, final String appid) throws RemoteException, NotBoundException
  {
    EngineClientSocketFactory factory=createDefaultClientSocketFactory();
    factory.setProxy(config.getProxy());
    EngineClientSocketFactory.OverrideConnectionRequest override 
      = EngineClientSocketFactory.setDefaultConnectionForIncomingFactory(config.getProxy(),config.getHost());
    try
    {
      Registry registry = LocateRegistry.getRegistry(config.getHost(), config.getPort(), factory);
      return registry.lookup(appid);
    }
    finally
    {
      override.restore();
    }
  }
  
  public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config) throws RemoteException, NotBoundException
  {
    return (IServerMonitorAgent) lookup(config, "PeltaNorServerMonitorAgent");
  }

  /** Looks up the agent at a directly connected address. */
  public static IServerMonitorAgent getMonitorAgent(InetSocketAddress address) throws RemoteException, NotBoundException
  {
    return getMonitorAgent(new RemoteAgentServerMonitorConfiguration(address));
  }

  public static IAgentApplication getAgentControl(RemoteAgentServerMonitorConfiguration config) throws RemoteException, NotBoundException
  {
    return (IAgentApplication)lookup(config, "PeltaNorAgentApplication");
  }



  private final SystemPerformanceMonitor<?> _live_monitor;
  private volatile TestCollectionContext _test_collector=null;

  private final AgentApplication _application_control;
  private final iSystem _system;

  private volatile String _hostname;
  private final AtomicReference<PriorityClass> _previous_agent_priority = new AtomicReference<>();
  private static File getConfigFile()
  {
    return new File(SystemProperties.getPreferencesFileLocation(), CONFIGURATION_FILE_NAME);
  }
  
  /**
   * Provide the current singleton instance, if available; otherwise return null.
   */
  public static ServerMonitorAgent peekInstance()
  {
    return INSTANCE;
  }
  
  private static volatile ServerMonitorAgent INSTANCE=null;
  
  /**
   * Creates a client socket factory using default settings for use in reading remote resources on the network.
   * @return a new connection factory with default settings
   */
  public static EngineClientSocketFactory createDefaultClientSocketFactory()
  {
    EngineClientSocketFactory factory = new EngineClientSocketFactory();
    //set time taken to connect, bandwidth (size), latency (time to generate and
    //read data)
    final int TCP_PREF_LATENCY = 1;
    final int TCP_PREF_CONNECTION_TIME = 2;
    factory.setPerformancePreferences(TCP_PREF_LATENCY, TCP_PREF_CONNECTION_TIME, 0);
    //timeout after enough time has passed for us to assume something is wrong
    factory.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
    return factory;
  }

  /**
   * The File Name used to store the configuration.
   */
  public static final String CONFIGURATION_FILE_NAME = "Counters.cfg";

  private final EngineClientSocketFactory _local_client_socket_factory;
  protected static final EngineServerSocketFactory LOCAL_MONITOR_SERVER_FACTORY;
  static
  {
    final int [] perf_prefs={1, 2, 0}; //bandwidth preference left at zero
    LOCAL_MONITOR_SERVER_FACTORY = EngineServerSocketFactory.registerInstance(SystemProperties.getInstance().getAgentRMIAddress());
    LOCAL_MONITOR_SERVER_FACTORY.setPerformancePreferences(perf_prefs);
  }
  private static final long serialVersionUID = -4481319295044287077L;
}
