package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.ProfileTest;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

/**
 * Load test results within the Repository on the Repositories view
 * 
 */
public class ResultsSelection implements Cloneable, ISelection,
		iLoadtestSelection {
	/**
	 * The load test results
	 */
    private LoadtestResult _result;
	/**
	 * Copied from the result when the selection is constructed.
	 */
	public LoadProfile _profile;
	public Repository _repository;
	public String _source;

	/**
	 * @param results 
	 * 		the results selected
	 * @param repository
	 *            the repository containing the load test results
	 * @param source
	 *            a description of the location/ origin of this selection
	 */
	public ResultsSelection(LoadtestResult results, Repository repository,
			String source) {
		this._result = results;
		// results must be non-null here, even though isEmpty and toString allow a null result.
		_profile = results.getLoadProfile();
		_repository = repository;
		_source = source;
		if (_debug_progress)
			Debug.log.out("LoadProfileSelection() -" + this.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return _result == null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public LoadProfile getLoadProfile() {
		return _profile;
	}

    /**
     * Get the load test results that were selected
     * 
     * @return old-style load test results.
     */
    @Override
    public ProfileTest getOldResults() {
        // This selection type is LoadtestResult only.
        return null;
    }

    /**
	 * Get the load test results that were selected
	 * 
	 * @return load test results.
	 */
	@Override
	public LoadtestResult getResult() {
		return _result;
	}

	@Override
	public String toString() {
		// Each field is checked for null, so the text can be built for a partly filled selection.
		return "results= " + (_result == null ? "null test" : _result.getName()) + " profile="
				+ (_profile == null ? null : _profile.getName())
				+ ", repository=" + (_repository == null ? "null repository" : _repository.getFilePath())
				+ ",\n      source= " + _source;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof ResultsSelection == false)
			return false;
		ResultsSelection other = (ResultsSelection) obj;
		// The repository must be non-null on this side. A null profile or result here skips that
		// comparison, and _source is not compared.
		if (!_repository.equals(other._repository))
			return false;
		if (_profile != null && !_profile.equals(other._profile))
			return false;
		if (_result != null && !_result.equals(other._result))
			return false;
		return true;
	}

	/**
	 * Our hashcode is the hash code of the class XORed with
	 * the hash code of the repository
	 *  and the hash code of the result object.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return ResultsSelection.class.hashCode() ^ Utils.lookupHash(_repository) ^ Utils.lookupHash(_result);
	}
	@Override
	public Repository getRepository() {
		return _repository;
	}

	/**
	 * Public and not final, so debug logging can be switched at runtime.
	 */
	public static boolean _debug_progress = DebugProperties
			.getDebugState("ResultsSelection.progress");

	@Override
	public String getSource() {
		return _source;
	}
}
