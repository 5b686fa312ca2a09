/*
 * Acts as a workbench window action that, when run, asks the shared EditorManager to open the
 * welcome editor. The workbench hands the window to init before the action runs, and the delegate
 * keeps it. A failure to create the editor part is logged rather than thrown.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.EditorManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Implements a "Welcome" mini-browser command which opens WPIcon's welcome
 * page
 */
public class WPWelcome implements IWorkbenchWindowActionDelegate {
    /**
     * Null until the workbench calls init.
     */
    IWorkbenchWindow _window = null;
    
    public WPWelcome() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
        _window = window;
    }
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
     */
    public void dispose() {
    }
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        try {
            EditorManager.getInstance().openWPWelcomeEditor(true);
        } catch (PartInitException e) {
            // The PartInitException is only logged, so run returns normally and the user sees no
            // editor and no error.
            Debug.log.out("WPWelcome.run(IAction): Unable to create part: ", e);
        }
    }
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
