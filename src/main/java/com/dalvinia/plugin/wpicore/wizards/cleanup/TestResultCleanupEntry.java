/*
 * A cleanup entry for one load test result; removing it deletes the result from the repository,
 * and its label is the result's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;

class TestResultCleanupEntry implements CleanupEntry {
  
  protected TestResultCleanupEntry(WptRepository r, LoadtestResult o) {
    _repo = r;
    _result = o;
  }
  
  public void remove() {
    _repo.removeLoadtestResult(_result);
  }

  public String toString() { return (_result.getName()); }

  private final LoadtestResult _result;
  private final WptRepository _repo;
  
}
