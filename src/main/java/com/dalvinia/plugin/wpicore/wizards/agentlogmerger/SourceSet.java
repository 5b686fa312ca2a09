/*
 * Tracks agent log file sources in a synchronized set and groups them by test id into merge
 * candidates, each paired with the stored load test results that share that id. found adds
 * sources, while the ignore methods and removeAllSources drop them. getOutstandingTestIds and
 * getAvailableMergeOperations build fresh collections from the current contents. Loops over the
 * set lock it, because the synchronized wrapper only makes single calls atomic, not iteration.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SourceSet {
    
    /**
     * Several sources with the same test id give one entry, so the result can be smaller than the
     * set.
     */
    public Set<UUID> getOutstandingTestIds() {
        synchronized (_sources) {
            Set<UUID> test_ids = new HashSet<UUID>(_sources.size());
            for (AgentLogFileSource source : _sources) {
                test_ids.add(source._description.getTestId());
            }
            return test_ids;
        }
    }
    
    /**
     * Builds one MergableLog per distinct test id; for example, sources with ids A, A, B give two
     * logs, with two sources under A. It then scans every repository's results and attaches those
     * whose test id has a log, skipping the rest. Groups with no matching result are still
     * returned.
     */
    public Collection<MergableLog> getAvailableMergeOperations() {
        if (_sources.isEmpty())
            return Collections.emptySet();
        Map<UUID,MergableLog> logs = new HashMap<UUID,MergableLog>();
        synchronized (_sources) {
            for (AgentLogFileSource source : _sources) {
                MergableLog log = logs.get(source._description._test_id);
                if (log == null) {
                    log = new MergableLog(this);
                    logs.put(source._description._test_id, log);
                }
                log._sources.add(source);
            }
        }
        // The repository list is copied first, so the loop does not walk the manager's own list
        // directly.
        for (Repository repository : new ArrayList<Repository>(RepositoryManager.getInstance().getRepositoryList())) {
            for (LoadtestResult result : (List<LoadtestResult>) (List) repository.getTestResultList()) {
                MergableLog log = logs.get(result.getTestId());
                if (log != null) {
                    log._results.add(new ResultsSelection(result, repository, null));
                }
            }
        }
        return logs.values();
    }
    
    /**
     * Returns true only if at least one source was not already present; set semantics drop
     * duplicates.
     */
    public boolean found(Collection<AgentLogFileSource> sources) { return _sources.addAll(sources); }
    
    public void removeAllSources(RemoteAgentServerMonitorConfiguration config) {
        synchronized (_sources) {
            // Removal goes through the iterator while the lock is held; removing through the set
            // inside this loop would break the iteration.
            for (Iterator i = _sources.iterator(); i.hasNext();) {
                AgentLogFileSource source = (AgentLogFileSource) i.next();
                if (source._configuration.equals(config))
                    i.remove();
            }
        }
    }
    
    public void ignore(Collection<AgentLogFileSource> sources) { _sources.removeAll(sources); }
    
    public void ignore(AgentLogFileSource source) { _sources.remove(source); }
    
    
    private final Set<AgentLogFileSource> _sources = Collections.synchronizedSet(new HashSet<AgentLogFileSource>());
}
