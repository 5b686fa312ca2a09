/*
 * Builds the test case cleanup entries from the repository's test cases, sorted by name. It leaves
 * out the test case passed in and each test case referenced by a load profile entry, then wraps
 * the rest in TestcaseCleanupEntry objects. A null test case skips only the first exclusion.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.NameComparator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Point;

class TestcaseCleanupSet extends CleanupEntrySet {

  TestcaseCleanupSet(WptRepository r, HTTPTestCase o) {
    super("testcases");
    _repo = r;
    _testcase = o;
  }
  
  public List<CleanupEntry> getEntries() {
    
    // The TreeSet orders by NameComparator, so test cases whose names compare equal collapse into
    // one entry, and the removals below also match by that comparison.
    final Set<HTTPTestCase> testcases = new TreeSet<HTTPTestCase>(new NameComparator());
    testcases.addAll(_repo.getTestcaseList());
    if (_testcase != null) {
      testcases.remove(_testcase);
    }
    
    // testcases still used by a load profile are not offered for removal
    final List<LoadProfile> profiles = _repo.getProfileList();
    for (LoadProfile p : profiles) {
      // The raw cast lets the profile's entry list be iterated as LoadProfileEntry elements
      // without a compile-time check.
      for (LoadProfileEntry e : (List<LoadProfileEntry>) (List) p.getEntries()) {
        testcases.remove(e.getTestcase());
      }
    }
    
    final List<CleanupEntry> entries = new ArrayList<CleanupEntry>(testcases.size());
    for (HTTPTestCase o : testcases) {
      entries.add(new TestcaseCleanupEntry(_repo, o));
    }

    return (entries);
  }

  public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
    return (new Point(0, entries.size()));
  }

  private final WptRepository             _repo;
  private final HTTPTestCase               _testcase;
  
}
