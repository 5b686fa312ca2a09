/*
 * Privileged workbench action whose three run overloads open report editors. For a test case, a
 * dialog builds a load profile, and a command adds that profile to the repository before a
 * baseline report editor opens on the repository's file path and the profile name. Cancelling the
 * dialog stops before anything is added. For an existing profile or load test result,
 * EditorManager opens the matching editor directly. init must store the window first, because the
 * test-case overload takes its shell and active page from it. Failures are logged, not rethrown.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.trainer.command.AddProfileCommand;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.CreateLoadConfigDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.privilege.PrivilegedAction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class OpenBaselineReportAction extends PrivilegedAction
{
    public OpenBaselineReportAction()
    {
    }

    public void init(IWorkbenchWindow window)
    {
        _window = window;
    }

    public void run(Repository repository, HTTPTestCase httptc)
    {
        CreateLoadConfigDialog dialog = new CreateLoadConfigDialog(_window.getShell(), repository, httptc);
        if(dialog.open() != Window.OK)
        {
            return;
        }

        LoadProfile loadProfile = dialog.getLoadProfile();
        AddProfileCommand command = new AddProfileCommand(repository, loadProfile);
        try
        {
            // The editor input refers to the profile only by repository path and name, so the
            // profile is added first; if execute() throws, the editor is not opened.
            command.execute();
            _window.getActivePage().openEditor(
                new BaselineReportEditorInput(repository.getFilePath(), loadProfile.getName()),
                "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor"
            );
        }
        catch(Exception e)
        {
            // Any exception from adding the profile or opening the editor ends up here and is only
            // logged.
            Debug.log.out("OpenBaselineReportAction.run() - ", e);
        }
    }

    public void run(Repository repository, LoadProfile profile)
    {
        try
        {
            EditorManager.getInstance().openBaselineReportEditor(repository, profile);
        }
        catch (PartInitException e)
        {
            Debug.log.out("NavigatorView.handleViewBaselineReport()", e);
        }
    }

    public void run(Repository repository, LoadtestResult result)
    {
        try
        {
            EditorManager.getInstance().openLoadTestReportEditor(repository, result);
        }
        catch (PartInitException e)
        {
            Debug.log.out("NavigatorView.handleViewBaselineReport()", e);
        }

    }

    private IWorkbenchWindow _window;

}
