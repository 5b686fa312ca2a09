package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Redoes the last change undone in the testcase editor.
 */
public class EditorRedoAction extends BaseAction {

    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorRedoAction";

    /** The editor handler for this action */
    private final WPEditor _editor;

    public EditorRedoAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    public void run() {
        if (!canEnable() || !_editor.canRedo()) {
            return;
        }
        _editor.redo();
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        _selection = selection;
        if (part == _editor) {
            setEnabled(canEnable() && _editor.canRedo());
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        _selection = selection;
        action.setEnabled(canEnable() && _editor.canRedo());
    }
}
