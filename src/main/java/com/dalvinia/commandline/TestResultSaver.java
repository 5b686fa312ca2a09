package com.dalvinia.commandline;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;

import java.io.File;
import java.io.IOException;

/**
 * Command line routine for saving a single test result from a repository to another file. The
 * constructor takes a Repository, LoadtestResult, and destination File. Executing this class causes
 * a repository to be created at the destination file containing only the given test result. If the
 * destination file has a ".wpt" extension, a WptRepository will be created; otherwise, an
 * ExtendedWptRepository will be created.
 *
 */
public class TestResultSaver
  {
    private Repository     _repository;
    private LoadtestResult _result;
    private File           _destination;


    public TestResultSaver(Repository repository, LoadtestResult result, File destination)
      {
        _repository  = repository;
        _result      = result;
        _destination = destination;
      }


    /**
     * The ".wpt" test is case-sensitive, so "x.WPT" gets an ExtendedWptRepository.
     */
    public void execute() throws IOException
      {
        WptRepository new_repo;

        if (_destination.getName().endsWith(".wpt"))
            new_repo = new WptRepository(_destination);
        else
            new_repo = new ExtendedWptRepository(_destination);

        // The result is copied in before saving, so the file holds only this result. Only the new
        // repository is closed here; the source stays open for the caller.
        try
          {
            RepositoryTools.copyTestResult(_repository, new_repo, _result);
            new_repo.save(_destination);
          }
        finally
          {
            new_repo.close();
          }
      }
  }
