/*
 * Editor input for TransactionEditor2 that carries a repository, test case and transaction. Name
 * and tooltip both come from the test case's title for the transaction. It always reports that it
 * exists, and because getPersistable returns null the workbench does not save it across sessions.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TransactionEditor2Input extends PlatformObject implements IEditorInput
    {
    private final Repository _repository;
    private final HTTPTestCase _testcase;
    private final HttpTransaction _transaction;
    
    /**
     * Copies the repository, test case and transaction from the selection.
     */
    public TransactionEditor2Input(iTransactionSelection selection)
        {
        this(selection.getRepository(),selection.getTestcase(),selection.getTransaction());
        }

    public TransactionEditor2Input(Repository repository,HTTPTestCase testcase,HttpTransaction transaction)
        {
        _repository = repository;
        _testcase = testcase;
        _transaction = transaction;
        }

    @Override public boolean exists(){ return true; }

    @Override public ImageDescriptor getImageDescriptor() { return null; }

    /**
     * Needs a non-null test case, since the title is looked up through it for this transaction.
     */
    @Override public String getName() { return _testcase.getTitle(_transaction); }

    @Override public IPersistableElement getPersistable() { return null; }

    @Override public String getToolTipText() { return getName(); }

    public HttpTransaction getTransaction(){ return _transaction; }
    public Repository getRepository() {return _repository; }
    public HTTPTestCase getTestcase() { return _testcase; }
    }
