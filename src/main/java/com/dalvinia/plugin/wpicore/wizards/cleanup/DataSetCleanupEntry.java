/*
 * Cleanup entry for one data set: it is labelled with the set's name, and remove takes the set out
 * of the repository.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.param.DataSet;
import com.dalvinia.repository.WptRepository;

class DataSetCleanupEntry implements CleanupEntry
{
	
	protected DataSetCleanupEntry(WptRepository repo, DataSet ds)
	{
		_repo = repo;
		_dataset = ds;
	}

	public void remove()
	{
		_repo.removeDataset(_dataset);
	}
	
	@Override
	public String toString()
	{
		return _dataset.getName();
	}
	
	private final DataSet _dataset;
	private final WptRepository _repo;	
}
