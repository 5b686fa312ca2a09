/*
 * Removes matching filters from every transaction of the testcase and keeps each removed filter
 * with its transaction, so doUndo can add it back. A null tag removes every filter. A tag ending
 * in "." matches by prefix, and any other tag needs an exact match.
 */
package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;

import java.util.ArrayList;

public class RemoveFiltersCommand extends TestcaseTraversalCommand {

	public RemoveFiltersCommand(HTTPTestCase testcase) {
		this(null, testcase);
	}

	public RemoveFiltersCommand(String tag, HTTPTestCase testcase) {
		this(tag, tag != null && tag.endsWith("."), testcase);
	}
	
	public RemoveFiltersCommand(String tag, boolean subtags, HTTPTestCase testcase) {
		super("Remove filters", testcase);
		_tag = tag;
		_testcase = testcase;
		_is_subtag = subtags;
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
		HttpFilterList filters = txn.getFilters();
		// Collects first, then removes, so the index loop never skips an entry.
		ArrayList filters_to_remove = new ArrayList();
		for (int i = 0; i < filters.size(); ++i) {
			HttpFilter filter = filters.getFilter(i);
			String tag = filter.getTag();
			if (removeFilter(tag)) {
				filters_to_remove.add(filter);
			}
		}
		for (int i = 0; i < filters_to_remove.size(); ++i) {
			HttpFilter filter = (HttpFilter) filters_to_remove.get(i);
			filters.removeFilter(filter);
			// Parallel lists: _txn_list entry i belongs to _removed_filter_list entry i.
			_txn_list.add(txn);
			_removed_filter_list.add(filter);
			_removed++;
		}
	}

	public void doUndo() {
		for (int i = 0; i < _txn_list.size(); ++i) {
			HttpTransaction txn = (HttpTransaction) _txn_list.get(i);
			txn.getFilters().addFilter((HttpFilter) _removed_filter_list.get(i));
			_restored++;
		}
	}

	public int getNumberRemoved() {
		return _removed;
	}

	/**
	 * Always 0, since this command only removes filters.
	 */
	public int getNumberApplied() {
		return 0;
	}
  
	public int getRestored() {
		return _restored;
	}

	public boolean referencesObject(Object o) {
		return o == _testcase;
	}

	private String _tag = null;
	private boolean _is_subtag;
	private HTTPTestCase _testcase = null;
	private ArrayList _txn_list = new ArrayList();
	private ArrayList _removed_filter_list = new ArrayList();
	private int _removed = 0;
	private int _restored = 0;
}
