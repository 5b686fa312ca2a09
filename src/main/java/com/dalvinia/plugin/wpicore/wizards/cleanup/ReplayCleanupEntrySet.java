/*
 * Offers every replay of the test cases not selected for removal, grouped by test case in
 * repository order. By default all replays are selected, or only those whose parent is the test
 * case being pruned.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.graphics.Point;

class ReplayCleanupEntrySet extends CleanupEntrySet
{
	
	public ReplayCleanupEntrySet(CleanupSelector testcase_selector, WptRepository repo,
									HTTPTestCase prune)
	{
		super("replays");
		_removed_testcases = testcase_selector;
		_repo = repo;
		_prune = prune;
	}

	@Override
	public List<CleanupEntry> getEntries()
	{	
		List<HTTPTestCase> tcs = _repo.getTestcaseList();
		for(CleanupEntry bucket : _removed_testcases.getSelectedEntries())
			tcs.remove( ((TestcaseCleanupEntry)bucket).getTestcase());
		// Three replays per test case is only the starting capacity; the list grows as needed.
		List<CleanupEntry> ret = new ArrayList<CleanupEntry>(tcs.size()*3);
		for(HTTPTestCase tc : tcs)
		{
			int num_replays = tc.getNumberReplays();
			for(int i = 0; i < num_replays; i++)
				ret.add(new ReplayCleanupEntry(tc.getReplay(i)));
		}
		return ret;
	}
	
	@Override
	public Point getDefaultSelectedEntries(List<CleanupEntry> entries)
	{
		if (_prune == null)
			return new Point(0,entries.size());

		// Finds the first replay whose parent is the pruned test case and counts the unbroken run
		// after it, which works because getEntries lists each test case's replays together. For
		// example, parents A, B, B, C with B pruned give Point(1, 2), and no match gives null.
		for(ListIterator<CleanupEntry> it = entries.listIterator(); it.hasNext();)
		{
			ReplayCleanupEntry entry = (ReplayCleanupEntry) it.next();
			if (entry.getReplay().getParent() != _prune)
				continue;
			Point ret = new Point(it.previousIndex(), 1);
			while(it.hasNext())
			{
				entry =  (ReplayCleanupEntry) it.next();
				if (entry.getReplay().getParent() != _prune)
					break;
				ret.y++;
			}
			return ret;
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
