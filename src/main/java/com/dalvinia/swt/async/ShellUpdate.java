package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Shell;

/**
 * ShellUpdate is used to execute shell state updates from non-UI threads. Currently it only
 * supports calling shell.forceActive().
 */
public class ShellUpdate implements AsyncUpdateTarget {

    public ShellUpdate(Shell shell, boolean activate) {
        _shell    = shell;
        _activate = activate;
    }
    
    @Override
    public void execute() {
        if (_shell.isDisposed()) return;
        // With activate false the update does nothing. forceActive also asks the window manager to
        // make the shell active.
        if (_activate) _shell.forceActive();
    }
    
    private Shell   _shell;
    private boolean _activate;

}
