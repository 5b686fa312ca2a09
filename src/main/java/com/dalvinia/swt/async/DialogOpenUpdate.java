/*
 * Opens or closes a JFace dialog when execute() runs; the one-argument constructor leaves the
 * close flag false, so that form always opens.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.dialogs.Dialog;

public class DialogOpenUpdate implements AsyncUpdateTarget {
    
    public DialogOpenUpdate(Dialog dialog) {
        _dialog = dialog;
    }
    
    public DialogOpenUpdate(Dialog dialog, boolean close) {
        _dialog = dialog;
        _close  = close;
    }
    
    @Override
    public void execute() {
        if (_close) _dialog.close();
        else _dialog.open(); 
    }

    private Dialog _dialog;
    
    private boolean _close = false;
}
