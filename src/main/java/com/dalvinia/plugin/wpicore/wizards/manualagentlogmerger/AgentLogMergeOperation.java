/*
 * Undoable operation that loads server monitoring data from an AgentLogParser into a load test
 * result, either as a new monitoring set or in place of an existing definition. execute removes
 * any old definition and its metric sets, has the parser create a definition under the reused or
 * next set ID, and then merges the logs. undo and redo swap the parser's definition and the old
 * one in and out of the result. Structural changes run inside the shared MetricStorageService
 * modification lock, and removed metric sets are kept in _old_metrics and _undone_metrics between
 * calls so each step can restore what the previous one took out.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AgentLogMergeOperation extends AbstractOperation
{
    public AgentLogMergeOperation(AgentLogParser parser, LoadtestResult results, ServerMetricDefinition oldDefinition, String name)
    {
        // Defaults to advanced mode, so the merged set keeps every counter.
        this(parser, results, oldDefinition, name, true);
    }

    /**
     * Create a new AgentLogMergeOperation for an AgentLogParser.
     */
    public AgentLogMergeOperation(AgentLogParser parser, LoadtestResult results, ServerMetricDefinition oldDefinition, String name, boolean advancedMode)
    {
        super(TextFactory.getText("AgentLogMergeOperation.label", new Object[]{name}));
        _parser = parser;
        _results = results;
        _old_definition = oldDefinition;
        _new_def_name = name;
        _advanced_mode = advancedMode;
    }

    public boolean replacesExisting()
    {
        return _old_definition != null;
    }

    /**
     * Perform a full replacement or add the new definitions to the existing results. Reuse the
     * same monitoring set ID if at all possible.
     */
    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        if (monitor != null)
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.execute"), IProgressMonitor.UNKNOWN);
        int oldSetId;
        // Removing the old definition and creating the new one both happen while this shared lock
        // is held, so other code holding the same lock cannot interleave between them.
        synchronized (MetricStorageService.getModificationLock()) {
            if (_old_definition != null) {
                // Existing definition is being discarded; reuse its set ID and keep its removed metrics.
                oldSetId = _old_definition.getSetId();
                _results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
                _old_metrics = _results.getMetricSetMap().removeSets(_old_definition);
            }
            else  {
                // With no definition to replace, the result supplies a fresh set ID.
                oldSetId = _results.getDefinition().getNextSetID();
            }
            _parser.createDefinition(_new_def_name, oldSetId);
        }

        // The merge runs outside the lock. If it fails, the new definition is removed and any
        // old definition and its sets are put back.
        try {
            // The merge runs outside the lock.
            _parser.mergeManualTestResults();
        }
        catch (IOException e) {
            Debug.log.out("AgentLogMergeOperation.execute",e);
            // undo removes the parser's definition and its sets and, when one was replaced, puts
            // back the old definition and its saved sets.
            undo(null, info);
            return new Status(IStatus.ERROR, "com.dalvinia.wpicore", e.getLocalizedMessage(), e);
        }
        finally {
            // Runs on both success and failure, so the monitor is ended before the advanced-mode
            // step below.
            if ( monitor != null )
                monitor.done();
        }
        if (!_advanced_mode) {
            // Keep only the license-independent counters in the merged set
            MetricSetDefinition merged_def = _results.getDefinition().getServerDefinition().findDefinition(oldSetId);
            IMetricSet merged_set = _results.getMetricSetMap().getSet(merged_def.getSetId());
            merged_def.removeDefinitionsExcept(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, merged_set);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        if (monitor != null)
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.redo"), IProgressMonitor.UNKNOWN);
        // The definition the parser created in execute. Redo adds this same object back rather
        // than building a new one.
        ServerMetricDefinition returnedDefinition = _parser.getDefinition();
        synchronized (MetricStorageService.getModificationLock())
        {
            if (_old_definition != null) {
                _old_metrics = _results.getMetricSetMap().removeSets(_old_definition);
                _results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
            }
            // _undone_metrics holds what the last undo removed. It is restored here and then
            // cleared, and the returned sets join _old_metrics so a later undo can put them back.
            Set<IMetricSet> restored = _results.getMetricSetMap().restoreSets(_undone_metrics);
            if (_old_metrics != null)
                _old_metrics.addAll(restored);
            else
                _old_metrics = restored;
            _results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(returnedDefinition);
            _undone_metrics = null;
        }
        if (monitor != null)
            monitor.done();
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        if (monitor != null)
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.undo"), IProgressMonitor.UNKNOWN);
        ServerMetricDefinition returnedDefinition = _parser.getDefinition();
        synchronized (MetricStorageService.getModificationLock())
        {
            // Kept for redo. When an old definition exists, the sets restored for it are added to
            // this set as well.
            _undone_metrics = _results.getMetricSetMap().removeSets(returnedDefinition);
            _results.getDefinition().getServerDefinition().removeSetDefinition(returnedDefinition);
            if (_old_definition != null) {
                _undone_metrics.addAll(_results.getMetricSetMap().restoreSets(_old_metrics));
                _results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_old_definition);
                // Cleared because those sets are back in the result; the next redo fills it again.
                _old_metrics = null;
            }
        }
        if (monitor != null)
            monitor.done();
        return Status.OK_STATUS;
    }

    // true if we are processing log files from an advanced mode test run.
    private final boolean _advanced_mode;
    private final AgentLogParser _parser;
    private final LoadtestResult _results;
    private final ServerMetricDefinition _old_definition;
    /**
     * Sets removed along with _old_definition; null when nothing was replaced, or after undo has
     * restored them.
     */
    private Set<IMetricSet> _old_metrics;
    /**
     * Sets taken out by undo; null again after redo.
     */
    private Set<IMetricSet> _undone_metrics;
    private final String _new_def_name;
}
