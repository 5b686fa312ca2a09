/*
 * Checks whether a transaction, or any transaction of a test case, has a Dynatrace header filter,
 * and finds that filter's username source. For a test case, each static method builds a fresh
 * checker, runs a TestCaseEnumerator with it as the callback, and then reads the checker's result
 * fields. The private constructor means only these methods create checkers.
 */
package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

public class DynatraceFilterCheck extends TestCaseEnumerationAdapter {
	
	/**
	 * For a single transaction this is just a null check on the filter-list lookup.
	 */
	public static boolean hasDynatraceFilter(HttpTransaction txn) {
		if ( getDynatraceFilter(txn) == null ) {
			return false;
		}
		return true;
	}
	
	
	public static AddDynatraceHeaderFilter getDynatraceFilter(HttpTransaction txn) {
		return txn.getFilters().findDynatraceHeaderFilter();
	}


	public static VUStateDataSource getDynatraceFilterSource(HTTPTestCase testcase) {
		DynatraceFilterCheck checker = new DynatraceFilterCheck();
		TestCaseEnumerator enumerator = new TestCaseEnumerator(testcase, checker);
		enumerator.enumerate();
		return checker._source;
	}
	

	public static boolean hasDynatraceFilter(HTTPTestCase testcase) {
		DynatraceFilterCheck checker = new DynatraceFilterCheck();
		TestCaseEnumerator enumerator = new TestCaseEnumerator(testcase, checker);
		enumerator.enumerate();
		return checker._has_dynatrace_headers;
	}
	

	private DynatraceFilterCheck() {}
	
	
	@Override
	public void transaction(HttpTransaction txn, int number) throws RuntimeException {
		// Once a filter is found, later transactions are skipped, so the source returned comes
		// from the first matching transaction in enumeration order.
		if ( _has_dynatrace_headers ) {
			return;
		}
		AddDynatraceHeaderFilter filter = getDynatraceFilter(txn);
		if ( filter != null ) {
			_has_dynatrace_headers = true;
			_source = filter.getUsernameSource();
		}
	}
	
	
	private boolean _has_dynatrace_headers = false;
	private VUStateDataSource _source = null;
}
