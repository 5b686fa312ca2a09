package com.aldelix.trainer.command;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.util.ArrayList;

/**
 * Removes all active extractors from all transactions in a testcase.
 * If tag is not null, remove an extractor from all transactions only if
 * the extractor tag matches it.
 */
public class RemoveExtractorsCommand extends TestcaseTraversalCommand
{
	/** Remove all active extractors from the transaction level only */
	public RemoveExtractorsCommand(HTTPTestCase testcase)
	{
		this(null, testcase);
	}

	/**
	 * Remove extractors from the transaction level with the given tag
	 *
	 * If tag ends in a dot (.) then the extractors tagged recursively under that tag
	 * will be deleted.
	 *
	 * @param tag Any extractor with this exact tag will be removed.
	 */
	public RemoveExtractorsCommand(String tag, HTTPTestCase testcase)
	{
		// A trailing dot turns on prefix matching. For example, "a." removes "a.", "a.b" and
		// "a.c", but not "ab".
		this(tag, tag != null && tag.endsWith("."), testcase);
	}

	/**
	 * Remove extractors from the transaction level with the given tag
	 *
	 * @param tag
	 * @param as_subtag if true, extractor will be removed if its tag starts with the given tag
	 */
	public RemoveExtractorsCommand(String tag, boolean as_subtag, HTTPTestCase testcase)
	{
		super("Remove extractors", testcase);
		_tag = tag;
		_is_subtag = as_subtag;
		_testcase = testcase;
	}

	public void testCase(TestCase test, int num_txn) {}
	public void webPage(WebPage page, int pages_in) {}

	/**
	 * Returns true if the given extractor should be removed
	 */
	private boolean removeFilter(String filter_tag)
	{
		// A null tag removes every extractor, including untagged ones.
		if(_tag == null)
			return true;

		if(_is_subtag)
		{
			// Untagged extractors never match a prefix.
			if(filter_tag != null && filter_tag.startsWith(_tag))
				return true;
			return false;
		}
		// Exact match; an extractor with a null tag never matches.
		return _tag.equals(filter_tag);
	}

	public void transaction(HttpTransaction txn, int num_txns)
	{
		HttpExtractorList extractors = txn.getExtractors();
		final ArrayList extractors_to_remove = new ArrayList();
		// Matches are collected first and removed afterwards, so removal never shifts indices
		// during the scan.
		for(int i=0; i<extractors.size(); ++i)
		{
			HttpExtractor extractor = extractors.getExtractor(i);
			String tag = extractor.getTag();
			if(removeFilter(tag))
				extractors_to_remove.add(extractor);
		}
		for(int i=0; i<extractors_to_remove.size(); ++i)
		{
			HttpExtractor extractor = (HttpExtractor)extractors_to_remove.get(i);
			extractors.removeExtractor(extractor);
			// _txn_list and _removed_extractor_list are parallel: entry i of one pairs with entry
			// i of the other. A transaction appears once per extractor removed from it.
			_txn_list.add(txn);
			_removed_extractor_list.add(extractor);
			++_removed;
		}
	}

	public void doUndo()
	{
		for(int i=0; i<_txn_list.size(); ++i)
		{
			HttpTransaction txn = (HttpTransaction)_txn_list.get(i);
			HttpExtractorList extractors = txn.getExtractors();
			// Restored extractors are added back with addExtractor; their former index is not
			// recorded.
			extractors.addExtractor((HttpExtractor)_removed_extractor_list.get(i));
			++_restored;
		}
	}

	/**
	 * Return the number of extractors that were actually removed
	 */
	public int getNumberRemoved()
	{
		return _removed;
	}

	/**
	 * Return the number of extractors that were actually added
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
	private ArrayList _removed_extractor_list = new ArrayList();
	private int _removed = 0;
	private int _restored = 0;
}
