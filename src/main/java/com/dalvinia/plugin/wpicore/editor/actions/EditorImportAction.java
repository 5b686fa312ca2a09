package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.net.WebPage;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.editor.configuration.ResetDialog;
import com.dalvinia.plugin.wpicore.editor.configuration.TransactionImportDialog;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;
import com.dalvinia.util.DetailedError;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Action that imports a transaction from files into the WPEditor.
 */
public class EditorImportAction extends BaseAction
        {
    
    /** The editor on which the action operates. */
    private WPEditor _editor;

    /** True when _editor was taken from the active editor by run(IAction). */
    private boolean _editorFromWorkbench;

    /** ID of this action. */
    public static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorImportAction";

    /**
     * Default constructor.
     */
    public EditorImportAction() {
        // The default constructor leaves _editor null; run(IAction) later takes it from the active
        // editor.
        super();
        setId(ID);
    }

    /**
     * Constructor for setting the editor on which the import action operates.
     * 
     * @param text
     *            The text to be displayed with this action.
     * @param style
     *            The style of the action.
     * @param editor
     *            The editor for which the action is run.
     */
    public EditorImportAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    /**
     * Implementation of the <code>run</code> method.
     */
    public void run() {
        // The selection is captured before any reset, so resetEditorSelection can select the same
        // page or transaction again afterwards.
        ISelection currentSelection = _editor.getSelection();

        // If the table is currently sorted, reset to the original order.
        // Only do this if the editor is editable.
        if (_editor.isSorted() && _editor.isEditable()) {
            // The session will be reset by this action, so ask the user
            // whether to proceed.
            ResetDialog reset = new ResetDialog(_editor.getSite().getShell(), 1);
            // Declining the reset stops the import before the table is touched.
            if (reset.open() != Window.OK) {
                return;
            }
            // After the table is restored, the selection is put back; an unknown selection type
            // ends the action.
            _editor.restoreTable(false);

            if (!resetEditorSelection(currentSelection)) {
                return;
            }
        }

        // If the table is currently showing a comparison, stop it.
        if (_editor.isShowingComparison()) {
            // The session will be reset by this action, so ask the user
            // whether to proceed.
            ResetDialog reset = new ResetDialog(_editor.getSite().getShell(), 0);
            // A sorted table and a comparison can both be present, so the user may be asked twice.
            // Declining either one stops the import.
            if (reset.open() != Window.OK) {
                return;
            }
            _editor.clearComparison();

            // The selection captured earlier is used again, not one read after the first reset.
            if (!resetEditorSelection(currentSelection)) {
                return;
            }
        }

        // Open the dialog.
        TransactionImportDialog dialog = new TransactionImportDialog(_editor.getSite().getShell());
        // Only CANCEL aborts; any other return code goes on to build the transaction.
        if (dialog.open() == Window.CANCEL) {
            return;
        }

        // retrieve values from dialog
        try {
            HttpTransaction transaction = HttpTransactionFactory
                    .buildTransactionFromFiles(dialog.getRequestFile(), dialog
                            .getResponseFile());
            // The SSL flag is set after parsing and before the editor receives the transaction.
            transaction.setSecure(dialog.isSSL());
            _editor.handleImport(transaction);

        } catch (ParsingException pe) {

            // Create the detailed error dialog
            DetailedError detailedError = new DetailedError(
                    TextFactory.getText("EditorImportAction.error"), TextFactory
                            .getText("EditorImportAction.error"), TextFactory
                            .getText("EditorImportAction.parse"), TextFactory
                            .getText("EditorImportAction.parseDetail"),
                    new String[] { TextFactory
                            .getText("EditorImportAction.parseSolution1") });
            // A parse failure and a read failure show different error texts, and both are also
            // logged.
            new DetailedErrorDialog(_editor.getSite().getShell(), detailedError).open();

            // Debug
            Debug.log.out("EditorImportAction.run() - ", pe);

        } catch (IOException ioe) {

            // Create the detailed error dialog
            DetailedError detailedError = new DetailedError(
                    TextFactory.getText("EditorImportAction.error"), TextFactory
                            .getText("EditorImportAction.error"), TextFactory
                            .getText("EditorImportAction.read"), TextFactory
                            .getText("EditorImportAction.readDetail"),
                    new String[] { TextFactory
                            .getText("EditorImportAction.readSolution1") });
            new DetailedErrorDialog(_editor.getSite().getShell(), detailedError).open();

            // Debug
            Debug.log.out("EditorImportAction.run() - ", ioe);
        }
    }
    
    /**
     * This method resets to the editor selection if it has been lost. It is
     * called by the run method if a reset of the current session is done.
     * @param currentSelection The selection returned by the getSelection call on the WPEditor.
     * @return True if the selection succeeded, false if an invalid selection is found.
     */
    private boolean resetEditorSelection(ISelection currentSelection) {
        // The page and transaction branches select in the table and pass the editor id along. A
        // null selection fails the instanceof tests and returns false.
        if (currentSelection instanceof WebPageSelection) {
            WebPage webpage = ((WebPageSelection)currentSelection)._webpage;
            // Select the page, passing the editor id along.
            _editor.setTableSelection(webpage, "com.dalvinia.plugin.wpicore.editor.WPEditor");
        }
        else if (currentSelection instanceof TransactionSelection) {
            HttpTransaction transaction =
                    ((TransactionSelection)currentSelection)._transaction;
            // Select the transaction, passing the editor id along.
            _editor.setTableSelection(transaction, "com.dalvinia.plugin.wpicore.editor.WPEditor");
        }
        else if (currentSelection instanceof TestcaseSelection) {
            // No page or transaction was selected, so there is nothing to select again.
        }
        else {
            // Unexpected selection type.
            Debug.log.out("EditorImportAction.run() - invalid selection");
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        // Unlike the other editor actions, there is no capability check after the lookup; any
        // WPEditor that is found runs the import.
        if (_editor == null || _editorFromWorkbench) {
            if (!canEnable()) {
                return;
            }
            // Make sure that the active editor is actually the WPEditor.
            IEditorPart activeEditor = Workbench.getInstance()
                    .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            // Any editor that is not a WPEditor leaves the action doing nothing.
            if (activeEditor != null
                    && activeEditor instanceof WPEditor) {
                _editor = (WPEditor)activeEditor;
                _editorFromWorkbench = true;
            }
            else {
                return;
            }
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
                        .getActivePart(), selection, action);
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
        checkSelection(part, selection, this);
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

        // Import is always enabled on the matching editor, with no capability query. Other parts
        // leave the state unchanged, unless the editor is looked up and the part is a WPEditor.
        if (part == _editor) {
            action.setEnabled(true);
        } else if ((_editor == null || _editorFromWorkbench) && part instanceof WPEditor) {
            action.setEnabled(true);
        }
    }
}
