/*
 * Editor input holding a repository and a transaction, with a fixed name that doubles as its
 * tooltip. Unlike TransactionEditor2Input it carries no test case. It always reports that it
 * exists, and it has no persistable form.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TransactionEditorInput extends PlatformObject implements IEditorInput
    {
    private final Repository _repository;
    private final HttpTransaction _transaction;
    
    /**
     * Copies the repository and transaction from the selection.
     */
    public TransactionEditorInput(iTransactionSelection selection)
        {
        this(selection.getRepository(),selection.getTransaction());
        }

    public TransactionEditorInput(Repository repository,HttpTransaction transaction)
        {
        _repository = repository;
        _transaction = transaction;
        }

    @Override public boolean exists(){ return true; }

    @Override public ImageDescriptor getImageDescriptor() { return null; }

    @Override public String getName() { return "transaction"; }

    @Override public IPersistableElement getPersistable() { return null; }

    @Override public String getToolTipText() { return getName(); }

    public HttpTransaction getTransaction(){ return _transaction; }
    public Repository getRepository() {return _repository; }
    }
