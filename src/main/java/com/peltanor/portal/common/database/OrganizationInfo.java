package com.peltanor.portal.common.database;

/**
 * Plain holder. The no-argument constructor leaves the id at 0 and the name null.
 */
public class OrganizationInfo
{
    public OrganizationInfo()
    {
        
    }
    
    public OrganizationInfo(final long id, final String name)
    {
        _id = id;
        _name = name;
    }
    
    /**
     * Retrieves id
     * 
     * @return the id
     */
    public long getId()
    {
        return _id;
    }
    
    /**
     * Sets id
     * 
     * @param id
     *            the id to set
     */
    public void setId(final long id)
    {
        _id = id;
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
     * Public so S3Path can read the id directly; the default id of 0 builds the path "org/0".
     */
    public long _id;
    public String _name;
}
