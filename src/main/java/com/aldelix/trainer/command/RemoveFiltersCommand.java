package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;

import java.util.ArrayList;

/**
 * Removes all active filters from all transactions in a testcase.
 * If tag is not null, remove filter from all transactions only if
 * the filter tag matches it.
 */
public class RemoveFiltersCommand extends TestcaseTraversalCommand
{
	/** Remove all active filters from the transaction level only */
	public RemoveFiltersCommand(HTTPTestCase testcase)
	{
		this(null, testcase);
	}

	/**
	 * Remove filters from the transaction level with the given tag
	 *
	 * If tag ends in a dot (.) then filters recursively under the tag are removed.
	 *
	 * @param tag Any filter with this exact tag will be removed.
	 */
	public RemoveFiltersCommand(String tag, HTTPTestCase testcase)
	{
		// A trailing dot turns on prefix matching. For example, "a." removes "a.", "a.b" and
		// "a.c", but not "ab".
		this(tag, tag != null && tag.endsWith("."), testcase);
	}
	/**
	 * Remove filters from the transaction level with the given tag
	 *
	 * @param tag
	 * @param subtags If true, filter will be removed if its tag starts with the given tag.
	 *        The tag parameter must end in a dot (.) in order to make sense.
	 */
	public RemoveFiltersCommand(String tag, boolean subtags, HTTPTestCase testcase)
	{
		super("Remove filters", testcase);
		_tag = tag;
		_testcase = testcase;
		_is_subtag = subtags;
	}

	/**
	 * Returns true if the specified tag meets criteria
	 */
	private boolean removeFilter(String filter_tag)
	{
		// A null tag removes every filter, including untagged ones.
		if(_tag == null)
			return true;
		if(_is_subtag)
		{
			// Untagged filters never match a prefix.
			if(filter_tag != null && filter_tag.startsWith(_tag))
				return true;
			return false;
		}
		else
			return _tag.equals(filter_tag);
	}

	public void transaction(HttpTransaction txn, int num_txns)
	{
		HttpFilterList filters = txn.getFilters();
		final ArrayList filters_to_remove = new ArrayList();
		// Matches are collected first and removed afterwards, so removal never shifts indices
		// during the scan.
		for(int i=0; i<filters.size(); ++i)
		{
			HttpFilter filter = filters.getFilter(i);
			String tag = filter.getTag();
			if(removeFilter(tag))
				filters_to_remove.add(filter);
		}
		for(int i=0; i<filters_to_remove.size(); ++i)
		{
			HttpFilter filter = (HttpFilter)filters_to_remove.get(i);
			filters.removeFilter(filter);
			// _txn_list and _removed_filter_list are parallel: entry i of one pairs with entry i
			// of the other. A transaction appears once per filter removed from it.
			_txn_list.add(txn);
			_removed_filter_list.add(filter);
			++_removed;
		}
	}

	public void doUndo()
	{
		for(int i=0; i<_txn_list.size(); ++i)
		{
			HttpTransaction txn = (HttpTransaction)_txn_list.get(i);
			HttpFilterList filters = txn.getFilters();
			// Restored filters are added back with addFilter; their former index is not recorded.
			filters.addFilter((HttpFilter)_removed_filter_list.get(i));
			++_restored;
		}
	}

	/**
	 * Return the number of filters that were actually removed
	 */
	public int getNumberRemoved()
	{
		return _removed;
	}

	/**
	 * Always 0; this command applies no filters
	 */
	public int getNumberApplied()
	{
		return 0;
	}

	/**
	 * Return the number of filters that were actually added
	 */
	public int getRestored()
	{
		return _restored;
	}

	public boolean referencesObject(Object o)
	{
		if(o == _testcase)
			return true;
		else
			return false;
	}

	private String _tag = null;
	private boolean _is_subtag;
	private HTTPTestCase _testcase = null;
	private ArrayList _txn_list = new ArrayList();
	private ArrayList _removed_filter_list = new ArrayList();
	private int _removed = 0;
	private int _restored = 0;
}
