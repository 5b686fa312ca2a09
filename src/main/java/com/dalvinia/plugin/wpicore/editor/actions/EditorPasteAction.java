package com.dalvinia.plugin.wpicore.editor.actions;

import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Pastes the clipboard into the testcase editor, at the selection or as a new page.
 */
public class EditorPasteAction extends BaseAction {

    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorPasteAction";

    /** The editor handler for this action */
    private final WPEditor _editor;

    /** True to paste as a new page rather than at the selection */
    private final boolean _as_new_page;

    public EditorPasteAction(String text, int style, WPEditor editor) {
        this(text, style, editor, false);
    }

    public EditorPasteAction(String text, int style, WPEditor editor, boolean as_new_page) {
        super(text, style);
        setId(ID + (as_new_page ? ".new_page" : ""));
        _editor = editor;
        _as_new_page = as_new_page;
    }

    public void run() {
        if (!canEnable() || !_editor.canPaste()) {
            return;
        }
        if (_as_new_page) {
            _editor.pasteAsNewPage();
        } else {
            _editor.paste();
        }
    }

    public void run(IAction action) {
        run();
    }

    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        _selection = selection;
        if (part == _editor) {
            setEnabled(canEnable() && _editor.canPaste());
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
        _selection = selection;
        action.setEnabled(canEnable() && _editor.canPaste());
    }
}
