/*
 * Creates an empty testcase in the single selected repository and opens it. Run gathers the names
 * of the repository's existing testcases and hands them, with the localized word for a testcase,
 * to NavigatorUtils.synthesizeName. It adds an HTTPTestCase of that name to the repository and
 * opens it through a TestcaseResource.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.TestcaseResource;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
* Allows the user to create a new empty testcase.
*
*/
public class NewEmptyTestcaseAction
    extends Action
{
    private Shell _shell;
    private TreeSelection _selection;
        
    public NewEmptyTestcaseAction(
        Shell shell,
        TreeSelection selection)
    {
        _shell = shell;
        _selection = selection;
        setText(TextFactory.getText("Empty_Testcase"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("testcase-empty.gif"));
        // Exactly one selected repository is required, since run takes the first element of that
        // set without checking for an empty one.
        setEnabled(NavigatorUtils.getSelectedRepositories(_selection).size() == 1);
    }
    
    public void run()
    {
        Repository repository = (Repository) NavigatorUtils.getSelectedRepositories(_selection).iterator().next(); 
    
        Set<String> existingTestcaseNames = new HashSet<String>();
        
        for (HTTPTestCase testcase : repository.getTestcaseList()) {
            existingTestcaseNames.add(testcase.getName());
        }
        String testcaseName = NavigatorUtils.synthesizeName(
            TextFactory.getText("Testcase"),
            existingTestcaseNames);

        // Add the new testcase.
        HTTPTestCase testcase = new HTTPTestCase(testcaseName);
        // Added before being opened, so the resource opened next refers to a testcase already in
        // the repository.
        repository.addTestcase(testcase);
        new TestcaseResource(repository, testcase).open(null);
    }
}
