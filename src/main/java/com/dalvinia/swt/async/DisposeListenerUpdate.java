/*
 * Adds or removes a dispose listener on a control when execute() runs, choosing by the flag given
 * at construction, and does nothing if the control is already disposed.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

public class DisposeListenerUpdate implements AsyncUpdateTarget {

    public DisposeListenerUpdate(Control control, DisposeListener listener, boolean add) {
        _control  = control;
        _listener = listener;
        _add      = add;
    }
    
    @Override
    public void execute() {
        // SWT rejects calls on a disposed widget, so this returns early and the add or remove is
        // silently dropped.
        if (_control.isDisposed()) return;
        if (_add) {
            _control.addDisposeListener(_listener);
            if (_debug_updater) Debug.log.out("DisposeListenerUpdate.execute() - Added DisposeListener");
        } else {
            _control.removeDisposeListener(_listener);
            if (_debug_updater) Debug.log.out("DisposeListenerUpdate.execute() - removed DisposeListener");
        }
    }
    
    private Control         _control;
    private DisposeListener _listener;
    private boolean         _add;
    
    //Debugging
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
