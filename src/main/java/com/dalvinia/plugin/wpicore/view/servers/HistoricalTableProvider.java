/*
 * Read-only table provider over the server metric definitions recorded in a stored load test
 * result. Rows cannot be edited or toggled, statistics are hidden and the status column is blank.
 * A diagnostic log is offered only for definitions that carry one.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;

import org.eclipse.ui.IEditorInput;

class HistoricalTableProvider extends ServerTableProvider
{
    HistoricalTableProvider(LoadtestResult result)
    {
        super(result);
    }
    
    public boolean areStatisticsVisible()
    {
        return false;
    }

    public Object[] getElements()
    {
        return _result.getDefinition().getServerDefinition().getServerMetricDefinitions().toArray();
    }

    public boolean isModifiable()
    {
        return false;
    }

    public int lookupActivityId(Object element)
    {
        // The activity id is the definition's position in the result's server definition, so it
        // follows that stored order.
        return _result.getDefinition().getServerDefinition().getDefinitionIndex((MetricSetDefinition) element);
    }

    public MetricSetMap getMetricSetMap()
    {
        return _result.getMetricSetMap();
    }

    public String getText(Object element, int column_index)
    {
        // Columns: 0 name, 1 status, 2 type
        switch (column_index)
        {
            case 0:
                return ((MetricSetDefinition) element).getName();
            case 1:
                // A recorded result has no live status to show.
                return "";
            case 2:
                return ((ServerMetricDefinition) element).serverMonitorType().toLocalizedString();
            default:
                // Any column outside 0 to 2 shows N/A.
                return "N/A";
        }
    }

    public boolean isElementEnabled(Object element)
    {
        return true;
    }

    public String getTooltip(Object element, int column_index)
    {
        // Only the name column has a tooltip, and it repeats the full name.
        if (column_index == 0)
        {
            return ((MetricSetDefinition) element).getName();
        }
        else
        {
            return null;
        }
    }

    public IEditorInput getDiagnosticLog(Object element)
    {
        ServerMetricDefinition metric = (ServerMetricDefinition) element;
        DataBlock logBlock = metric.getLogFile();
        // A definition without a stored log block yields no editor input.
        if (logBlock == null)
        {
            return null;
        }

        String name = metric.getName();
        // The metric name serves as both the storage name and the editor input name.
        DebugLogStorage storage = new DebugLogStorage(name, logBlock);
        return new StorageInputAdapter(storage, name);
    }
}
