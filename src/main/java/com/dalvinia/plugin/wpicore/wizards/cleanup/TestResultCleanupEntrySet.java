/*
 * Offers each load test result in the repository as a cleanup entry under the key "loadtests",
 * building new entry objects on every call.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

class TestResultCleanupEntrySet extends CleanupEntrySet {

  public TestResultCleanupEntrySet(WptRepository r) {
    super("loadtests");
    _repo = r;
  }
  
  public List<CleanupEntry> getEntries() {
    final List<LoadtestResult> results = _repo.getTestResultList();
    final List<CleanupEntry> entries = new ArrayList<CleanupEntry>(results.size());
    
    for (LoadtestResult o : results) {
      entries.add(new TestResultCleanupEntry(_repo, o));
    }
    
    return (entries);
  }

  public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
    // x is always 0 and y the entry count, so for four entries the result is (0, 4).
    return (new Point(0, entries.size()));
  }

  private final WptRepository _repo;
  
}
