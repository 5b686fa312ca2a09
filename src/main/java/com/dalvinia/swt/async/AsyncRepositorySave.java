/*
 * Update target that saves the held repository through the RepositoryManager singleton when
 * AsyncUpdater executes it on the display thread.
 */
package com.dalvinia.swt.async;

import com.aldelix.util.DebugProperties;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

public class AsyncRepositorySave implements AsyncUpdateTarget {

	public AsyncRepositorySave(WptRepository repository)
	{
		_repository = repository;
	}
	
	public void execute()
	{
		RepositoryManager.getInstance().saveWptRepository(_repository);
	}
	
	//data members
	WptRepository   	_repository;
	
	public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
