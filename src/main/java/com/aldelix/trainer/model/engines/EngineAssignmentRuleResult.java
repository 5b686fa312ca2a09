/*
 * Accumulates engine reservations as a list of futures, each yielding a list of configuration
 * results. Configurations that are already known are wrapped in completed futures, pending
 * launches are stored as they are, and results from other rules are merged by appending their
 * futures. getAllConfigurations joins every future into one flat list, and iteration exposes the
 * individual futures.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EngineAssignmentRuleResult implements Iterable<ListenableFuture<List<EngineConfigurationResult>>> {
    public EngineAssignmentRuleResult() {
        //nothing
    }

    /**
     * Every add overload funnels into the future-taking one, so a single configuration becomes a
     * completed future of a one-element list.
     */
    public EngineAssignmentRuleResult add(EngineConfiguration ec) {
        return add(new EngineConfigurationResult(ec));
    }

    public EngineAssignmentRuleResult add(EngineConfigurationResult ec) {
        return add(Collections.singletonList(ec));
    }

    public EngineAssignmentRuleResult add(List<EngineConfigurationResult> ecs) {
        return add(Futures.immediateFuture(ecs));
    }

    public EngineAssignmentRuleResult add(ListenableFuture<List<EngineConfigurationResult>> reservation) {
        _results.add(reservation);
        return this;
    }

    public EngineAssignmentRuleResult add(EngineAssignmentRuleResult result) {
        // Copies the other result's futures rather than sharing its list, so later adds to the
        // source do not appear here.
        _results.addAll(result._results);
        return this;
    }

    public ListenableFuture<List<EngineConfigurationResult>> getAllConfigurations() {
        // allAsList fails the combined future if any reservation fails, so one failed launch hides
        // the successful ones. Flattening keeps insertion order: futures yielding [a] and [b, c]
        // give [a, b, c]. With the direct executor, the flattening runs on whichever thread
        // completes the last future.
        return Futures.transform(
                Futures.allAsList(_results),
                new Function<List<List<EngineConfigurationResult>>, List<EngineConfigurationResult>>() {
                    public List<EngineConfigurationResult> apply(List<List<EngineConfigurationResult>> rslt) {
                        List<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>();
                        for (List<EngineConfigurationResult> r : rslt) {
                            result.addAll(r);
                        }
                        return result;
                    }
                },
                MoreExecutors.directExecutor()
        );
    }

    public Iterator<ListenableFuture<List<EngineConfigurationResult>>> iterator() {
        return _results.iterator();
    }

    private List<ListenableFuture<List<EngineConfigurationResult>>> _results = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
}
