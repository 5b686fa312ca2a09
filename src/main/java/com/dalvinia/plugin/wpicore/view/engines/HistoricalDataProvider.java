/*
 * Supplies the engine table with rows from a finished load test result, one per engine metric-set
 * definition in the result's engine definition. Each row shows the engine name and a connectivity
 * status computed once at construction. Metric data and engine positions both come from the same
 * result, so a row's index matches the stored metric sets. Attaching hides the hideable columns,
 * refreshes through the base class, then checks and grays every row and makes the view read-only;
 * detaching does nothing.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.trainer.controller.engines.EngineConnectivity;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.resource.DebugLogStorage;
import com.dalvinia.plugin.wpicore.resource.StorageInputAdapter;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.ui.IEditorInput;

class HistoricalDataProvider extends EngineDataProvider {
	@Override
	public String getText(Object element, int columnIndex) {
		switch(columnIndex) {
		case 0:
			return ((EngineMetricSetDefinition) element).getName();
		case 1:
		{
			int index = lookupActivityIndex(element);
			// The status array is indexed by the engine's position in the result's engine list; an
			// index at or past its end gives an empty cell.
			return index < _statuses.length ? _statuses[index].toString() : "";
		}
		default:
			return EngineTableProvider.NA;
		}
	}
	
	@Override
	public MetricSetMap getMetricSetMap() {
		return _result.getMetricSetMap();
	}
	
	@Override
	public int lookupActivityIndex(Object engine) {
		return _result.getDefinition().getEngineDefinition().findEngineIndex((EngineMetricSetDefinition) engine);
	}
	
	@Override
	public Object[] getElements() {
		return _result.getDefinition().getEngineDefinition().getEngineList().toArray();
	}
	
	@Override
	public boolean isEngineEnabled(Object element) {
		return true;
	}
	
	@Override
	public String getNameTooltip(Object element) {
		return null;
	}
	
	@Override
	public IEditorInput getDiagnosticLog(Object element) {
		EngineMetricSetDefinition	definition = (EngineMetricSetDefinition) element;
		DataBlock log_file = definition.getLogFile();
		// An engine with no stored log has no diagnostic input; the null return is what keeps the
		// show-log action disabled while such an engine is selected.
		if( log_file == null )
			return null;
		String engine_name = definition.getName();
		return new StorageInputAdapter(new DebugLogStorage(engine_name, log_file), engine_name);
	}
	
	HistoricalDataProvider(LoadtestResult result) {
		super(result);
		// Connectivity is analysed once here, so statuses reflect the result as passed in and are
		// not recomputed when the table refreshes.
		_statuses = EngineConnectivity.analyzeConnectivity(result);
	}
	
	@Override
	public void attachTo(EngineTable table) {
		// Configure table columns
		table._table_manager.getColumnManager().hideColumns(EngineTableProvider.HIDEABLE_COLUMNS);
		
		// Refresh engine table
		super.attachTo(table);
		
		// No modifications allowed
		CheckboxTableViewer viewer = table.getViewer();
		// Checking and graying every row shows all engines as included but not toggleable.
		viewer.setAllChecked(true);
		viewer.setAllGrayed(true);
		table._view.setModifiable(false, true);
	}
	
	@Override
	public void destroy(EngineTable table) {
		// Nothing to do
	}
	
	private final EngineConnectivity[] _statuses;
}
