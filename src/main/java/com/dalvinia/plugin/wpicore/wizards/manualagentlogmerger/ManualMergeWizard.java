/*
 * Wizard that merges server monitoring log files into an existing load test result. launchWizard
 * asks the user for log files and opens the wizard only if at least one was chosen. On Finish, the
 * MergeSettingsPage built from those files yields AgentLogMergeOperation instances. Each operation
 * is tagged with the given undo context and run through the operation history in a forked worker,
 * so it can be undone later, and any errors are shown in a dialog.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Main wizard class to allow users to import server monitoring files and merge with
 * already-imported result sets.
 */
public class ManualMergeWizard extends Wizard 
{
    /**
     * Construct a new manual merge wizard using the server monitoring log 
     * files provided.
     */
    public ManualMergeWizard(List<File> files, LoadtestResult target, IOperationHistory ih, IUndoContext undo_context)
    {
        _target = target;
        // A null target is rejected here, before the wizard can open.
        if ( _target == null )
            throw new NullPointerException();
        setNeedsProgressMonitor(true);
        _operation_history = ih;
        _undo_context = undo_context;
        _files = files;
    }

    @Override
    public void addPages() 
    {
        _page = new MergeSettingsPage(this, _files);
        addPage(_page);
    }

    @Override
    public boolean performCancel() 
    {
        // Gives the page a chance to close its parsers before the wizard is cancelled.
        _page.closeParsers();
        return super.performCancel();
    }

    @Override
    public boolean performFinish() 
    {
        for (IWizardPage p : getPages())
        {
            // The cast holds because addPages adds only MergeSettingsPage instances.
            MergeSettingsPage mergePage = (MergeSettingsPage) p;
            for (AgentLogMergeOperation o : mergePage.createOperations()) {
                // Operations run one after another; a failure in one is reported but does not stop
                // the rest.
                performFinish(o);
            }
        }
        
        return true;
    }

    private boolean performFinish(final AgentLogMergeOperation operation)
    {
        // Tagging the operation with this context lets the history's undo for that context reverse
        // the merge.
        operation.addContext(_undo_context);
        // Carries the status out of the runnable, which runs on another thread because fork is
        // true.
        final AtomicReference<IStatus> result = new AtomicReference<IStatus>();
        try {
            // Forked and not cancelable; the worker's progress monitor is passed on to execute.
            getContainer().run(true, false, new IRunnableWithProgress()
            {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    try {
                        result.set(_operation_history.execute(operation, monitor, null));
                    }
                    catch (ExecutionException ex) {
                        // Wrapped so that run can throw it; the catch below logs and reports it.
                        throw new InvocationTargetException(ex); 
                    }
                }});
            IStatus status = result.get();
            // A null status, meaning nothing was set, counts as success.
            if (status != null && !status.isOK())
            {
                ErrorDialog.openError(getContainer().getShell(), null, null, status);
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            Debug.log.out("ManualMergeWizard", ex);
            // The error is shown both on the page and in a dialog.
            _page.setErrorMessage(ex.toString());
            MessageDialog.openError(getContainer().getShell(), TextFactory.getText("Error"), ex.toString());
            return false;
        }
    }
    
    final IOperationHistory _operation_history;
    MergeSettingsPage _page;
    final LoadtestResult _target;
    private final IUndoContext _undo_context;
    private final List<File> _files;

    public static void launchWizard(IShellProvider framework_host, LoadtestResult target, IOperationHistory history, IUndoContext context)
    {
        List<File> files = MergeSettingsPage.getMoreLogFiles(framework_host.getShell());
        if (files.size() > 0) {
            WizardDialog wd = new WizardDialog(framework_host.getShell(), new ManualMergeWizard(files, target, history, context));
            wd.open();
        }
    }
}
