/*
 * Removes matching extractors from every transaction of the testcase, recording each one with its
 * transaction so doUndo can add it back. A null tag matches all extractors. A tag ending in "."
 * matches extractor tags by prefix, and any other tag matches only equal tags. _removed and
 * _restored count the work done in each direction.
 */
package com.aldelix.trainer.command;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.util.ArrayList;

public class RemoveExtractorsCommand extends TestcaseTraversalCommand {

	public RemoveExtractorsCommand(HTTPTestCase testcase) {
		this(null, testcase);
	}

	public RemoveExtractorsCommand(String tag, HTTPTestCase testcase) {
		// For example, "login." enables prefix mode, so "login.user" is removed, while "login"
		// removes only extractors tagged exactly "login".
		this(tag, tag != null && tag.endsWith("."), testcase);
	}
	
	public RemoveExtractorsCommand(String tag, boolean as_subtag, HTTPTestCase testcase) {
		super("Remove extractors", testcase);
		_tag = tag;
		_is_subtag = as_subtag;
		_testcase = testcase;
	}

	public void testCase(TestCase testcase, int number) {
		// do nothing
	}

	public void webPage(WebPage page, int number) {
		// do nothing
	}

	private boolean removeFilter(String filter_tag) {
		if (_tag == null) {
			return true;
		}
		if (_is_subtag) {
			return filter_tag != null && filter_tag.startsWith(_tag);
		}
		return _tag.equals(filter_tag);
	}

	public void transaction(HttpTransaction txn, int number) {
		HttpExtractorList extractors = txn.getExtractors();
		// Matches are collected first because removing inside the index loop would skip the
		// element after each removal.
		ArrayList extractors_to_remove = new ArrayList();
		for (int i = 0; i < extractors.size(); ++i) {
			HttpExtractor extractor = extractors.getExtractor(i);
			String tag = extractor.getTag();
			if (removeFilter(tag)) {
				extractors_to_remove.add(extractor);
			}
		}
		for (int i = 0; i < extractors_to_remove.size(); ++i) {
			HttpExtractor extractor = (HttpExtractor) extractors_to_remove.get(i);
			extractors.removeExtractor(extractor);
			// The two lists run in parallel: entry i of _txn_list owns entry i of
			// _removed_extractor_list.
			_txn_list.add(txn);
			_removed_extractor_list.add(extractor);
			_removed++;
		}
	}

	public void doUndo() {
		for (int i = 0; i < _txn_list.size(); ++i) {
			HttpTransaction txn = (HttpTransaction) _txn_list.get(i);
			txn.getExtractors().addExtractor((HttpExtractor) _removed_extractor_list.get(i));
			_restored++;
		}
	}

	public int getNumberRemoved() {
		return _removed;
	}

	public int getRestored() {
		return _restored;
	}

	public boolean referencesObject(Object o) {
		// Compares by identity with the testcase given to the constructor.
		return o == _testcase;
	}

	private String _tag = null;
	private boolean _is_subtag;
	private HTTPTestCase _testcase = null;
	private ArrayList _txn_list = new ArrayList();
	private ArrayList _removed_extractor_list = new ArrayList();
	private int _removed = 0;
	private int _restored = 0;
	
}
