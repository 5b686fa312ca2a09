package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.io.File;

import java.util.List;

/**
 * Reads and writes the aldeLix application data file (.wpt).
 *
 */

public interface Repository {

    /**
     * Get the full pathname of the repository.  For example, C:\MyWpt.wpt
     */
    public String getFilePath();

    /**
     * Get the display name of the repository. For example, if it is stored
     * at C:\MyWpt.wpt on the system, return MyWpt.wpt
     */
    public String getShortName();


    /**
     * Whether the repository may be written back to its own file. A save over its own file is
     * refused when this is false, but saving to another file is still allowed. WptRepository
     * caches the answer after the first call.
     */
    public boolean isWriteEnabled();

    /**
     * Free resources associated with this repository.  After calling this, the
     * repository should be thrown away.
     */
    void close();
    
    /**
     * Add a RepositoryListener to receive events happening in this repository.
     * It can only be removed by calling removeRepositoryListener(), so
     * overusing this method can cause a memory leak.
     * @param listener the RepositoryListener to add
     */
    public void addRepositoryListener(RepositoryListener listener);
    
    
    /**
     * Removes the specified RepositoryListener, so that its notification
     * methods will no longer be called.  If the specified
     * RepositoryListener was not registered, this method has no effect.
     * @param listener the RepositoryListener to remove
     */
    public void removeRepositoryListener(RepositoryListener listener);

    /**
     * Get Testcase in this repository, given its name
     *
     * @param name
     * @return Testcase, or null if there is none
     */
    HTTPTestCase getTestCase(String name);

    /**
     * Get the list of Testcases in this repository
     */
    List<HTTPTestCase> getTestcaseList();

    /**
     * Add a Testcase
     *
     * @param testCase
     */
    void addTestcase(HTTPTestCase testCase);

    /**
     * Remove Testcase from this repository
     *
     * @param   testcase   The Testcase to remove
     *
     */
    void removeTestcase(HTTPTestCase testcase);

    /**
     * Get DataSet in this repository, given its name
     *
     * @param name
     * @return DataSet or null if there is none
     */
    DataSet getDataset(String name);

    /**
     * Get the list of Parameters in this repository
     */
    List<DataSet> getDatasetList();

    /**
     * Add a Parameter list
     *
     * @param dataSet
     */
    void addDataset(DataSet dataSet);

    /**
     * Remove Parameter from this repository
     *
     * @param   parameters   The DataSet to remove
     *
     */
    void removeDataset(DataSet parameters);

    /**
     * Get the LoadProfile with the given name from this repository. The name here says loadtest,
     * but the value is a profile from the same collection that addProfile and getProfileList use.
     */
    LoadProfile getLoadtest(String name);

    /**
     * Add a Profile to the repository
     *
     * @param profile
     */
    void addProfile(LoadProfile profile);

    /**
     * Get list of Load Profile's
     *
     * @return List of profiles
     */
    List<LoadProfile> getProfileList();

    /**
     * Remove Profile from this repository
     *
     * @param   profile   The Profile to remove
     *
     */
    void removeProfile(LoadProfile profile);

    /**
     * Get the loadtest result with the given name, or null if there is none. In WptRepository the
     * first match wins. There, getTestResultList returns the live list instead of a copy, so
     * changes made through that list skip the repository listeners.
     */
    LoadtestResult getTestResult(String name);

    /**
     * Get list of loadtest results
     *
     * @return List of loadtest results
     */
    List<LoadtestResult> getTestResultList();

    /**
     * Add a new Load Test Result to the repository
     *
     * @param result
     */
    void addLoadtestResult(LoadtestResult result);

    /**
     * Remove a Loadtest result from the repository
     *
     */
    void removeLoadtestResult(LoadtestResult result);

    boolean isClosed();

    /** Adds an HTTP or a browser testcase. */
    void addTestcase(ITestcase testcase);

    void removeTestcase(ITestcase testcase);

    void addReplay(HTTPTestCaseReplay replay);

    void removeReplay(HTTPTestCaseReplay replay);

    BrowserTestcase getBrowserTestcase(String name);

    List<SteppedTestcase> getBrowserTestcaseList();

    void addBrowserTestcase(SteppedTestcase testcase);

    void removeBrowserTestcase(SteppedTestcase testcase);

    /** The file the repository was read from or last saved to. */
    File getSource();

    void setSource(File source);

    /** @return true if the mode changed */
    boolean setReadOnly(boolean readonly);

    void setSaveOnShutdownClose(boolean save);
}
