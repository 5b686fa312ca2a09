/*
 * Records one headless controller test run: the org and test config ids, repository and report
 * URLs, a temporary key, the user count, and the start and latest timestamps. Setters return this
 * so calls can chain. Two of them keep a rule: the user count only rises, and setting the start
 * raises the ongoing timestamp to at least the start.
 */
package com.peltanor.portal.common.database.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties( ignoreUnknown = true )
public class HeadlessControllerTestResult
    implements Serializable, Cloneable
{

    private static final long serialVersionUID = 6682738689727028751L;

    private String _org_id;

    private String _test_config_id;

    private String _repo_url;

    private String _report_url;

    private String _temporary_key;

    private long _number_of_users;

    private long _test_start_timestamp_milliseconds;

    private long _test_ongoing_timestamp_milliseconds;

    @Override
    public HeadlessControllerTestResult clone()

    {
        try
        {
            // Object.clone makes a field-by-field copy; since the fields here are only Strings and
            // longs, changing the copy's fields leaves the original as it was. The catch cannot
            // fire because the class implements Cloneable.
            return (HeadlessControllerTestResult) super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            throw new RuntimeException( e );
        }
    }

    public long getStartingTimestamp()
    {
        return _test_start_timestamp_milliseconds;
    }

    public HeadlessControllerTestResult setStartingTimestamp( final long timestampMilliseconds )
    {
        _test_start_timestamp_milliseconds = timestampMilliseconds;
        // Keeps ongoing at or after start: with ongoing at 0, a start of 1000 sets ongoing to
        // 1000; with ongoing at 5000, it stays 5000.
        setOngoingTimestamp( Math.max( getStartingTimestamp(), getOngoingTimestamp() ) );
        return this;
    }

    public long getOngoingTimestamp()
    {
        return _test_ongoing_timestamp_milliseconds;
    }

    public HeadlessControllerTestResult setOngoingTimestamp( final long timestampMilliseconds )
    {
        // Nothing limits the value here, so one below the start is stored as given.
        _test_ongoing_timestamp_milliseconds = timestampMilliseconds;
        return this;
    }

    public HeadlessControllerTestResult touchOngoingTimestamp()
    {
        return setOngoingTimestamp( System.currentTimeMillis() );
    }

    public String getOrgId()
    {
        return _org_id;
    }

    public HeadlessControllerTestResult setOrgId( String orgId )
    {
        _org_id = orgId;
        return this;
    }

    public String getTestConfigId()
    {
        return _test_config_id;
    }

    public HeadlessControllerTestResult setTestConfigId( String testConfigId )
    {
        _test_config_id = testConfigId;
        return this;
    }

    public String getRepositoryUrl()
    {
        return _repo_url;
    }

    public HeadlessControllerTestResult setRepositoryUrl( String repositoryUrl )
    {
        _repo_url = repositoryUrl;
        return this;
    }

    public String getReportUrl()
    {
        return _report_url;
    }

    public HeadlessControllerTestResult setReportUrl( String reportUrl )
    {
        _report_url = reportUrl;
        return this;
    }

    public String getTemporaryKey()
    {
        return _temporary_key;
    }

    public HeadlessControllerTestResult setTemporaryKey( String temporaryKey )
    {
        _temporary_key = temporaryKey;
        return this;
    }

    public long getNumberOfUsers()
    {
        return _number_of_users;
    }

    public HeadlessControllerTestResult setNumberOfUsers( long numberOfUsers )
    {
        // Keeps the largest count seen: from 50, passing 30 leaves 50, and a negative value never
        // lowers the initial 0.
        _number_of_users = Math.max( numberOfUsers, _number_of_users );
        return this;
    }

}
