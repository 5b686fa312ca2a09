/*
 * Hosts a BaselineReportEditorPanel inside the load-test editor frame and connects it to the
 * workbench. fillUserPanel creates the panel and registers this editor for its busy events. Once a
 * load profile arrives, loadtestAvailable hands it and the input's property map to the panel,
 * shows the content, and publishes a selection for the profile and its repository. saveState
 * writes the panel's report state back into that same property map, and dispose unregisters the
 * busy listener.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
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
 * Editor that displays the baseline report.
 * 
 */
public class BaselineReportEditor extends BaseLoadtestEditor implements BusyListener
{
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------

    /** Identifier as specified in the plugin.xml file of the plugin. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor";

    // ------------------------------------------------------------------------
    // SuperClass Overrides
    // ------------------------------------------------------------------------
    /** Populate the user panel. */
    protected void fillUserPanel(Composite panel)
    {
        panel.setLayout(new FillLayout());
        _editor = new BaselineReportEditorPanel(panel);
        // Registered here and removed in dispose, so busy events switch the wait cursor.
        _editor.addBusyListener(this);
    }

    public String getHelpContextId()
    {
        return "com.dalvinia.analyzer.help.baseline_report";
    }

    /**
     * Steps run in order: record the profile so getSelection stops returning null, count the
     * feature use, build the report, show it, then announce the selection.
     */
    @Override
    // LoadtestSelectionListener
    public void loadtestAvailable(LoadProfile loadtest, Repository repository)
    {
        setLoadtest(loadtest);

        // -- update usage tracking
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(
            SessionLog.FEATURE_LTREPORT);
        // The input's properties serve as the panel's state storage, from which the prior report
        // state and selected section are read and into which they are later saved.
        _editor.setLoadProfile(loadtest, getInput().getProperties());
        showContentPanel();

        // -- let others know about it
        RepositoryManager manager = RepositoryManager.getInstance();
        // The cast expects this editor to have been opened with a BaselineReportEditorInput, which
        // supplies the repository name.
        BaselineReportEditorInput input = (BaselineReportEditorInput) getEditorInput();

        LoadProfileSelection selection = new LoadProfileSelection(loadtest, manager
            .getRepository(input.getRepositoryName()), ID);
        setSelection(selection);
    }

    /**
     * Dispose our objects.
     */
    public void dispose()
    {
        // Undoes the registration made in fillUserPanel.
        _editor.removeBusyListener(this);

        super.dispose();
    }

    public ISelection getSelection()
    {
        // Before any profile has loaded there is nothing to select, so null is returned.
        if (getLoadtest() == null)
        {
            return null;
        }

        RepositoryManager manager = RepositoryManager.getInstance();
        BaselineReportEditorInput input = (BaselineReportEditorInput) getEditorInput();

        // Built the same way as in loadtestAvailable and tagged with this editor's ID.
        LoadProfileSelection selection = new LoadProfileSelection(getLoadtest(), manager
            .getRepository(input.getRepositoryName()), ID);
        return selection;
    }

    // ------------------------------------------------------------------------
    // Overrides
    // ------------------------------------------------------------------------

    /** Saves state I have before things are destroyed. */
    public void saveState()
    {
        // Writes into the same property map that was handed to the panel on load, so the report
        // state and selected section can be restored from it later.
        _editor.saveState(getInput().getProperties());
    }

    // ------------------------------------------------------------------------
    // BusyListener
    // ------------------------------------------------------------------------
    
    /** Busy status changed event.  Display the cursor when busy. */
    public void busyStatusChanged(Object receiver, boolean isBusy)
    {
        if (isBusy)
        {
            // The wait cursor comes from the shell's display; passing null later restores the
            // default cursor.
            _editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        }
        else
        {
            _editor.setCursor(null);
        }
    }

    // ------------------------------------------------------------------------
    // Action Callbacks
    // ------------------------------------------------------------------------

    /** Update action enablement. */
    public void updateModifyItems()
    {
        // Only the title image changes with the modifiable flag; the read-only variant marks a
        // profile that cannot be edited.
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
    private BaselineReportEditorPanel _editor;
}
