/*
 * Collects load-test metrics for virtual users. It builds one accumulator per metric set defined
 * in the test configuration and routes playback events to them. The constructor fills sparse lists
 * of profile-entry, page and transaction accumulators keyed by set id, plus a test-summary
 * accumulator and an optional engine accumulator. Event methods look up the accumulator for the
 * given set id and usually also update the summary. Error times and elapsed time are computed
 * against the time passed to setStartTime, and extractSamples gathers one sample from every
 * accumulator.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.CombinedRawDataTransferListener;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SparseArrayList;

import java.util.UUID;

public class VUMetricsAccumulator extends CompositeAccumulator
{
	/**
	 * Accumulators are built only when the test configuration carries summary definitions. Page
	 * and transaction accumulators are created only for sets with at least one number definition,
	 * so the page and transaction lists can have gaps even where a definition exists.
	 */
	public VUMetricsAccumulator(final VUConfigurationData vuconfig, final ReplayContext context, final LocalPlaybackEngine engine)
	{
	  final TestConfigurationDescription testconfig = vuconfig.getTestDescription();
	  _test_id = testconfig.getTestId();
		final TestSummaryMetricDefinition def = testconfig.getTestDefinitions();
		if (def != null)
		{
  		_test_summary_accumulator = new TestSummaryMetricAccumulator(vuconfig, context);
  		_test_summary_id = def.getSetId();
  		for (ProfileEntryMetricSetDefinition entry_def : def.getProfileEntryDefinitions())
  		{
  			_profile_accumlators.set(entry_def.getSetId(), new ProfileEntryMetricAccumulator(entry_def));
  			for (PageStepMetricSetDefinition page_def : entry_def.getPageStepMetricDefinitions())
  			{
  				if (page_def.getNumberDefinitions() > 0)
  				{
  					_page_accumlators.set(page_def.getSetId(), new PageMetricAccumulator(page_def));
  				}
  				// Only page-step definitions that are full page definitions carry transaction
  				// definitions.
  				if (page_def instanceof PageMetricSetDefinition)
  				{
  					for (TransactionMetricSetDefinition txn_def : ((PageMetricSetDefinition)page_def).getTransactionDefinitions())
  					{
  						if (txn_def.getNumberDefinitions() > 0)
  						{
  							_txn_accumlators.set(txn_def.getSetId(), new TransactionMetricAccumulator(txn_def));
  						}
  					}
  				}
  			}
  		}
  		// The summary's bandwidth listener joins the combined listener that registerNewConnection
  		// attaches to each connection, so byte counts reach both it and the engine accumulator.
  		_bandwidth_listener.addListener(_test_summary_accumulator.getBandwidthListener());
		}
		
		// The engine accumulator exists only when an engine is supplied; without one, engine
		// metrics are neither sampled nor returned by getMetricAccumulator.
		if (engine != null)
		{
      _engine_accumulator = new EngineMetricAccumulator(testconfig.getEngineDefinitions(), engine);
      _bandwidth_listener.addListener(_engine_accumulator.getBandwidthListener());
		}
	}

	/**
	 * Measured from the stored start time, which is zero before setStartTime is called, so until
	 * then the result is the current epoch milliseconds.
	 */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - _start_time;
	}
	
	/**
	 * Pushes the same start time into every accumulator, skipping empty slots of the sparse lists,
	 * so all samples share one time base.
	 */
	public void setStartTime(final long start_time)
	{
		_start_time = start_time;
		if (_test_summary_accumulator != null)
			_test_summary_accumulator.setTestStartTime(start_time);
		if (_engine_accumulator != null)
		{
      _engine_accumulator.setTestStartTime(start_time);
		}
		for (ProfileEntryMetricAccumulator accumulator : _profile_accumlators)
		{
			if (accumulator != null)
				accumulator.setTestStartTime(start_time);
		}
		for (PageMetricAccumulator accumulator : _page_accumlators)
		{
			if (accumulator != null)
				accumulator.setTestStartTime(start_time);
		}
		for (TransactionMetricAccumulator accumulator : _txn_accumlators)
		{
			if (accumulator != null)
				accumulator.setTestStartTime(start_time);
		}
	}
	
	/**
	 * The id must name a profile-entry set, since the profile accumulator is fetched without a
	 * presence check.
	 */
	public void userStarted(final int metric_set_id)
	{
		_profile_accumlators.get(metric_set_id).addUser();
		if (_test_summary_accumulator != null)
			_test_summary_accumulator.userStarted();
    if (_engine_accumulator != null)
    {
      _engine_accumulator.userStarted();
    }
	}
	
	public void userStopped(final int metric_set_id)
	{
		_profile_accumlators.get(metric_set_id).removeUser();
		if (_test_summary_accumulator != null)
			_test_summary_accumulator.userStopped();
    if (_engine_accumulator != null)
    {
      _engine_accumulator.userStopped();
    }
	}
	
	/**
	 * Arguments suffixed NT are nanosecond times. The debug line divides by 1,000,000 to log
	 * milliseconds, so start 0 and stop 2,500,000,000 log dur=2500. The summary counts the
	 * testcase only when complete is true.
	 */
	public void finishTestcase(final int metric_set_id, final long bc_start_NT, final long bc_stop_NT, final long bytes,
			                       final boolean success, final boolean complete)
	{
    if (_debug) Debug.log.out("VUMetricsAccumulator.finishTestcase() - dur=" + ((bc_stop_NT - bc_start_NT) / 1000000L) + ", success=" + success);
		_profile_accumlators.get(metric_set_id).finishTestcase(bc_start_NT, bc_stop_NT, bytes, success, complete);
		if (complete)
		  _test_summary_accumulator.finishTestcase();
	}

	public void startTestcase(final int metric_set_id, final long bc_start_time_NT)
	{
	  if (_debug) Debug.log.out("VUMetricsAccumulator.startTestcase()");
	  _profile_accumlators.get(metric_set_id).startTestcase(bc_start_time_NT);
	}
	
	/**
	 * Pages without an accumulator of their own still count toward the test summary.
	 */
	public void startPage(final int metric_set_id, final long pg_start_NT)
	{
		if (_page_accumlators.hasElementAt(metric_set_id))
		{
  		PageMetricAccumulator page_accumulator = _page_accumlators.get(metric_set_id);
  		page_accumulator.startPage(pg_start_NT);
		}
		_test_summary_accumulator.startPage(pg_start_NT);
	}
	
	/**
	 * The page outcome goes to the page accumulator if one exists, to the profile entry named by
	 * testcase_metric_set_id, and to the summary, each with the same start and stop times.
	 */
	public void finishPage(final int testcase_metric_set_id, final int metric_set_id,
	                       final long pg_start_NT, final long pg_stop_NT, final long bytes,
											   final boolean success, final boolean complete)
	{
	  if (_debug) Debug.log.out("VUMetricsAccumulator.finishPage() - set_id=" + metric_set_id + ", dur=" + ((pg_stop_NT - pg_start_NT) / 1000000L) + ", success=" + success);
		if (_page_accumlators.hasElementAt(metric_set_id))
		{
		  PageMetricAccumulator page_accumulator = _page_accumlators.get(metric_set_id);
  		page_accumulator.finishPage(pg_start_NT, pg_stop_NT, bytes, success, complete);
		}
		_profile_accumlators.get(testcase_metric_set_id).finishPage(pg_start_NT, pg_stop_NT, complete);
		_test_summary_accumulator.finishPage(pg_start_NT, pg_stop_NT, success, complete);
	}

	/**
	 * Transactions with no accumulator of their own are ignored here.
	 */
	public void startTransaction(final int metric_set_id, final long tx_start_NT)
	{
		if (_txn_accumlators.hasElementAt(metric_set_id))
		{
  		TransactionMetricAccumulator txn_accumulator = _txn_accumlators.get(metric_set_id);
  		txn_accumulator.startTransaction(tx_start_NT);
		}
	}
	
	public void finishTransaction(final int metric_set_id, final UrlState state, final TransactionTerminationState termination)
	{
	  if (_debug) Debug.log.out("VUMetricsAccumulator.finishTransaction() - set_id=" + metric_set_id + ", dur=" + state.getDurationMs());
		if (_txn_accumlators.hasElementAt(metric_set_id))
		{
		  TransactionMetricAccumulator txn_accumulator = _txn_accumlators.get(metric_set_id);
  		txn_accumulator.finishTransaction(state, termination);
		}
		// Abandoned transactions are counted as abandoned in the summary; of the rest, only
		// complete hits reach the summary's transaction statistics.
		if (termination == TransactionTerminationState.ABANDONED)
		{
		  _test_summary_accumulator.abandonedTransaction();
		}
		else if (state.isCompleteHit())
		{
		  _test_summary_accumulator.finishTransaction(state, termination);
		}
	}

  /**
   * Converts the error's time to test-relative before recording it in the summary and notifying
   * listeners, so both see the same value.
   */
  public void recordError(final Error error)
  {
    if (_debug) Debug.log.out("VUMetricsAccumulator.recordError() - " + error);
    makeErrorTimeRelative(error);
    _test_summary_accumulator.recordError(error);
    _listener.errorRecorded(error);
  }

  /**
   * A null error marks a successful step: listeners are notified only of real errors, while the
   * summary is told of the completion either way.
   */
  public void recordStepCompletion(final Error error)
  {
    if (error != null)
    {
      makeErrorTimeRelative(error);
      _listener.errorRecorded(error);
    }
    _test_summary_accumulator.recordStepCompletion(error);
  }
  
  /**
   * Converts an absolute time to milliseconds since the start, so start 1000 and error time 1500
   * become 500; times earlier than the start are left as they are.
   */
  public void makeErrorTimeRelative(final Error error)
  {
    if (error.getTime() >= _start_time)
      error.setTime(error.getTime() - _start_time);
  }
  
  public TestSummaryMetricAccumulator getTestSummaryAccumulator()
  {
    return _test_summary_accumulator;
  }
  
  /**
   * Checks the summary id first, then the engine set, then the profile, page and transaction
   * lists, so the first match wins if ids overlap. Returns null when no accumulator holds the id.
   */
  public MetricAccumulator getMetricAccumulator(final int metric_set_id)
  {
    if (_test_summary_id == metric_set_id)
    {
      return _test_summary_accumulator;
    }
    else if (_engine_accumulator != null && _engine_accumulator.getSetDefinition().getSetId() == metric_set_id)
    {
      return _engine_accumulator;
    }
    else if (_profile_accumlators.hasElementAt(metric_set_id))
    {
      return _profile_accumlators.get(metric_set_id);
    }
    else if (_page_accumlators.hasElementAt(metric_set_id))
    {
      return _page_accumlators.get(metric_set_id);
    }
    else if (_txn_accumlators.hasElementAt(metric_set_id))
    {
      return _txn_accumlators.get(metric_set_id);
    }
    else 
    {
      return null;
    }
  }
  
	/**
	 * Samples are added in a fixed order: engine, summary, profile entries, pages, transactions.
	 * Each list is walked in index order with empty slots skipped.
	 */
	@Override
	public EngineSampleList extractSamples(final long elapsed_time)
	{
		final EngineSampleList samples = new EngineSampleList(_test_id);

		if (_engine_accumulator != null)
		{
      samples.addSample(_engine_accumulator.extractSample(elapsed_time));
		}
		
		if (_test_summary_accumulator != null)
			samples.addSample(_test_summary_accumulator.extractSample(elapsed_time));
		
		for (ProfileEntryMetricAccumulator accumulator : _profile_accumlators)
		{
			if (accumulator != null)
			{
				samples.addSample(accumulator.extractSample(elapsed_time));
			}
		}
		for (PageMetricAccumulator accumulator : _page_accumlators)
		{
			if (accumulator != null)
			{
				samples.addSample(accumulator.extractSample(elapsed_time));
			}
		}
		for (TransactionMetricAccumulator accumulator : _txn_accumlators)
		{
			if (accumulator != null)
			{
				samples.addSample(accumulator.extractSample(elapsed_time));
			}
		}
		
		return samples;
	}
	
	/**
	 * Attaches the combined bandwidth listener to the connection's underlying channel; the handler
	 * must be a ServerConnectionHandler or the cast throws ClassCastException.
	 */
	public void registerNewConnection(final ChannelConnectionHandler handler)
	{
	  ((ServerConnectionHandler)handler).getUnderlyingChannelHandler().setRawDataTransferListener(_bandwidth_listener);
	}

  
  ///*******************************************************
  ///
  ///   VUErrorListener Interface
  ///
  public void addVUErrorListener(final VUEventListener listener)
  {
    // Registered listeners receive every errorRecorded call made through _listener.
    _listener_manger.addTarget(listener);
  }
  
  public void removeVUErrorListener(final VUEventListener listener)
  {
    _listener_manger.removeTarget(listener);
  }
  
  /**
   * Holds the registered VUEventListener targets that _listener forwards to; it must be
   * initialized before _listener, which field initialization order guarantees because it is
   * declared first.
   */
  private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
  ///   dispatches each call to all registered listeners
  protected VUEventListener _listener = (VUEventListener) MethodDispatcher.getImplementation(_listener_manger);
  
  // class fields
	private TestSummaryMetricAccumulator _test_summary_accumulator;
  private EngineMetricAccumulator _engine_accumulator = null;
	private int _test_summary_id;
	/**
	 * Sparse lists indexed directly by metric set id; unused ids are empty slots, which is why
	 * iterations check for null and lookups use hasElementAt.
	 */
	private SparseArrayList<ProfileEntryMetricAccumulator> _profile_accumlators = new SparseArrayList<>();
	private SparseArrayList<PageMetricAccumulator> _page_accumlators = new SparseArrayList<>();
	private SparseArrayList<TransactionMetricAccumulator> _txn_accumlators = new SparseArrayList<>();
	private final UUID _test_id;
	/**
	 * Absolute start time in milliseconds as passed to setStartTime; zero until then.
	 */
	private long _start_time;
	
  /**
   * Fans raw data transfer events out to the summary and engine bandwidth listeners added in the
   * constructor.
   */
  private final CombinedRawDataTransferListener _bandwidth_listener = new CombinedRawDataTransferListener();

  // debug options
  protected static boolean _debug = DebugProperties.getDebugState("VUMetricsAccumulator.debug");

}
