package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.util.Set;

/**
 * Credentials exposed as data sources. Any field may be absent, in which case its getter returns
 * null. replaceReferences returns the resulting identity, which may be the same object.
 */
public interface Identity
{
    /**
     * Gets the username data source.
     * @return the username source or null if there is no username.
     */
    public DataSource getUsernameSource();
    
    /**
     * Gets the password data source.
     * @return the password source or null if there is no password.
     */
    public DataSource getPasswordSource();
    
    /**
     * Gets the domain data source.
     * @return the domain source or null if there is no domain.
     */
    public DataSource getDomainSource();
    
    /**
     * Gets the workstation data source.
     * @return the workstation source or null if there is no workstation.
     */
    public DataSource getWorkstationSource();
    
    /**
     * Gets the data sources this object depends on.
     * @return the set of dependencies.
     */
    public Set<DataSource> getDependencies();
    
    /**
     * Replaces references in all of the data sources associated with this object.
     * @param context the replacement context.
     * @return the new identity that results.
     */
    public Identity replaceReferences(DataSourceReplacementContext context);
    
    /**
     * Determines whether any of the data sources support dynamic generation.
     * @return true if any of the data sources support dynamic generation,
     * false otherwise.
     */
    public boolean hasDynamicContent();
}
