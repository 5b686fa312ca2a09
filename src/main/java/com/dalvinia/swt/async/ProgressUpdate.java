/*
 * Sets a progress bar's maximum and current value when execute() runs, and does nothing if the bar
 * is disposed.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import org.eclipse.swt.widgets.ProgressBar;

public class ProgressUpdate implements AsyncUpdateTarget {

    public ProgressUpdate(ProgressBar bar, int current, int max) {
        _bar     = bar;
        _current = current;
        _max     = max;
    }
    
    @Override
    public void execute() {
        if (_bar.isDisposed()) return;
        // The maximum goes first because SWT clamps the selection into the current range; showing
        // 150 of 200 on a bar whose maximum was 100 would otherwise stick at 100.
        _bar.setMaximum(_max);
        _bar.setSelection(_current);
        if (_debug_updater) Debug.log.out("AsyncUpdater.processUpdate() - Updated ProgressBar with: value=" + _current + ", max=" + _max );
    }
    
    private ProgressBar _bar;
    private int         _current;
    private int         _max;
    
    //Debugging
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
