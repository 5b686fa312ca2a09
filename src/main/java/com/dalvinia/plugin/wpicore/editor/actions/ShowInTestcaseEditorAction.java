package com.dalvinia.plugin.wpicore.editor.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Selects the transaction selected in a part in its testcase's editor, opening the editor when
 * needed.
 */
public class ShowInTestcaseEditorAction extends ShowInAction
{
    public ShowInTestcaseEditorAction(IWorkbenchPart source_part)
    {
        super(TextFactory.getText("Testcase_Editor"), source_part);
    }

    /**
     * Enabled for a transaction selection with a transaction, testcase and repository.
     */
    @Override
    protected void updateSelection(ISelection selection)
    {
        _selection = null;
        if (selection instanceof iTransactionSelection)
        {
            iTransactionSelection t = (iTransactionSelection) selection;
            if (t.getTransaction() != null && t.getRootTestcase() != null && t.getRepository() != null)
                _selection = t;
        }
        setEnabled(_selection != null);
    }

    @Override
    public void run()
    {
        iTransactionSelection t = _selection;
        if (t == null)
            return;
        HttpTransaction txn = t.getTransaction();
        EditorManager.getInstance().showTxnInTestcaseEditor(txn, t.getRepository(), t.getRootTestcase(),
            _source_part.getSite().getId());
    }

    private iTransactionSelection _selection;
}
