/*
 * Turns session logging on or off to match the action's checked state, and re-enables the action
 * on every state check.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class ToggleTracelogAction extends AppStateAction {
    
    @Override
    public void run(IAction action) {
        super.run(action);
        SystemProperties.getInstance().setSessionLoggingEnabled(action.isChecked());
    }
    
    @Override
    public void checkState(AppState state, ISelection selection) {
        IAction action = getAction();
        // A null action is skipped rather than dereferenced.
        if(action != null) {
            action.setEnabled(true);
        }
    }
}
