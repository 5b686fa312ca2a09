package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Simplistic runnable that iterates over a set of IUpdate targets and calls update on
 * all of them.
 */
class UpdateDispatchRunner implements Runnable {

    private final IUpdate[] _update_targets;

    UpdateDispatchRunner(
        IUpdate... update_targets
    ) {
        // The array is kept as passed; an empty one makes run do nothing.
        _update_targets = update_targets;
    }

    @Override
    public void run() {
        // Targets update in array order. Only RuntimeException is caught, so an Error still stops
        // the remaining targets.
        for (IUpdate target : _update_targets) {
            try {
                target.update();
            } catch (RuntimeException err) {
                // Log and continue so one failing target doesn't stop the others.
                WpiCore.getDefault().getLog().log(
                    new Status(
                        IStatus.ERROR,
                        "org.eclipse.ui.workbench.texteditor", //$NON-NLS-1$
                        (String)null,
                        err
                   )
               );
            }
        }
    }
}
