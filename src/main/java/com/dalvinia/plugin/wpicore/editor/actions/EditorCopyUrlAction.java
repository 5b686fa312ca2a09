package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * This is the implementation of the copy URL action for the editor.
 * 
 * 
 */
public class EditorCopyUrlAction extends BaseAction {

    private WPEditor _editor;

    /** ID of this action */
    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorCopyUrlAction";

    /**
     * Constructor
     */
    public EditorCopyUrlAction() {
        // The default constructor leaves _editor null; run(IAction) then acts on the active
        // editor.
        super();
        setId(ID);
    }

    /**
     * Constructor
     * 
     * @param text
     *            The text for this action
     * @param style
     *            The action style
     * @param editor The editor on which the action operates.
     */
    public EditorCopyUrlAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    /**
     * Implementation of the <code>run</code> method.
     */
    public void run() {
        // Needs _editor to be set by the three-argument constructor.
        _editor.copyUrl();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // The active editor is only looked up when none was supplied. It is looked up again on
        // every run.
        if (_editor == null) {
            if (!canEnable()) {
                return;
            }
            // Make sure that the active editor is actually the WPEditor.
            IEditorPart activeEditor = Workbench.getInstance()
                    .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            // Any editor that is not a WPEditor leaves the action doing nothing.
            WPEditor editor;
            if (activeEditor != null
                    && activeEditor instanceof WPEditor) {
                editor = (WPEditor)activeEditor;
            }
            else {
                return;
            }
            // Copying the URL is gated on canCopy, the same test the copy action uses. An editor
            // passed to the constructor skips it.
            if (!editor.canCopy()) {
                return;
            }
            editor.copyUrl();
            return;
        }
        run();
    }

    /*
     * @see ActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {

        // The selection is stored before the null checks, so it is recorded even when there is no
        // workbench or window.
        _selection = selection;

        // Check for a missing workbench or window
        if (Workbench.getInstance() != null
                && Workbench.getInstance().getActiveWorkbenchWindow() != null) {
            IWorkbenchWindow window = Workbench.getInstance()
                    .getActiveWorkbenchWindow();
            if (window.getActivePage() != null
                    && window.getActivePage().getActivePart() != null) {
                // Only reached when the window, the page and the active part all exist.
                checkSelection(Workbench.getInstance()
                        .getActiveWorkbenchWindow().getActivePage()
                        .getActivePart(), action);
            }
        } else {
            return;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        _selection = selection;
        checkSelection(part, this);
    }

    /**
     * Enable/disable the item based on the current selection and what is active
     * in the environment.
     * 
     * @param part
     * @param action
     */
    private void checkSelection(IWorkbenchPart part, IAction action) {

        // When canEnable fails, the action is disabled whichever part is active.
        if (!canEnable()) {
            action.setEnabled(false);
            return;
        }

        // This is an identity comparison. For other parts the enabled state is left unchanged,
        // unless no editor was supplied and the part is a WPEditor.
        if (part == _editor) {
            action.setEnabled(_editor.canCopy());
        } else if (_editor == null && part instanceof WPEditor) {
            action.setEnabled(((WPEditor)part).canCopy());
        }
    }
}
