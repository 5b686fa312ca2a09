/*
 * Hosts a LoadtestReportEditorPanel inside the test-result editor frame. fillUserPanel creates the
 * panel and listens for its busy events. When a test result with samples arrives,
 * testresultsAvailable stores it, passes it with the input's property map to the panel, shows the
 * content and publishes a ResultsSelection. saveState writes the panel's state into that property
 * map, and dispose unregisters the listener, disposes the editor, then disposes the panel.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Editor that displays the load test report.
 * 
 * 
 */
public class LoadTestReportEditor extends BaseTestResultEditor implements BusyListener
{
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor";

    // ------------------------------------------------------------------------
    // SuperClass Overrides
    // ------------------------------------------------------------------------
    /** Populate the user panel. */
    protected void fillUserPanel(Composite panel)
    {
        panel.setLayout(new FillLayout());
        _editor = new LoadtestReportEditorPanel(panel);
        // Paired with the removal at the start of dispose.
        _editor.addBusyListener(this);
    }

    public String getHelpContextId()
    {
        return "com.dalvinia.analyzer.help.loadtest_report";
    }

    @Override
    /** Set the test-result displayed by the editor. */
    public void testresultsAvailable(LoadtestResult result)
    {
        // A result with zero samples shows an error message and returns before anything is stored,
        // so _test_result keeps its earlier value (null on first load) and no selection is sent.
        if (result.getNumberSamples() == 0)
        {
            showErrorMessage(TextFactory.getText("LoadtestReportEditor.no_results"));
            return;
        }

        // Stored before the panel is filled so the getSelection call at the end can build a
        // selection.
        _test_result = result;

        // -- update usage tracking
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(
            SessionLog.FEATURE_LTREPORT);

        // The input's properties act as the panel's saved-state map, which saveState also writes.
        _editor.setTestResults(_test_result, getInput().getProperties());
        showContentPanel();

        // -- let others know about it
        setSelection(getSelection());
    }

    /**
     * Dispose of our objects.
     */
    public void dispose()
    {
        _editor.removeBusyListener(this);

        super.dispose();

        // The panel is disposed explicitly after the superclass has finished its own disposal.
        _editor.dispose();
    }

    public ISelection getSelection()
    {
        // No result yet, or only empty ones offered, leaves nothing to select.
        if (_test_result == null)
        {
            return null;
        }

        RepositoryManager manager = RepositoryManager.getInstance();
        // The cast expects a LoadTestReportEditorInput, whose repository name locates the
        // repository for the selection.
        final LoadTestReportEditorInput input = (LoadTestReportEditorInput) getEditorInput();

        ResultsSelection selection = new ResultsSelection(_test_result, manager
            .getRepository(input
                .getRepositoryName()), ID);
        return selection;
    }

    // ------------------------------------------------------------------------
    // BusyListener
    // ------------------------------------------------------------------------
    
    /** Busy status changed event.  Display the cursor when busy. */
    public void busyStatusChanged(Object source, boolean isBusy)
    {
        if (isBusy)
        {
            // Wait cursor while the panel is busy; null returns it to the default.
            _editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        }
        else
        {
            _editor.setCursor(null);
        }
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Saves state I have before things are destroyed. */
    public void saveState()
    {
        // Writes into the same map passed to the panel when the result arrived.
        _editor.saveState(getInput().getProperties());
    }

    // ------------------------------------------------------------------------
    // Action Callbacks
    // ------------------------------------------------------------------------

    /** Update the display if the MODIFY/READONLY state changes. */
    public void updateModifyItems()
    {
        // The read-only image marks results this editor may not change.
        if (_isModifiable)
        {
            setTitleImage(WPImageCache.getInstance().getImage("report.gif"));
        }
        else
        {
            setTitleImage(WPImageCache.getInstance().getImage("report-readonly.gif"));
        }

    }

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    /** The drawing area (a panel that can scroll). */
    private LoadtestReportEditorPanel _editor;
}
