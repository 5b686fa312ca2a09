/*
 * Copies one test result's analytics data from a source repository into a new repository at the
 * destination file and saves it there.
 */
package com.dalvinia.commandline;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;

import java.io.File;
import java.io.IOException;

public class TestResultAnalyticsSaver {
	private Repository _repository;
	private LoadtestResult _result;
	private File _destination;
	
	public TestResultAnalyticsSaver(Repository repository, LoadtestResult result, File destination) {
		_repository = repository;
		_result = result;
		_destination = destination;
	}
	
	public void execute() throws IOException {
		WptRepository new_repo;
		// A name ending in ".wpt", case-sensitive, gets a plain WptRepository; any other name gets
		// an ExtendedWptRepository.
		if (_destination.getName().endsWith(".wpt"))
		{
			new_repo = new WptRepository(_destination);
		}
		else
		{
			new_repo = new ExtendedWptRepository(_destination);
		}
		try 
		{
			// copy the test result for analytics into the new repository
			RepositoryTools.copyTestResultForAnalytics(_repository, new_repo, _result);
		
			// save the new repository
			new_repo.save(_destination);
		} finally {
			// Closed in finally, so the new repository is released even when the copy or the save
			// throws.
			new_repo.close();
		}
	}
}
