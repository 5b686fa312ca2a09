package com.dalvinia.swt.async;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;

/**
 * Opens the error view on the display thread and shows the errors of a replay in it.
 */
public class ErrorViewUpdate implements AsyncUpdateTarget {

    public ErrorViewUpdate(HTTPTestCaseReplay replay) {
        _replay = replay;
    }

    @Override
    public void execute() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null || window.getActivePage() == null) return;
        try {
            IViewPart view = window.getActivePage().showView(ErrorView.ID);
            if (view instanceof ErrorView)
                ((ErrorView) view).showSelection(new TestcaseSelection(_replay, null, ErrorView.ID));
        } catch (PartInitException e) {
            Debug.log.out("ErrorViewUpdate.execute() - the error view could not be opened", e);
        }
    }

    private HTTPTestCaseReplay _replay;
}
