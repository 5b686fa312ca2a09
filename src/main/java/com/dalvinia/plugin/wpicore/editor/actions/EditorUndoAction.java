package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Undoes the last change made in the testcase editor.
 */
public class EditorUndoAction extends BaseAction {

    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorUndoAction";

    /** The editor handler for this action */
    private final WPEditor _editor;

    public EditorUndoAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    public void run() {
        if (!canEnable() || !_editor.canUndo()) {
            return;
        }
        _editor.undo();
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        _selection = selection;
        if (part == _editor) {
            setEnabled(canEnable() && _editor.canUndo());
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        _selection = selection;
        action.setEnabled(canEnable() && _editor.canUndo());
    }
}
