package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.GroupParkPoint;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Monitors a single playback engine: holds the connection to it, its metric definitions for the active test and its live data collector.
 *
 */
public final class EngineMonitor implements EngineAccessor {

  /**
   * Initializes a monitor for the given engine configuration.
   * @param config the configuration from which to generate the monitor
   */
  EngineMonitor(final EngineConfiguration config) {
    if(config == null) throw(new IllegalArgumentException());
    _configuration = config;
    _manager = _configuration.getConfigurationManager().getPlaybackManager();
    _live_collector = new LiveDataCollector(this, _manager._thread_factory);
  }


  @Override
  public synchronized iPlaybackEngine getEngine() throws RemoteException, NotBoundException {
    // Connects lazily, and each new connection resets the error count.
    if(_engine == null) {
      _engine = _configuration.connectToEngine();
      _errors = 0;
    }
    return(_engine);
  }
  synchronized void resetLiveEngineReference() {
    // A DeadEngine set by kill is kept, so a killed monitor never reconnects. Any other reference
    // is dropped, so the next getEngine reconnects.
    if(! (_engine instanceof DeadEngine)) _engine = null;
  }

  /** The live data collection thread for this monitor */
  private final LiveDataCollector _live_collector;
  void awaitServiceChange(final GroupParkPoint park) {
    _live_collector.prepareForServiceChange(park);
  }


  /**
   * <p>Reports a given error to the monitor, which drops the live engine reference and determines whether the error should be recorded or ignored.</p>
   * <p>The reportError operation must be synchronized for concurrent access.</p>
   * @param e the error which occurred
   * @return true if the error should be recorded
   */
  synchronized boolean reportError(final Throwable e) {
    // Dropping the engine reference makes the next getEngine reconnect. Errors are recorded while
    // the count is at most ERROR_LOGGING_LIMIT (4).
    resetLiveEngineReference();
    return(++_errors <= ERROR_LOGGING_LIMIT);
  }

  public void validateForCommand() throws Exception {
    final iPlaybackEngine engine = getEngine();
    try {
      validateForCommand(engine);
    } catch(final RemoteException re) {
      // A remote failure drops the engine reference before being rethrown.
      reportError(re);
      throw(re);
    }
  }
  public static void validateForCommand(final iPlaybackEngine engine) throws Exception {
    final EngineStatus status = engine.getStatus();
    if(status != EngineStatus.IDLE) EngineValidationException.fail("notready", new Object[] {status});
  }
  public void validateForPlayback() throws Exception {
    try {
      final Version vExpected = SystemProperties.getInstance().getEngineVersion();
      final Version vFound = loadVersion();
      // The found version is stored on the configuration before the check, even when the check
      // then fails.
      _configuration.setVersion(vFound);
      if(!vExpected.equals(vFound) && !SystemProperties.getInstance().mayBypassEngineVersionCheck() ) {
        EngineValidationException.fail("wrongversion", new String[] {vFound.toString(), vExpected.toString()});
      }
    } catch(final RemoteException re) {
      reportError(re);
      throw(re);
    }
    validateForCommand();
  }

  private Version loadVersion() throws RemoteException, NotBoundException {
    try {
      return new Version(AgentApplication.getVersion(_configuration.getApplicationControl()));
    } catch(NotBoundException nbe) {
      // An unbound application control yields version 0. That fails the version check unless
      // version 0 is expected or the check may be bypassed.
      return new Version(Integer.valueOf(0));
    }
  }

  EnginePlaybackManager getManager() { return(_manager); }


