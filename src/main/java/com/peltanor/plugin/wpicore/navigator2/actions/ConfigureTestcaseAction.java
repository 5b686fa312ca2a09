/*
 * Context-menu action that opens the configuration wizard for a testcase. It is enabled only when
 * exactly one tree element is selected and that element is a testcase; run asks each selected
 * element's resource for its selection and opens a wizard for every testcase selection found.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.aldelix.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElement;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Used to launch the configuration input wizard on a testcase.
 */
public class ConfigureTestcaseAction extends Action {
    
    /* ******************************************************************************************************************** */

    private Shell _shell;
    private TreeSelection _selection;
    
    /* ******************************************************************************************************************** */
    
    public ConfigureTestcaseAction(Shell shell, 
				       TreeSelection selection) {
        super();
        _shell = shell;
        _selection = selection;
        
        this.setText(TextFactory.getText("Configure"));
        // The length check comes first so the && stops before indexing an empty array; the cast
        // assumes the selection holds only NavigatorTreeElement objects.
        this.setEnabled(_selection.toArray().length == 1 && ((NavigatorTreeElement)selection.toArray()[0]).getType() == NavigatorTreeElement.Type.TESTCASE);
    }
    
    /* ******************************************************************************************************************** */
    
    @Override
    public void run() {
        for (NavigatorTreeElement element : (List<NavigatorTreeElement>)_selection.toList()) {
            ISelection sel = element.getResource().getSelection();
            // Resources whose selection is not a TestcaseSelection are skipped, so a non-testcase
            // element opens nothing.
            if (!(sel instanceof TestcaseSelection)) continue;
            // The wizard is tied to the active workbench window, not to the shell given to the
            // constructor.
            OpenConfigurationWizardAction.
            				createWizard((TestcaseSelection)sel,
            					     PlatformUI.getWorkbench().getActiveWorkbenchWindow()).open();
        }

    }
    
    /* ******************************************************************************************************************** */

}
