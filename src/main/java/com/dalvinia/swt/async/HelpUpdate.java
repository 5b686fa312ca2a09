/*
 * Shows the help topic for the stored help id through the workbench help system when execute()
 * runs.
 */
package com.dalvinia.swt.async;

import org.eclipse.ui.PlatformUI;

public class HelpUpdate implements AsyncUpdateTarget {
    
    public HelpUpdate(String helpId) {
        _help_id = helpId;
    }
    
    @Override
    public void execute() {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(_help_id);
    }

    private String _help_id;
}
