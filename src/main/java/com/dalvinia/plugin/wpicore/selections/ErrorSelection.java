/*
 * Base for selections that point at an error inside a test case. The constructor stores only the
 * repository and source; subclasses fill _testcase and _transaction after super returns. The
 * getters, isEmpty and getWebPage read those fields, so a subclass must set _testcase before
 * getWebPage is used. equals and hashCode are left abstract, so each subclass defines its own
 * identity.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;

public abstract class ErrorSelection implements Cloneable, ISelection, iTestcaseSelection, iTransactionSelection
{
	/**
	 * The original test case for this error.
	 */
	public HTTPTestCase _testcase;
	public Repository _repository;
	public String _source;
	public HttpTransaction _transaction;

	public ErrorSelection(Repository repository, String source)
	{
		_repository = repository;
		_source = source;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		// Empty when the subclass set no test case, even if a repository and transaction are
		// present.
		return _testcase == null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
	}

	@Override
	public HTTPTestCase getRootTestcase()
	{
		// ReplayErrorSelection overrides this to return the replay's parent instead.
		return _testcase;
	}

	@Override
	public abstract boolean isReplay();

	@Override
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	@Override
	public Repository getRepository()
	{
		return _repository;
	}

	@Override
	public HttpTransaction getTransaction()
	{
		return _transaction;
	}
	
	/**
	 * Get the web page that contains the current selected transaction
	 * @return the containing page, or null if none
	 */
	@Override
	public WebPage getWebPage()
	{
		WebPage result = null;
		
		// A negative index means the transaction lies in no page of the test case, and the method
		// then returns null; _testcase must be non-null here.
		int page_idx = _testcase.findContainingPageIndex(getTransaction());
		if (page_idx >= 0)
			result = _testcase.getPage(page_idx);
		return result;
	}

	@Override
	public String getSource()
	{
		return _source;
	}
	
	@Override
	abstract public boolean equals(Object obj);

	@Override
	abstract public int hashCode();
}
