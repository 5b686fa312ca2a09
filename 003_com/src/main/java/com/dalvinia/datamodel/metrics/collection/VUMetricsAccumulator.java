/*
 * Collects load-test metrics for virtual users by fanning playback events out to a tree of
 * accumulators built from the test description: one test summary, one per profile entry, and one
 * per page or transaction set that defines metrics, plus an engine accumulator when an engine is
 * given. Profile, page and transaction accumulators sit in sparse lists indexed by their set id,
 * so callers pass set ids from the same description. setStartTime should run before events so
 * every accumulator measures from the same origin and error times can be made relative.
 * extractSamples gathers one sample from every accumulator, and registerNewConnection routes
 * connection byte counts into the shared bandwidth listener.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.CombinedRawDataTransferListener;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.util.SparseArrayList;

import java.util.UUID;

public class VUMetricsAccumulator extends CompositeAccumulator {

    public VUMetricsAccumulator(VUConfigurationData config,
                                ReplayContext replay_context,
                                LocalPlaybackEngine engine)
    {
        // Everything below is derived from the test description; the engine accumulator only needs
        // the engine itself in addition.
        TestConfigurationDescription description = config.getTestDescription();

        _test_id = description.getTestId();

        TestSummaryMetricDefinition test_metrics = description.getTestDefinitions();

        // Without test definitions no summary, profile, page or transaction accumulators are built
        // and the summary id keeps its default of 0.
        if (test_metrics != null) {
            _test_summary_accumulator = new TestSummaryMetricAccumulator(config, replay_context);
            _test_summary_id = test_metrics.getSetId();

            Iterable<ProfileEntryMetricSetDefinition> profile_metrics = test_metrics.getProfileEntryDefinitions();

            for (ProfileEntryMetricSetDefinition profile_set : profile_metrics) {
                _profile_accumlators.set(profile_set.getSetId(), new ProfileEntryMetricAccumulator(profile_set));

                Iterable<PageMetricSetDefinition> page_metrics = profile_set.getPageMetricDefinitions();

                for (PageMetricSetDefinition page_set : page_metrics) {
                    // Page and transaction sets with no metric definitions get no accumulator,
                    // leaving their slot empty; the hasElementAt checks in the event methods rely
                    // on this.
                    if (page_set.getNumberDefinitions() > 0) {
                        _page_accumlators.set(page_set.getSetId(), new PageMetricAccumulator(page_set));
                    }

                    Iterable<TransactionMetricSetDefinition> txn_metrics = page_set.getTransactionDefinitions();

                    for (TransactionMetricSetDefinition txn_set : txn_metrics) {
                        if (txn_set.getNumberDefinitions() > 0) {
                            _txn_accumlators.set(txn_set.getSetId(), new TransactionMetricAccumulator(txn_set));
                        }
                    }
                }
            }

            // The combined listener forwards raw transfer events to each added listener, here the
            // summary and, below, the engine.
            _bandwidth_listener.addListener(_test_summary_accumulator.getBandwidthListener());
        }

        if (engine != null) {

            _engine_accumulator = new EngineMetricAccumulator(description.getEngineDefinitions(), engine);
            _bandwidth_listener.addListener(_engine_accumulator.getBandwidthListener());
        }
    }

    public long getElapsedTime() {
        // Until setStartTime is called _start_time is 0, so this returns the current epoch time in
        // milliseconds.
        return System.currentTimeMillis() - _start_time;
    }

    /**
     * Pushes the same start time to every accumulator so their elapsed times share one origin;
     * empty list slots are skipped.
     */
    public void setStartTime(long start_time) {
        _start_time = start_time;
        _test_summary_accumulator.setTestStartTime(start_time);

        if (_engine_accumulator != null) {
            _engine_accumulator.setTestStartTime(start_time);
        }

        for(ProfileEntryMetricAccumulator accumulator : _profile_accumlators) {
            if (accumulator != null) {
                accumulator.setTestStartTime(start_time);
            }
        }

        for(PageMetricAccumulator accumulator : _page_accumlators) {
            if (accumulator != null) {
                accumulator.setTestStartTime(start_time);
            }
        }

        for(TransactionMetricAccumulator accumulator : _txn_accumlators) {
            if (accumulator != null) {
                accumulator.setTestStartTime(start_time);
            }
        }
    }

    public void userStarted(int set_id) {
        // Unlike pages and transactions, profile lookups have no hasElementAt guard, since the
        // constructor creates an accumulator for every profile set.
        _profile_accumlators.get(set_id).addUser();

        _test_summary_accumulator.userStarted();

        if (_engine_accumulator!= null) {
            _engine_accumulator.userStarted();
        }
    }

    public void userStopped(int set_id) {
        _profile_accumlators.get(set_id).removeUser();

        _test_summary_accumulator.userStopped();

        if (_engine_accumulator!= null) {
            _engine_accumulator.userStopped();
        }
    }

    public void finishTestcase(int set_id, long start_time, long end_time, long other_time,
                               boolean completed, boolean successful) {

        if (_debug) {
            // The duration is divided by 1,000,000, so a difference of 2,500,000,000 logs as 2500.
            Debug.log.out("VUMetricsAccumulator.finishTestcase() - dur=" + (end_time - start_time) / 1000000
                + ", success=" + completed);
        }

        // The profile accumulator records every test case, but the summary only counts successful
        // ones.
        _profile_accumlators.get(set_id).finishTestcase(start_time, end_time, other_time,
                                                        completed, successful);

        if (successful) {
            _test_summary_accumulator.finishTestcase();
        }
    }

    public void startTestcase(int set_id, long start_time) {
        if (_debug) {
                Debug.log.out("VUMetricsAccumulator.startTestcase()");
            }

        _profile_accumlators.get(set_id).startTestcase(start_time);
    }

    public void startPage(int set_id, long start_time) {
         // Only pages whose set defines metrics have an accumulator; the summary still sees every
         // page start.
         if (_page_accumlators.hasElementAt(set_id)) {
             _page_accumlators.get(set_id).startPage(start_time);
         }

        _test_summary_accumulator.startPage(start_time);
    }

    public void finishPage(int profile_set_id, int set_id, long start_time, long end_time,
                           long other_time, boolean completed, boolean successful) {

        if (_debug) {
                Debug.log.out("VUMetricsAccumulator.finishPage()" +
                        " - set_id=" + set_id +
                        ", dur=" + (end_time - start_time) / 1000000 +
                        ", success=" + completed);
        }

        if (_page_accumlators.hasElementAt(set_id)) {
            _page_accumlators.get(set_id).finishPage(start_time, end_time, other_time,
                                                     completed, successful);
        }

        // The profile and summary are updated even when the page has no accumulator of its own.
        _profile_accumlators.get(profile_set_id).finishPage(start_time, end_time, completed);
        _test_summary_accumulator.finishPage(start_time, end_time, completed, successful);
    }

    /**
     * Records the start of a transaction.
     *
     * @param set_id Transaction metric definition id
     * @param start_time Transaction start time
     */
    public void startTransaction(int set_id, long start_time) {
        if (_txn_accumlators.hasElementAt(set_id)) {
            _txn_accumlators.get(set_id).startTransaction(start_time);
        }
    }

     /**
     * Records the end of a transaction.
     *
     * @param set_id Transaction metric definition id
     * @param urlState transaction metrics
     * @param termination_state transaction termination state
     */
    public void finishTransaction(int set_id, UrlState urlState,
                                  TransactionTerminationState termination_state)
    {
        if (_debug) {
                Debug.log.out("VUMetricsAccumulator.finishTransaction()" +
                        " - set_id=" + set_id +
                        ", dur=" + urlState.getDurationMs());
        }

        if (_txn_accumlators.hasElementAt(set_id)) {
            _txn_accumlators.get(set_id).finishTransaction(urlState, termination_state);
        }

        // Abandoned transactions are only counted in the summary; other transactions reach it only
        // when the URL state is a complete hit, while the transaction accumulator receives every
        // outcome.
        if (termination_state == TransactionTerminationState.ABANDONED) {
            _test_summary_accumulator.abandonedTransaction();            
        }
        else if (urlState.isCompleteHit()) {
             _test_summary_accumulator.finishTransaction(urlState, termination_state);
        }
    }
   
    public void recordError(com.aldelix.util.Error error) {
        if (_debug) {
                Debug.log.out("VUMetricsAccumulator.recordError() - " + error);
        }

        // Must run before the summary stores the error so its time is relative to the test start.
        makeErrorTimeRelative(error);

        _test_summary_accumulator.recordError(error);
    }


    public void makeErrorTimeRelative(com.aldelix.util.Error error) {
          // Times earlier than the start are left untouched; with a start of 1000, an error at
          // 1500 becomes 500, while one at 900 stays 900.
          if (error.getTime() >= _start_time) {
              error.setTime(error.getTime() - _start_time);
          }
    }

    public TestSummaryMetricAccumulator getTestSummaryAccumulator() {
        return _test_summary_accumulator;
    }

    public MetricAccumulator getMetricAccumulator(int set_id) {
        // Checks run in a fixed order, summary, engine, profile, page, transaction, so the first
        // match wins and null means no accumulator owns the id.
        if (_test_summary_id == set_id) {
            return _test_summary_accumulator;
        }

        if (_engine_accumulator != null && _engine_accumulator.getSetDefinition().getSetId() == set_id) {
            return _engine_accumulator;
        }

        if (_profile_accumlators.hasElementAt(set_id)) {
            return _profile_accumlators.get(set_id);
        }

        if (_page_accumlators.hasElementAt(set_id)) {
            return _page_accumlators.get(set_id);
        }

        if (_txn_accumlators.hasElementAt(set_id)) {
            return _txn_accumlators.get(set_id);
        }

        return null;
    }

    @Override
    public EngineSampleList extractSamples(long collection_interval) {
        // Samples are added engine first, then summary, profiles, pages and transactions, and each
        // accumulator contributes exactly one sample per call.
        EngineSampleList list = new EngineSampleList(_test_id);

        if (_engine_accumulator != null) {
            list.addSample(_engine_accumulator.extractSample(collection_interval));
        }
        list.addSample(_test_summary_accumulator.extractSample(collection_interval));

        for(ProfileEntryMetricAccumulator accumulator : _profile_accumlators) {
            if (accumulator != null) {
                list.addSample(accumulator.extractSample(collection_interval));
            }
        }

        for(PageMetricAccumulator accumulator : _page_accumlators) {
            if (accumulator != null) {
                list.addSample(accumulator.extractSample(collection_interval));
            }
        }

        for(TransactionMetricAccumulator accumulator : _txn_accumlators) {
            if (accumulator != null) {
                list.addSample(accumulator.extractSample(collection_interval));
            }
        }

        return list;
    }

    public void registerNewConnection(ChannelConnectionHandler connection) {
        // The casts throw ClassCastException for connections that are not a
        // ServerConnectionHandler over a BaseChannelHandler.
        ServerConnectionHandler connection_handler = (ServerConnectionHandler)connection;
        BaseChannelHandler channel_handler = (BaseChannelHandler)connection_handler.getUnderlyingChannelHandler();

        // Attaching the combined listener lets the summary and engine accumulators count bytes on
        // this connection.
        channel_handler.setRawDataTransferListener(_bandwidth_listener);
    }

    /**
     * Stays null when no engine was passed to the constructor, hence the null checks throughout.
     */
    private EngineMetricAccumulator _engine_accumulator = null;

    private TestSummaryMetricAccumulator _test_summary_accumulator;
    private int _test_summary_id;

    private SparseArrayList<ProfileEntryMetricAccumulator> _profile_accumlators =
        new SparseArrayList<ProfileEntryMetricAccumulator>();

    private SparseArrayList<PageMetricAccumulator> _page_accumlators =
        new SparseArrayList<PageMetricAccumulator>();

    private SparseArrayList<TransactionMetricAccumulator> _txn_accumlators =
        new SparseArrayList<TransactionMetricAccumulator>();

    private final UUID _test_id;

    private long _start_time;

    private final CombinedRawDataTransferListener _bandwidth_listener = new CombinedRawDataTransferListener();

    /**
     * Read once when the class loads; it enables the log lines in the event methods.
     */
    protected static boolean _debug = DebugProperties.getDebugState("VUMetricsAccumulator.debug");
}
