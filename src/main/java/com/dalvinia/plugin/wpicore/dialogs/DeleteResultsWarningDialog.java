/*
 * A warning about deleting results that can remember the user's choice under its own key, and
 * whose OK action does nothing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import org.eclipse.swt.widgets.Shell;

public class DeleteResultsWarningDialog extends RememberChoiceDialog{
    
    public DeleteResultsWarningDialog(Shell shell){
	super(shell,"c.w.p.w.d.DeleteResultsWarningDialog");
    }

    protected void performOkAction(){
	//default do nothing
    }
    
}
