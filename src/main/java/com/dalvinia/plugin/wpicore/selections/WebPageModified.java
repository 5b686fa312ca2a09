package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;

/**
 * A selection event dispatched when any part of a WebPages fields are modified and/or validated.
 * For example in the UI attributes tab.
 *
 */
public class WebPageModified implements ISelection {

    @SuppressWarnings("boxing")
	public WebPageModified(HTTPTestCase testcase, Repository repo, WebPage page, String source ){
        _testcase = testcase;
        _repository = repo;
        _page = page;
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
        // Emptiness depends only on the testcase. Repository, page and source are not checked and
        // may be null in a non-empty selection.
        return _testcase == null;
    }

    @Override
    public String toString(){
        // Requires a non-null repository and testcase. On an empty selection this throws
        // NullPointerException.
        return "repository=" + _repository.getFilePath() + ", testcase=" + _testcase.getName()
        + ",\n      page=" + _testcase.getTitle(_page) + ", source= " + _source;
    }
    public HTTPTestCase _testcase;
    public Repository _repository;
    public WebPage _page;
    public String _source;

}
