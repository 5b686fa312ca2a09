/*
 * Workbench action that opens TransactionEditor2 for the current selection. selectionChanged keeps
 * the selection only when it is an iTransactionSelection and enables the action only in that case.
 * run builds the editor input from that selection and opens the editor on the active page.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class TransactionEditor2Launcher implements IWorkbenchWindowActionDelegate
    {
    private IWorkbenchWindow _window;
    private iTransactionSelection _selection;

    @Override
    public void dispose()
        {
        // Drops the window reference set in init.
        _window = null;        
        }

    @Override
    public void init(IWorkbenchWindow window)
        {
        _window = window;
        }

    @Override
    public void run(IAction action)
        {
        try
            {
            // Relies on selectionChanged having enabled the action only when a transaction
            // selection is held.
            _window.getActivePage().openEditor(new TransactionEditor2Input(_selection),TransactionEditor2.ID);
            }
        catch (PartInitException ex)
            {
            // A failure to open the editor is logged under the plugin id instead of being shown to
            // the user.
            WpiCore.getDefault().getLog().log(new Status(IStatus.ERROR,"com.dalvinia.wpicore",ex.getLocalizedMessage(),ex));
            }
        }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
        {
        // Any other selection, including null, clears the held selection.
        if (selection instanceof iTransactionSelection)
            _selection = (iTransactionSelection)selection;
        else
            _selection = null;

        action.setEnabled(_selection!=null);
        }
    }
