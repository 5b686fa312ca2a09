package com.peltanor.portal.common.database.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeadlessControllerTestConfiguration implements Serializable
{
    
    /**
     * Retrieves orgId
     * 
     * @return the orgId
     */
    public String getOrgId()
    {
        return _org_id;
    }
    
    /**
     * Sets orgId
     * 
     * @param org_id
     *            the orgId to set
     */
    public void setOrgId(final String org_id)
    {
        _org_id = org_id;
    }
    
    /**
     * Retrieves TestConfigId
     * 
     * @return the TestConfigId
     */
    public String getTestConfigId()
    {
        return _test_config_id;
    }
    
    /**
     * Sets TestConfigId
     * 
     * @param test_config_id
     *            the TestConfigId to set
     */
    public void setTestConfigId(final String test_config_id)
    {
        _test_config_id = test_config_id;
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
     * Retrieves temporaryKey
     * 
     * @return the temporaryKey
     */
    public String getTemporaryKey()
    {
        return _temporary_key;
    }
    
    /**
     * Sets temporaryKey
     * 
     * @param temporaryKey
     *            the temporaryKey to set
     */
    public void setTemporaryKey(final String temporaryKey)
    {
        _temporary_key = temporaryKey;
    }
    
    
    /**
     * Retrieves name
     * 
     * @return the name
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Sets name
     * 
     * @param name
     *            the name to set
     */
    public void setName(final String name)
    {
        _name = name;
    }
    
    
    /**
     * These default to empty strings, but the name defaults to null. S3Path.org turns an empty org
     * id into "org/", and S3Path.testConfig then throws because it needs digits after "org/".
     */
    private String _org_id = "";
    private String _test_config_id = "";
    private String _repo_name = "";
    private String _temporary_key = "";
    private String _name;
}
