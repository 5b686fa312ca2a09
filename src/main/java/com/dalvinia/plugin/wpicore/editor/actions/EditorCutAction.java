package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * This is the implementation of the cut action for the Editor.
 * 
 * 
 */
public class EditorCutAction extends BaseAction implements ISelectionListener {

    /** The editor handler for this action */
    private WPEditor _editor;

    /**
     * Action ID for this action.
     */
    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorCutAction";

    /** Default constructor */
    public EditorCutAction() {
        // The default constructor leaves _editor null; run() resolves it from the active editor.
        super();
        setId(ID);
    }

    /**
     * Constructor that initialized the handler for this action.
     * 
     * @param text
     *            The text passed through to the base object.
     * @param style
     *            The style of the action passed through to the base object.
     * @param editor
     *            The editor which handles this action.
     */
    public EditorCutAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    /**
     * This method is the entry point for this action.
     */
    public void run() {
        // Unlike the copy and edit actions, run() does the lookup itself, so both entry points
        // behave the same. The active editor is looked up on every run.
        WPEditor editor = _editor;
        if (editor == null) {
            if (!canEnable()) {
                return;
            }
            // Make sure that the active editor is actually the WPEditor.
            IEditorPart activeEditor = Workbench.getInstance()
                    .getActiveWorkbenchWindow().getActivePage()
                    .getActiveEditor();
            // Any editor that is not a WPEditor leaves the action doing nothing.
            if (activeEditor != null
                    && activeEditor instanceof WPEditor) {
                editor = (WPEditor)activeEditor;
            }
            else {
                return;
            }
            // canCut is only checked for an editor that was just looked up. An editor given to the
            // constructor cuts without this check.
            if (!editor.canCut()) {
                return;
            }
        }
        editor.cutSelection();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {

        // Record the selection
        this._selection = selection;

        // The selection is recorded before the enablement check, whatever the outcome.
        checkSelection(part, selection, this);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // All the lookup and checking is in run(), so this only delegates.
        run();
    }

    /*
     * (non-Javadoc)
     * 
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
                        .getActivePart(), selection, action);
            }
        } else {
            return;
        }
    }

    /**
     * Enable/disable the item based on the current selection and what is active
     * in the environment.
     * 
     * @param part
     * @param selection
     * @param action
     */
    private void checkSelection(IWorkbenchPart part, ISelection selection,
            IAction action) {

        // When canEnable fails, the action is disabled whichever part is active.
        if (!canEnable()) {
            action.setEnabled(false);
            return;
        }

        // This is an identity comparison. For other parts the enabled state is left unchanged,
        // unless no editor was supplied and the part is a WPEditor.
        if (part == _editor) {
            action.setEnabled(_editor.canCut());
        } else if (_editor == null && part instanceof WPEditor) {
            action.setEnabled(((WPEditor)part).canCut());
        }
    }
}