  /** Metric definitions of this engine in the active test, or null. */
  private EngineMetricSetDefinition _definitions;
  /** @return - null or the active set for new engine output, if it has been initialized */
  public EngineMetricSetDefinition getActiveEngineDefinitions() {
    // Read under the modification lock, the same lock that guards every write to _definitions.
    synchronized(MetricStorageService.getModificationLock()) { return(_definitions); }
  }
  private EngineMetricSetDefinition getEngineDefinition(final LoadtestResultDefinition parent) {
    final AllEnginesMetricDefinition engines = parent.getEngineDefinition();
    // Each call takes a new set id from the test definition and registers the new definition among
    // the engine definitions.
    final EngineMetricSetDefinition enginedef = new EngineMetricSetDefinition(parent.getNextSetID(), _configuration.getEngineName());
    EngineMetricAccumulator.initializePreferredDefinitions(enginedef);
    engines.addEngineDefinition(enginedef);
    return(enginedef);
  }
  void createDefinitions(final LoadtestResultDefinition testdef, final boolean isconfigurable) {
    synchronized(MetricStorageService.getModificationLock()) {
      _definitions = getEngineDefinition(testdef);
      if(!isconfigurable) _definitions.cloneSummaryDefinition(testdef);
      // The collector starts after the definitions are set and under the same lock, so its first
      // pass sees them.
      _live_collector.start();
    }
  }
  /** Immutable reference to the engine configuration object which built this monitor. */
  public final EngineConfiguration getConfiguration() { return(_configuration); }
  /** Removes this engine's metric definitions from the active service and stops the live data collector. */
  protected void destroy() {
    synchronized(MetricStorageService.getModificationLock()) {
      final LiveMetricService service = LiveMetricService.getActiveInstance();
      if(_definitions != null) {
        // A configurable service has the definitions removed. A test-collection service keeps them
        // but limits them to zero samples.
        if(service instanceof ConfigurableLiveService) {
          destroyDefinitions((ConfigurableLiveService)service);
        } else if(service instanceof TestCollectionLiveService) {
          ((TestCollectionLiveService)service).applySampleLimitRecursive(_definitions, 0);
        }
      }
      _definitions = null;
      _live_collector.stop();
    }
  }
  private void destroyDefinitions(final ConfigurableLiveService service) {
    service.getTest().getDefinition().getEngineDefinition().removeEngineDefinition(_definitions);
    service.getLiveSetMap().removeSets(_definitions);
  }
  boolean replaceDefinitions(final ConfigurableLiveService service, final EngineMetricSetDefinition existing, final EngineMetricSetDefinition replacement) {
    synchronized(MetricStorageService.getModificationLock()) {
      // Refuses when the replacement is already in place, when the caller's existing definitions
      // are stale, or when the collector is not running. The caller then drops its samples.
      if(replacement == _definitions || existing != _definitions || !isActive()) return(false);
      destroyDefinitions(service);
      _definitions = replacement;
      final AllEnginesMetricDefinition engines = service.getTest().getDefinition().getEngineDefinition();
      // The replacement may already be registered in the test, so it is added only when absent.
      if(! engines.getEngineList().contains(_definitions)) engines.addEngineDefinition(_definitions);
      return(true);
    }
  }
  void kill() {
    destroy();
    synchronized(this) { _engine = new DeadEngine(); }
  }
  public boolean isActive() { return _live_collector.isRunning(); }
  public long getPingNanos() { return(_actual_ping); }
  public long ping() {
    // The first status call makes sure a connection exists and is not timed. Only the second round
    // trip is measured, in nanoseconds, and -1 marks a failure.
    long new_ping = System.nanoTime();
    try {
      final iPlaybackEngine engine = getEngine();
      engine.getStatus();
      new_ping = System.nanoTime();
      engine.getStatus();
      _actual_ping = System.nanoTime() - new_ping;
    } catch(final Exception e) {
      _actual_ping = -1L;
      reportError(e);
    }
    return(_actual_ping);
  }

  private iPlaybackEngine _engine = null;
  private final EngineConfiguration _configuration;
  final EnginePlaybackManager _manager;
  private int _errors = 0;
  private static final int ERROR_LOGGING_LIMIT = 4;   // Limit used by reportError to decide whether errors are recorded.
  private volatile long _actual_ping = -1;
}
