/*
 * Lists configured test cases whose response content can be dropped. It depends on the test case
 * selector and leaves out the test cases already picked for removal there.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.graphics.Point;

class ContentCleanupEntrySet extends CleanupEntrySet
{
	
	public ContentCleanupEntrySet(CleanupSelector testcase_selector, WptRepository repo,
									HTTPTestCase prune)
	{
		super("response_content");
		_removed_testcases = testcase_selector;
		_repo = repo;
		_prune = prune;
	}

	@Override
	public List<CleanupEntry> getEntries()
	{	
		// Test cases selected for removal in the other selector are taken out, and unconfigured
		// ones are skipped below.
		List<HTTPTestCase> tcs = _repo.getTestcaseList();
		for(CleanupEntry bucket : _removed_testcases.getSelectedEntries())
			tcs.remove( ((TestcaseCleanupEntry)bucket).getTestcase());
		List<CleanupEntry> ret = new ArrayList<CleanupEntry>(tcs.size());
		for(HTTPTestCase tc : tcs)
		{
			if (!tc.isConfigured())
				continue;
			ret.add(new ContentCleanupEntry(tc));
		}
		return ret;
	}
	
	@Override
	public Point getDefaultSelectedEntries(List<CleanupEntry> entries)
	{
		// With no test case to prune, every entry is selected by default. With one, only its row
		// is selected, for example Point(2, 1) when it is the third entry. If it is not listed,
		// the result is null.
		if (_prune == null)
			return new Point(0,entries.size());
		for(ListIterator<CleanupEntry> it = entries.listIterator(); it.hasNext();)
		{
			CleanupEntry entry = it.next();
			if ( ((ContentCleanupEntry)entry).getTestcase() != _prune)
				continue;
			return new Point(it.previousIndex(), 1);
		}
		return null;
	}	
	

	@Override
	public CleanupSelector getDependantSelector()
	{
		return _removed_testcases;
	}	
	
	private final CleanupSelector _removed_testcases;	
	private final WptRepository _repo;
	private final HTTPTestCase _prune;
}
