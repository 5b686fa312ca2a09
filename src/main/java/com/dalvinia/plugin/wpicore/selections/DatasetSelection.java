/*
 * Wraps a DataSet and the Repository holding it as a JFace selection, so repository views can pass
 * a selected dataset around. The selection is empty when it has no dataset. Two selections are
 * equal only when their repositories match through Utils.equal and they hold the very same dataset
 * object.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelection;

/**
 * A dataset within the Repository on the Repositories view
 *
 */
public class DatasetSelection implements Cloneable, ISelection, IRepositoryElementSelection
{
	/**
	 * The dataset
	 */
	public DataSet _dataset;
	public Repository _repository;
	public String _source;

	/**
	 * @param testcase
	 * 	the dataset selected
	 * @param repository
	 * 	the repository containing the dataset
	 */
	public DatasetSelection(DataSet testcase, Repository repository)
	{
		_dataset = testcase;
		_repository = repository;
		// When progress debugging is on, the constructor logs this object through toString, which
		// reads the dataset name and the repository file path.
		if (_debug_progress)
			Debug.log.out("DatasetSelection() -" + this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		return _dataset == null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		// Object.clone copies field references, so the clone shares the dataset and repository
		// with the original; since the class implements Cloneable, the catch is not reached in
		// practice.
		try { return super.clone(); } catch (CloneNotSupportedException e) { throw new RuntimeException(e); }
	}

	public DataSet getDataset()
	{
		return _dataset;
	}

	@Override
	public Repository getRepository()
	{
		return _repository;
	}

	@Override
	public String toString()
	{
		return "dataset=" + _dataset.getName() + ", repository=" + _repository.getFilePath()
			;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DatasetSelection))
			return false;
		DatasetSelection other = (DatasetSelection)obj;

		// The dataset is compared by identity, so two distinct but equal DataSet objects give
		// unequal selections.
		return  Utils.equal(_repository, other._repository) && 
				_dataset == other._dataset;
	}

	@Override
	public int hashCode()
	{
		// Rotating the dataset hash keeps equal part hashes from cancelling, e.g. 1 ^
		// rotateLeft(1,2) is 5, not 0.
		return Utils.lookupHash(_repository) ^ Integer.rotateLeft(Utils.lookupHash(_dataset),2) ;
	}

	/**
	 * Read once when the class loads, from the named debug property.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("DatasetSelection.progress");
}
