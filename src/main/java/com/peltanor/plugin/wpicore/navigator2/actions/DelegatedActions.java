package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.jface.ActionDelegateWrapper;
import com.dalvinia.plugin.wpicore.editors.dataset.ImportDatasetActionDelegate;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Creates certain actions based on existing delegated actions.  It is a
 * utility class.
 */
public class DelegatedActions {

    /**
     * Creates a "Import Dataset" action
     * @param window The active window
     * @param selection The current selection
     * @return An action wrapping the legacy action delegate
     */
    public static Action importDatasetAction(IWorkbenchWindow window, TreeSelection selection) {
        IWorkbenchWindowActionDelegate action_delegate = new ImportDatasetActionDelegate();
        // init is called before wrapping, as a workbench window action delegate expects to be
        // initialized before it runs.
        action_delegate.init(window);
        Action result = new ActionDelegateWrapper(action_delegate);
        result.setText(TextFactory.getText("Dataset..."));
        // The selection only decides enablement, requiring exactly one repository. It is never
        // passed to the delegate.
        result.setEnabled(NavigatorUtils.getSelectedRepositories(selection).size() == 1);
        return result;
    }
}
