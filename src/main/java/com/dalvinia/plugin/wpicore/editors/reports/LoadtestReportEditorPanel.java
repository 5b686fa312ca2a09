/*
 * Shows a compound load test report for one LoadtestResult, restoring and saving the report's view
 * state through a PropertyMap. setTestResults must run before a report is generated or settings
 * are edited, since both use the stored result and state map.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class LoadtestReportEditorPanel extends ReportEditorPanel
{
    public LoadtestReportEditorPanel(Composite parent)
    {
        super(parent);
    }

	public void setTestResults(LoadtestResult results, PropertyMap state_properties)
	{
		_test_results = results;
		_state_storage = state_properties;

		updateReport();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	public void dispose()
	{
		super.dispose();

		_test_results = null;
	}

	public void saveState(PropertyMap map)
	{
		if( _report == null )
			return;

		_report.saveState(map);

		// Records the open section under the report's own key so the view can return to that
		// section later.
		map.setString(_report.getReportKey() + ".#.selected_section", getCurrentSection().getId());

		return;
	}

	protected CompoundReport generateReport()
	{
		LoadtestReport2 report = new LoadtestReport2(_test_results);
		report.restoreState(_state_storage);
		return report;
	}

	protected boolean editSettings()
	{
		LoadtestReportSettingsDialog dlog = new LoadtestReportSettingsDialog(getShell(), _test_results);
		dlog.open();
		// Returns true only when the dialog was closed with OK, after handing the dialog's
		// settings back to the result.
		if( dlog.isChanged() )
		{
			_test_results.setAnalysisSettings(dlog.getSettings());
			return true;
		}
		else
		{
			return false;
		}
	}

    protected String getStartingReportSection()
    {
        return _state_storage.getString("loadtest2.#.selected_section");
    }

	private LoadtestResult _test_results;

	private PropertyMap _state_storage;
}
