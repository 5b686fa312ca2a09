package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RepositoryTools {
	
	/** Create a new LoadProfile in the indicated Repository. Add entries for each Testcase in
	 * the supplied list.
	 */
	public static LoadProfile createNewLoadProfile(Repository repo, Collection<ITestcase> testcases) {
		// Precondition: every testcase must already be in the repository's HTTP or browser
		// testcase list. A copy is checked, so the caller's collection is untouched, and nothing
		// is added when the check fails.
		Collection<ITestcase> check_list = new ArrayList<ITestcase>();
		check_list.addAll(testcases);
		for(ITestcase testcase: repo.getTestcaseList()) {
			if(check_list.contains(testcase)) {
				check_list.remove(testcase);
			}
		}
		for(ITestcase testcase: repo.getBrowserTestcaseList()) {
			if(check_list.contains(testcase)) {
				check_list.remove(testcase);
			}
		}
		if(check_list.size()>0) throw new IllegalArgumentException("testcases must be present in repository");
		
		Collection<String> names = NameUtils.getNames(repo.getProfileList());
		// The generated name is kept distinct from the existing profile names.
		String default_name = NameManager.synthesizeName(TextFactory.getText("New_Load_Configuration"), names);
		
		LoadProfile lp = new LoadProfile(default_name);

		// The profile is added to the repository before its entries are filled in.
		repo.addProfile(lp); 

		for(ITestcase testcase: testcases) {
			lp.add(new LoadProfileEntry(testcase));
		}
		return lp;
	}
	
			
	/** Copy the contents of one generic Repository into another. We are calling Repository.add
	 * methods, so this method does the right thing whether the source or target Repository is
	 * an extended Repository.
	 */
	public static void copyContents(Repository source, Repository target) {		
		// Testcases and datasets are added before the profiles and results that refer to them.
		for(HTTPTestCase testcase: source.getTestcaseList()) {
			target.addTestcase(testcase);
		}
		for(SteppedTestcase testcase: source.getBrowserTestcaseList()) {
			target.addBrowserTestcase(testcase);
		}
		for(DataSet set: source.getDatasetList()) {
			target.addDataset(set);
		}
		for(LoadProfile profile: source.getProfileList()) {
			target.addProfile(profile);
		}
		for(LoadtestResult result: source.getTestResultList()) {
			target.addLoadtestResult(result);
		}
	}
	
	/** Copy a LoadtestResult and all its required metadata (Testcases, LoadProfiles and DataSets)
	  * from one generic Repository into another. We are calling Repository.add
	  * methods, so this method does the right thing whether the source or target Repository is
	  * an extended Repository.
 	  */
	public static void copyTestResult(Repository source, Repository target, LoadtestResult result) {
		target.addLoadtestResult(result);
		target.addProfile(result.getParentProfile());
		for(LoadProfileEntry entry: result.getLoadProfile().getEntries()) {
			target.addTestcase(entry.getITestcase());
		}
		// Datasets are looked up in the source repository through the result's load profile.
		Set<DataSet> referenced_datasets = DataSetUsageLocator.findReferencedDatasets(source, result.getLoadProfile());
		for(DataSet dataset: referenced_datasets) {
			target.addDataset(dataset);
		}
	}

	/** Similar to copyTestResult, but it's assumed that the result is going to be used for analytics
	  * and not to associate the result with a repository. Specifically, ITestcases are deflated into
	  * either HTTPTestcases, or SteppedTestcases that strip out all their actual
	  * steps, leaving only the name of the testcase. DataSets are not copied. The original testcases
	  * in the given result will not be modified.
 	  */
	public static void copyTestResultForAnalytics(Repository source, Repository target, LoadtestResult result) {
		// Insertion-ordered map of each entry's original testcase, used to restore the entries
		// afterwards.
		Map<LoadProfileEntry, ITestcase> originals = new LinkedHashMap<LoadProfileEntry, ITestcase>();
		for(LoadProfileEntry entry: result.getLoadProfile().getEntries()) {
			ITestcase original = entry.getITestcase();
			originals.put(entry, original);
			// A SteppedTestcase becomes a name-only stub. Every other ITestcase becomes an
			// HTTPTestCase carrying just its name.
			if(original instanceof SteppedTestcase) {
				// also strip out all the resultdata as well:
				SteppedTestcase stub = new SteppedTestcase();
				stub.setName(original.getName());
				entry.setTestcase(stub);
			} else {
				entry.setTestcase(new HTTPTestCase(original.getName()));
			}
		}

		// The target receives the stubs. The finally block puts the original testcases back even
		// if an add throws. Datasets are not copied.
		try {
			target.addLoadtestResult(result);
			target.addProfile(result.getParentProfile());
			for(LoadProfileEntry entry: result.getLoadProfile().getEntries()) {
				target.addTestcase(entry.getITestcase());
			}
		} finally {
			for(Map.Entry<LoadProfileEntry, ITestcase> e: originals.entrySet()) {
				e.getKey().setTestcase(e.getValue());
			}			
		}
	}

}
