/*
 * Selection for an error found while replaying a test case. It holds the replay, the failing
 * transaction and a title, and it takes the test case from the replay. The root test case is the
 * replay's parent, and request and response come straight from the stored transaction. equals
 * always compares repositories, but compares test case and transaction only when this side's value
 * is non-null. hashCode uses the repository alone, so selections that are equal share a hash.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

/**
 * An error within the Repository on the Repositories view from replay
 *
 */
public class ReplayErrorSelection extends ErrorSelection implements iTransactionSelection
{
	/**
	 * Only stored here and handed back by getTitle.
	 */
	private String _title;
	private final HTTPTestCaseReplay _replay;

	/**
	 * @param title
	 * @param repository
	 * @param replay
	 * @param transaction
	 * @param source
	 */
	public ReplayErrorSelection(String title, Repository repository, HTTPTestCaseReplay replay, HttpTransaction transaction,
		String source)
	{
		super(repository, source);
		_title = title;
		_transaction = transaction;
		_replay = replay;
		// Must follow the assignment of _replay, and replay must be non-null, because the test
		// case is read from it.
		_testcase = _replay.getTestcase();
		// Logging comes after all fields are set, because toString reads them.
		if (_debug_progress)
			Debug.log.out("ReplayErrorSelection() -" + toString());
	}

	@Override
	public boolean isReplay()
	{
		// Always true here, whereas PlaybackErrorSelection returns false.
		return true;
	}

	@Override
	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}

	@Override
	public HTTPTestCase getRootTestcase()
	{
		return _replay.getParent();
	}

	@Override
	public HttpRequest getRequest()
	{
		// Both accessors need a non-null transaction.
		return _transaction.getRequest();
	}

	@Override
	public HttpResponse getResponse()
	{
		return _transaction.getResponse();
	}

	@Override
	public String toString()
	{
		// Prints the objects' own toString rather than names, so a null test case shows as "null".
		return "testcase=" + _testcase + ", repository=" + _repository
			+ ",\n      source= " + _source
			+ ",\n      transaction= " + _transaction
			;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof ReplayErrorSelection == false)
			return false;
		ReplayErrorSelection other = (ReplayErrorSelection)obj;
		if (!_repository.equals(other._repository))
			return false;
		// A null value on this side skips its check, so it matches whatever the other selection
		// holds.
		if (_testcase != null && !_testcase.equals(other._testcase))
			return false;
		if (_transaction != null && !_transaction.equals(other._transaction))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return _repository.hashCode();
	}

	public String getTitle()
	{
		return _title;
	}

	private static final boolean _debug_progress = DebugProperties.getDebugState("ReplayErrorSelection.progress");
}
