/*
 * Holds a repository plus either a group type or a single testcase; each constructor sets only one
 * of the two, so the other stays null.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

public class TestcaseGroupItem {
	
	public enum GroupType {
		ALL,
		RB,
		HTTP
	}
	
	public TestcaseGroupItem(Repository repository, GroupType type) {
		_repository = repository;
		_type = type;
	}
	
	
	public TestcaseGroupItem(Repository repository, ITestcase testcases) {
		_repository = repository;
		_testcase = testcases;
	}
	
	public Repository _repository;
	public GroupType _type;
	public ITestcase _testcase;
}
