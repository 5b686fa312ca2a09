package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.ProfileTest;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.ISelection;

/**
 * A load profile within the Repository on the Repositories view
 *
 */
public class LoadProfileSelection implements Cloneable, ISelection, iLoadtestSelection
{
	/**
	 * The load profile
	 */
	private LoadProfile _profile;
	/**
	 * Must be non-null, because equals, toString and getFilePath use it without a check.
	 */
	private Repository _repository;
	private String _source;

	/**
	 * @param profile
	 * 	the profile selected
	 * @param repository
	 * 	the repository containing the profile
	 * @param source
	 */
	public LoadProfileSelection(LoadProfile profile, Repository repository, String source)
	{
		_profile = profile;
		_repository = repository;
		_source = source;
		// toString reads the profile and repository names, so both must be non-null when debug
		// logging is on.
		if (_debug_progress)
			Debug.log.out("LoadProfileSelection() -" + toString());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		// Empty only when no profile is held. The result getters always return null, so this
		// selection never carries results.
		return _profile == null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
	}

	/**
	 * @return the load profile that was selected
	 */
	@Override
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	@Override
	public String toString()
	{
		return "profile=" + _profile.getName() + ", repository=" + _repository.getFilePath()
			+ ",\n      source= " + _source
			;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (obj instanceof LoadProfileSelection == false)
			return false;
		LoadProfileSelection other = (LoadProfileSelection)obj;
		// The repository on this side must be non-null; the other side's repository is passed to
		// equals.
		if (!_repository.equals(other._repository))
			return false;
		// A null profile here matches only a null profile in the other selection.
		if (_profile == null ? other._profile != null : !_profile.equals(other._profile))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Based on the repository, which equals always compares, so equal selections share a hash.
		return _repository.hashCode();
	}

	@Override
	public Repository getRepository()
	{
		return _repository;
	}

	public static boolean _debug_progress = DebugProperties.getDebugState("LoadProfileSelection.progress");

	@Override
	public ProfileTest getOldResults()
	{
		// Always null, because a profile selection holds no old-style results.
		return null;
	}

	@Override
	public LoadtestResult getResult()
	{
		// Always null, because a profile selection holds no load test result.
		return null;
	}

	@Override
	public String getSource()
	{
		return _source;
	}
}
