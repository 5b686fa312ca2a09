package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.net.WebPage;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.plugin.wpicore.editor.WPEditor;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.workbench.actions.BaseAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Action that exports the data to text file from the WPEditor.
 */

public class EditorExportAction extends BaseAction implements ISelectionListener {
    
    /** The editor on which the operation is run. */
    private WPEditor _editor;
    
    /** Identifier for the action */
    private static final String ID = "com.dalvinia.plugin.wpicore.editor.actions.EditorExportAction";

    /**
     * Constructor without the editor.
     */
    public EditorExportAction() {
        // The default constructor leaves _editor null; run() resolves it from the active editor.
        super();
        setId(ID);
    }

    /**
     * Constructor with the editor.
     * 
     * @param text
     *            The text for this action
     * @param style
     *            The action style
     * @param editor
     *            The editor on which the operation is run.
     */
    public EditorExportAction(String text, int style, WPEditor editor) {
        super(text, style);
        setId(ID);
        _editor = editor;
    }

    /**
     * Implementation of the <code>run</code> method.
     */
    public void run() {
        // Both entry points end up here. The active editor is looked up on every run.
        WPEditor editor = _editor;
        if (editor == null) {
            if (!canEnable()) {
                return;
            }
            // Make sure that the active editor is actually the WPEditor.
            IEditorPart activeEditor = Workbench.getInstance()
                    .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            // Any editor that is not a WPEditor leaves the action doing nothing.
            if (activeEditor != null
                    && activeEditor instanceof WPEditor) {
                editor = (WPEditor)activeEditor;
            }
            else {
                return;
            }
            // Export is gated on canCopy, the same test used for enablement below.
            if (!editor.canCopy()) {
                return;
            }
        }
        
        ISelection selection = editor.getSelection();
        // A null or empty selection ends the action before any file dialog is shown.
        if (selection == null || selection.isEmpty()) {
            return;
        }
        
        HttpTransaction httpTransaction = null;
        if (selection instanceof WebPageSelection) {
            WebPage webpage = ((WebPageSelection)selection)._webpage;
            // For a page, the transaction exported is the one the page reports as its own page
            // transaction.
            int pageTransactionIndex = webpage.findPageTransaction();
            httpTransaction = webpage.getTransaction(pageTransactionIndex);
        } else if (selection instanceof TransactionSelection) {
            // Any other selection type returns before a file is chosen.
            httpTransaction = ((TransactionSelection)selection)._transaction;
        } else {
            return;
        }
        
        FileDialog fileDialog = new FileDialog(editor.getSite().getShell(),
                SWT.SAVE);
        fileDialog.setText(TextFactory.getText("EditorExportAction.dialog"));
        fileDialog.setFilterExtensions(new String[] { "*.txt" });
        // open() returns null when the user cancels the dialog. An empty path is treated the same
        // way, and nothing is written.
        String pathName = fileDialog.open();

        File file = null;

        if (pathName != null && !pathName.equals("")) {
            file = new File(pathName);
        }

        if (file != null) {
            try {
                // Opening the stream creates the file, or truncates an existing one, before
                // anything is written.
                FileOutputStream fileOut = new FileOutputStream(file);
                try {
                    // The editor decides whether the request or the response goes to the file;
                    // only one of them is written.
                    if (editor.exportRequest()) {
                        writeMessage(fileOut, httpTransaction.getRequest());
                    } else {
                        writeMessage(fileOut, httpTransaction.getResponse());
                    }
                } catch (IOException ioe) {
                    // Write and open failures are only logged; the user gets no dialog.
                    Debug.log
                            .out(
                                    "TransactionExportDialog.okPressed() - failed to write file",
                                    ioe);
                } finally {
                    try {
                        fileOut.close();
                    } catch (IOException ioe) {
                        Debug.log.out(
                                "TransactionExportDialog.okPressed() - failed to close file",
                                ioe);
                    }
                }
            } catch (FileNotFoundException fnf) {
                Debug.log.out(
                                "TransactionExportDialog.okPressed() - file not found ",
                                fnf);
            }
        }
    }
    
    /**
     * Writes the message out to the OutputStream. Used by the run method
     * for writing the request or response object out to a file.
     * 
     * @param outputStream
     *            The outputStream to which to write the message.
     * @param message
     *            The message being written out.
     * @throws IOException
     */
    private void writeMessage(OutputStream outputStream,
            BaseMessage message) throws IOException {
        // Write out the start line.
        StartLine sl = message.getStartLine();
        // Only the first getLength() bytes of each buffer are written. The start line, headers and
        // body go out back to back, with nothing added between them.
        outputStream.write(sl.peekBytes(), 0, sl.getLength());

        // Write out the headers.
        HeaderSet headers = message.getHeaders();
        outputStream.write(headers.peekBytes(), 0, headers.getLength());

        // Write out the body if there is one.
        byte[] bytes = null;
        // A missing body, or a body with no buffer, writes nothing after the headers.
        int length = 0;
        MessageBody body = message.getBody();
        if (body != null) {
            bytes = body.peekBytes();
            length = body.getLength();
        }
        if (bytes != null) {
            outputStream.write(bytes, 0, length);
        }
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
            action.setEnabled(_editor.canCopy());
        } else if (_editor == null && part instanceof WPEditor) {
            action.setEnabled(((WPEditor)part).canCopy());
        }
    }
}
