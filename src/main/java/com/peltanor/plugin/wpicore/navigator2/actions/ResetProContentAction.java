/*
 * Resets the selected testcases after the user confirms a warning that summarizes them. The
 * constructor enables the action when at least one testcase is selected. On confirmation, run
 * calls obliterate and then scanForDynamicContent on each selected testcase, refreshing the
 * display after each one.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
* This command allows the user to reset the selected testcases and rescan them for dynamic content items.
* Requires at least one testcase to be selected for the option to be enabled.
*
*/
public class ResetProContentAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
        
    public ResetProContentAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Reset_Pro_Content..."));
        setEnabled(NavigatorUtils.getSelectedTestcases(_selection).size() > 0);
    }
    
    public void run()
    {
        MessageDialog md = new MessageDialog(
            _shell, 
            TextFactory.getText("Warning"),
            null,
            TextFactory.getText(
                "ResetProContentAction.reset_warning",
                new Object[] { NavigatorUtils.summarizeCollection(NavigatorUtils.getSelectedTestcases(_selection)) }),
            MessageDialog.WARNING,
            new String[] {
                TextFactory.getText("Reset_PRO_Content"),
                TextFactory.getText("Cancel")
            },
            1);
        // open returns the index of the pressed button, 0 being Reset_PRO_Content; the default
        // button is Cancel at index 1, and any other result, such as closing the window, aborts.
        if (md.open() != 0) { return; }
        
        for (HTTPTestCase testcase : NavigatorUtils.getSelectedTestcases(_selection)) {
            testcase.obliterate();
            testcase.scanForDynamicContent();
            // Show the results synchronously.
            RefreshManager.getInstance().refreshNow(_shell.getDisplay());     
        }
    }
}
