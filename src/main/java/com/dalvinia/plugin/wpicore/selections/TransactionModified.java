package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection event dispatched when any part of a transactions fields are modified and/or validated.
 * For example in the request or reponse tabbed panes.
 *
 */
public class TransactionModified implements ISelection {

    @SuppressWarnings("boxing")
	public TransactionModified( HTTPTestCase testcase, Repository repo, HttpTransaction trans, String source ){
        _testcase = testcase;
        _repository = repo;
        _transaction = trans;
        _source = source;

    }
    /**
     * Returns whether this selection is empty.
     *
     * @return <code>true</code> if the selection is empty,
     *   and <code>false</code> otherwise
     */
    @Override
    public boolean isEmpty() {
        // Emptiness depends only on the testcase. Repository, transaction and source are not
        // checked and may be null in a non-empty selection.
        return _testcase == null;
    }

    @Override
    public String toString(){
        // Requires a non-null repository and testcase. On an empty selection this throws
        // NullPointerException.
        return "repository=" + _repository.getFilePath() + ", testcase=" + _testcase.getName()
        + ",\n      transaction=" + _testcase.getTitle(_transaction) + ", source= " + _source;
    }
    public HTTPTestCase _testcase;
    public Repository _repository;
    public HttpTransaction _transaction;
    public String _source;

}
