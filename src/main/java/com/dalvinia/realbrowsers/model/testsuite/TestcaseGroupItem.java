/*
 * Holds one entry of a testcase group: a repository plus either a single testcase or a GroupType
 * that covers a whole class of that repository's testcases.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.repository.Repository;

public class TestcaseGroupItem
{
  public enum GroupType
  {
    ALL, RB, HTTP
  }
  
  public Repository                                                        _repository;
  public com.dalvinia.realbrowsers.model.testcase.ITestcase       _testcase;
  public GroupType                                                         _type;
  
  
  /**
   * Leaves _testcase null, which marks this as a repository-wide entry.
   */
  public TestcaseGroupItem(Repository repository, GroupType type)
  {
    _repository = repository;
    _type = type;
  }
  
  
  /**
   * Leaves _type null, which marks this as a single-testcase entry.
   */
  public TestcaseGroupItem(Repository repository, com.dalvinia.realbrowsers.model.testcase.ITestcase testcases)
  {
    _repository = repository;
    _testcase   = testcases;
  }
}
