/*
 * Offers the repository's data sets that no remaining test case uses, sorted by name and all
 * selected by default. It depends on the test case selector, since a test case marked for removal
 * no longer counts as a user.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NameComparator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Point;

class DataSetCleanupEntrySet extends CleanupEntrySet
{
	
	public DataSetCleanupEntrySet(CleanupSelector testcase_selector, WptRepository repo)
	{
		super("datasets");
		_removed_testcases = testcase_selector;
		_repo = repo;
	}

	@Override
	public List<CleanupEntry> getEntries()
	{	
		List<HTTPTestCase> tcs = _repo.getTestcaseList();
		for(CleanupEntry bucket : _removed_testcases.getSelectedEntries())
			tcs.remove( ((TestcaseCleanupEntry)bucket).getTestcase());
		
		// The TreeSet orders data sets by NameComparator. If that comparator ranks two sets as
		// equal, only the first is kept.
		Set<DataSet> dss = new TreeSet<DataSet>(new NameComparator());
		dss.addAll(_repo.getDatasetList());
		List<CleanupEntry> ret = new ArrayList<CleanupEntry>(dss.size());
		for(DataSet ds : dss)
		{
			// A set still used by a remaining HTTP test case or by any browser test case of the
			// repository is not offered.
			if (DataSetUsageLocator.isInUse(ds, tcs, _repo.getBrowserTestcaseList()))
				continue;
			ret.add(new DataSetCleanupEntry(_repo, ds));
		}
		return ret;
	}
	
	@Override
	public Point getDefaultSelectedEntries(List<CleanupEntry> entries)
	{
		return new Point(0, entries.size());
	}

	@Override
	public CleanupSelector getDependantSelector()
	{
		return _removed_testcases;
	}	
	
	private final CleanupSelector _removed_testcases;	
	private final WptRepository _repo;
}
