package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.repository.Repository;

import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;

/**
 * A testcase within the Repository on the Repositories view
 *
 */
public class TestcaseSelection implements Cloneable, ISelection, iTestcaseSelection
{
	/**
	 * The state testcase
	 */
	public HTTPTestCase _testcase;
	/**
	 * Null for a plain test case; only the replay constructor sets it.
	 */
	public HTTPTestCaseReplay _replay;
	public Repository _repository;
	public String _source;

	/**
	 * @param testcase
	 * 	the testcase selected
	 * @param repository
	 * 	the repository containing the testcase
	 * @param source
	 */
	public TestcaseSelection(HTTPTestCase testcase, Repository repository, String source)
	{
		_testcase = testcase;
		_repository = repository;
		_source = source;
		// A null replay marks the selection as not a replay for isReplay and getRootTestcase.
		_replay = null;
		if (_debug_progress)
			Debug.log.out("TestcaseSelection() -" + toString());
	}

	public TestcaseSelection(HTTPTestCaseReplay replay, Repository repository,
		String source)
	{
		// replay must be non-null. _testcase holds the replay's own test case, and the parent is
		// reached through _replay.
		_testcase = replay.getTestcase();
		_repository = repository;
		_source = source;
		_replay = replay;
		if (_debug_progress)
			Debug.log.out("TestcaseSelection() -" + toString());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		return _testcase == null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		// This is a shallow copy, so the clone shares the test case, replay and repository.
		try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
	}

	@Override
	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	@Override
	public HTTPTestCase getRootTestcase()
	{
		// For a replay, the root is its parent test case, not the replayed one.
		if (_replay == null)
			return _testcase;
		return _replay.getParent();
	}

	@Override
	public boolean isReplay()
	{
		if (_replay == null)
			return false;
		return true;
	}

	@Override
	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}

	@Override
	public Repository getRepository()
	{
		return _repository;
	}

	@Override
	public String getSource()
	{
		return _source;
	}

	@Override
	public String toString()
	{
		// Needs a non-null test case and repository, and a replay must have a parent. Constructors
		// call this when debug logging is on.
		return "testcase=" + _testcase.getName() + ", repository=" + _repository.getFilePath()
			+ ",\n      source= " + _source
			+ ((_replay == null) ? ", not a replay" : ", parent Testcase= " + _replay.getParent().getName())
			;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof TestcaseSelection == false)
			return false;
		TestcaseSelection other = (TestcaseSelection)obj;
		// The repository must be non-null here. The test case and replay must match on both
		// sides, null included, so a plain selection never equals a replay selection.
		if (!_repository.equals(other._repository))
			return false;
		if (!Objects.equals(_testcase, other._testcase))
			return false;
		if (!Objects.equals(_replay, other._replay))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(_repository, _testcase, _replay);
	}

	public static boolean _debug_progress = DebugProperties.getDebugState("TestcaseSelection.progress");
}
