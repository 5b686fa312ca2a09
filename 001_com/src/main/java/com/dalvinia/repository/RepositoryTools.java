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
import java.util.Set;

/**
 * Handles making standard changes or other recurring operations involving repositories
 *
 */
public class RepositoryTools
{
    /*
     * Creates a load profile with all of the testcases specified
     */
    public static LoadProfile createNewLoadProfile (Repository repo, Collection<ITestcase> testcases)
    {
        //  Ensure that we are working on testcases that are currently in the repository.
        Collection<ITestcase> check_list = new ArrayList<ITestcase>();
        check_list.addAll(testcases);
        
        // Each match removes one occurrence, so a testcase passed twice is rejected unless the
        // repository lists it twice. Both HTTP and browser testcases count.
        for (ITestcase testcase : repo.getTestcaseList()) {
            if (check_list.contains(testcase))
                check_list.remove(testcase);
        }
        for (ITestcase testcase : repo.getBrowserTestcaseList()) {
            if (check_list.contains(testcase))
                check_list.remove(testcase);
        }
        
        // A testcase not found in the repository rejects the call before anything is added.
        if (check_list.size() > 0)
            throw new IllegalArgumentException ("testcases must be present in repository");
        
        final Collection<String> names = NameUtils.getNames (repo.getProfileList());
        // The default name is made distinct from the names of the existing profiles.
        final String default_name = NameManager.synthesizeName(TextFactory.getText("New_Load_Configuration"), names);
        LoadProfile lp = new LoadProfile (default_name);
        // The profile is added to the repository before its entries are filled in. An empty
        // collection gives a profile with no entries.
        repo.addProfile(lp);
        
        // Entries follow the order of the given collection.
        for (ITestcase testcase : testcases) 
            lp.add (new LoadProfileEntry (testcase));
        
        return lp;
    }
    
    
    /**
     * Copies everything from one repository to another.  This does NOT remove anything from the source repository
     * 
     * @param source
     * @param target
     */
    public static void copyContents (Repository source, Repository target)
    {
        for (HTTPTestCase testcase : source.getTestcaseList()) 
            target.addTestcase(testcase);

        for (SteppedTestcase testcase : source.getBrowserTestcaseList()) 
            target.addBrowserTestcase(testcase);
                    
        for (DataSet set : source.getDatasetList()) 
            target.addDataset(set);
        
        for (LoadProfile profile : source.getProfileList())
            target.addProfile(profile);
        
        for (LoadtestResult result : source.getTestResultList())
            target.addLoadtestResult(result);
    }
    
    /**
     * Copies one test result, with its profile, testcases and referenced datasets, to the other repository.
     * This does NOT remove anything from the source.
     * 
     * @param source
     * @param target
     * @param result
     */
    public static void copyTestResult (Repository source, Repository target, LoadtestResult result)
    {
        target.addLoadtestResult(result);
        // This adds the result's parent profile, while the testcases below come from the result's
        // own load profile.
        target.addProfile(result.getParentProfile());
        for (LoadProfileEntry entry : result.getLoadProfile().getEntries()) 
            target.addTestcase (entry.getITestcase());
        
        // Datasets are looked up in the source repository, and only those referenced by the
        // result's load profile are copied.
        Set<DataSet> referenced_datasets = DataSetUsageLocator.findReferencedDatasets (source, result.getLoadProfile());
        for (DataSet dataset: referenced_datasets)
            target.addDataset (dataset);
    }
}
