package com.peltanor.portal.common.database.controller;

import java.io.Serializable;

/**
 * <p>
 * Encapsulates the information needed to create a repository.
 * </p>
 * 
 */
public class RepositoryCreationRequest implements Serializable
{
    /**
     * Leaves the numeric fields at 0 and the test name, repository name and urls null.
     */
    public RepositoryCreationRequest()
    {
        
    }
    
    /**
     * Retrieves testName
     * 
     * @return the testName
     */
    public String getTestName()
    {
        return _test_name;
    }
    
    /**
     * Sets testName
     * 
     * @param test_name
     *            the testName to set
     */
    public void setTestName(final String test_name)
    {
        _test_name = test_name;
    }
    
    /**
     * Retrieves urls
     * 
     * @return the urls
     */
    public String[] getUrls()
    {
        // Returns the stored array itself, so changing its elements changes this request.
        return _urls;
    }
    
    /**
     * Sets urls
     * 
     * @param urls
     *            the urls to set
     */
    public void setUrls(final String[] urls)
    {
        // Keeps the caller's array without copying it.
        _urls = urls;
    }
    
    /**
     * Retrieves testDuration
     * 
     * @return the testDuration
     */
    public long getTestDuration()
    {
        return _test_duration;
    }
    
    /**
     * Sets testDuration
     * 
     * @param test_duration
     *            the testDuration to set
     */
    public void setTestDuration(final long test_duration)
    {
        _test_duration = test_duration;
    }
    
    /**
     * Retrieves maxVUs
     * 
     * @return the maxVUs
     */
    public long getMaxVUs()
    {
        return _max_vus;
    }
    
    /**
     * Sets maxVUs
     * 
     * @param max_vus
     *            the maxVUs to set
     */
    public void setMaxVUs(final long max_vus)
    {
        _max_vus = max_vus;
    }
    
    /**
     * Retrieves orgId
     * 
     * @return the orgId
     */
    public long getOrgId()
    {
        return _org_id;
    }
    
    /**
     * Sets orgId
     * 
     * @param org_id
     *            the orgId to set
     */
    public void setOrgId(final long org_id)
    {
        _org_id = org_id;
    }
    
    /**
     * Retrieves RepositoryName
     * 
     * @return the RepositoryName
     */
    public String getRepositoryName()
    {
        return _repo_name;
    }
    
    /**
     * Sets RepositoryName
     * 
     * @param repoName
     *            the RepositoryName to set
     */
    public void setRepositoryName(final String repoName)
    {
        _repo_name = repoName;
    }
    
    
    /**
     * Retrieves Performance Goal
     * 
     * @return the Performance Goal
     */
    public int getPerformanceGoal()
    {
        return _goal;
    }
    
    /**
     * Sets Performance Goal
     * 
     * @param goal
     *            the Performance Goal to set
     */
    public void setPerformanceGoal(final int goal)
    {
        _goal = goal;
    }
    // ====
    // Static
    //
    public static RepositoryCreationRequest createDemo6Example()
    {
        // Builds a fixed sample request. The org id and performance goal are left at 0.
        final RepositoryCreationRequest request = new RepositoryCreationRequest();
        request.setMaxVUs(25);
        // The repository name carries the ".wpt" extension; the test name does not.
        request.setRepositoryName("Demo6Example.wpt");
        // This class passes the value through as is and applies no unit conversion.
        request.setTestDuration(300000);
        request.setTestName("Demo6Example");
        request.setUrls(new String[] {
            "http://sample-site.example",
            "http://sample-site.example/wp-content/uploads/sites/3/2014/02/navigator-tab.png",
            "http://sample-site.example/wp-content/uploads/sites/3/2014/02/login.png"
        });
        return request;
    }
    
    private String _test_name;
    private String[] _urls;
    private long _test_duration;
    private long _max_vus;
    private int _goal;
    private long _org_id;
    private String _repo_name;
    private static final long serialVersionUID = -7837166422804621561L;
}
