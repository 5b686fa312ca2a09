/*
 * Wraps one test case as a cleanup entry; removing it deletes the test case from the repository,
 * its label is the test case name, and getTestcase exposes the wrapped case.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

class TestcaseCleanupEntry implements CleanupEntry {

  TestcaseCleanupEntry(WptRepository r, HTTPTestCase o) {
    _testcase = o;
    _repo = r;
  }
  
  public HTTPTestCase getTestcase() { return (_testcase); }
  
  public void remove() {
    _repo.removeTestcase(_testcase);
  }

  public String toString() { return (_testcase.getName()); }

  private final HTTPTestCase _testcase;
  private final WptRepository _repo;
  
}
