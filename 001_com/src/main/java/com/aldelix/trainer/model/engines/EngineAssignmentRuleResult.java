/*
 * Collects the output of assignment rules as a list of futures, each yielding a list of
 * configuration results, so immediate results and asynchronous cloud launches share one shape.
 * Every single-item and list overload of add wraps its value and finally stores an
 * already-completed future. Merging another result appends its futures. getAllConfigurations
 * combines all futures into one that yields a single flat list once each has finished.
 */
package com.aldelix.trainer.model.engines;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EngineAssignmentRuleResult implements Iterable<ListenableFuture<List<EngineConfigurationResult>>> {

    public EngineAssignmentRuleResult add(EngineConfiguration ec) {
        return add(new EngineConfigurationResult(ec));
    }

    public EngineAssignmentRuleResult add(EngineConfigurationResult ec) {
        // The singleton list cannot be changed; it is only read when the lists are flattened.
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
        // Appends the other result's futures in their order, so per-rule order is kept when run
        // merges each rule's result.
        _results.addAll(result._results);
        return this;
    }

    public ListenableFuture<List<EngineConfigurationResult>> getAllConfigurations() {
        // allAsList fails as a whole if any single future fails, and keeps input order. Example:
        // futures yielding [a] and [b, c] flatten to [a, b, c].
        return Futures.transform(Futures.allAsList(_results), new Function<List<List<EngineConfigurationResult>>, List<EngineConfigurationResult>>() {
            @Override
            public List<EngineConfigurationResult> apply(List<List<EngineConfigurationResult>> list) {
                List<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>();
                for (List<EngineConfigurationResult> r : list) {
                    result.addAll(r);
                }
                return result;
            }
        });
    }

    @Override
    public Iterator<ListenableFuture<List<EngineConfigurationResult>>> iterator() {
        // Hands out the backing list's iterator, so calling remove on it changes this result.
        return _results.iterator();
    }

    /**
     * The rows represent individual assignment rules, while the intermediate
     * lists are for situations in which a single "rule" results in several
     * engine configurations.
     */
    private List<ListenableFuture<List<EngineConfigurationResult>>> _results = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
}
