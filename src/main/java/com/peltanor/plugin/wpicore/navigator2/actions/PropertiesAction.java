/*
 * Opens the properties dialog that matches the selected navigator element: a testcase, load
 * profile or load test result. adjustEnabled, called once from the constructor, enables the action
 * only for a single selected element of one of those kinds. Run checks each selected element's
 * type and casts its _self to the matching model object before opening the dialog. Elements of any
 * other type are passed over.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.LoadProfilePropertiesDialog;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.editors.reports.LoadtestReportSettingsDialog;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
* Pops up a dialog with the properties for the applicable element. Currently this will
* only be enabled when a single Testcase, LoadProfile, or LoadtestResult is selected.
*
*/
public class PropertiesAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
        
    public PropertiesAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Properties..."));
        adjustEnabled();
    }

    private void adjustEnabled()
    {
        // Starts disabled so every early return or unmatched element leaves the action off.
        setEnabled(false);
        if (_selection.toArray().length != 1) { return; }
        // Each check can only switch the action on, never off again, so a single element
        // recognised by any of the three helpers is enough.
        if (NavigatorUtils.getSelectedTestcases(_selection).size() == 1) {
            setEnabled(true);
        }
        if (NavigatorUtils.getSelectedLoadProfiles(_selection).size() == 1) {
            setEnabled(true);
        }
        if (NavigatorUtils.getSelectedLoadtestResults(_selection).size() == 1) {
            setEnabled(true);
        }
    }
    
    public void run()
    {
        for (NavigatorTreeElement nte : (List<NavigatorTreeElement>) _selection.toList()) {
            if (nte.getType() == NavigatorTreeElement.Type.TESTCASE) {
                // Only the testcase dialog also receives the element's repository.
                new TestcasePropertiesDialog(_shell, nte.getRepository(), (HTTPTestCase) nte._self).open();
            } else if (nte.getType() == NavigatorTreeElement.Type.LOAD_PROFILE) {
                new LoadProfilePropertiesDialog(_shell, (LoadProfile) nte._self).open();
            } else if (nte.getType() == NavigatorTreeElement.Type.LOAD_TEST_RESULT) {
                new LoadtestReportSettingsDialog(_shell, (LoadtestResult) nte._self).open();
            }
        }
    }
}
