/*
 * Plain holder for one headless controller test: the org, test config, repository name, temporary
 * key and display name, each a String kept exactly as set, with no checks. S3Path reads the org,
 * test config and repository name from it to build storage keys.
 */
package com.peltanor.portal.common.database.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are dropped instead of failing deserialization, so extra fields in
 * incoming data do not stop it from being read.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class HeadlessControllerTestConfiguration
    implements Serializable
{

    private String _org_id;

    private String _test_config_id;

    private String _repo_name;

    private String _temporary_key;

    private String _name;

    public String getOrgId()
    {
        return _org_id;
    }

    public void setOrgId( String orgId )
    {
        _org_id = orgId;
    }

    public String getTestConfigId()
    {
        return _test_config_id;
    }

    public void setTestConfigId( String testConfigId )
    {
        _test_config_id = testConfigId;
    }

    public String getRepositoryName()
    {
        return _repo_name;
    }

    public void setRepositoryName( String repositoryName )
    {
        _repo_name = repositoryName;
    }

    public String getTemporaryKey()
    {
        return _temporary_key;
    }

    public void setTemporaryKey( String temporaryKey )
    {
        _temporary_key = temporaryKey;
    }

    public String getName()
    {
        return _name;
    }

    public void setName( String name )
    {
        _name = name;
    }
}
