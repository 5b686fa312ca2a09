package com.dalvinia.net.http.status;

/**
 * Detailed information about an HTTP status code.
 * 
 * Includes explanation, load testing implications, and recommended actions.
 */
public final class HttpStatusCodeInfo
{
    /** Unknown status code name constant. */
    public static final String UNKNOWN_STATUS_NAME = "Unknown Status Code";
    
    /** The HTTP status code number (e.g., 200, 404, 500). */
    private final int _code;
    
    /** Human-readable name (e.g., "OK", "Not Found"). */
    private final String _name;
    
    /** Category for grouping (e.g., "2xx Success", "4xx Client Error"). */
    private final String _category;
    
    /** Detailed explanation of what this status code means. */
    private final String _description;
    
    /** Specific implications for load testing scenarios. */
    private final String _loadTestImplications;
    
    /** Common causes of this status code. */
    private final String[] _commonCauses;
    
    /** Recommended fix strategy for load testing. */
    private final String _fixStrategy;
    
    /** Whether this status is normally acceptable. */
    private final boolean _shouldAcceptStatusCode;
    
    /** Whether this typically requires correlation fix. */
    private final boolean _requiresCorrelation;
    
    /**
     * Creates a new HttpStatusCodeInfo with all attributes.
     * 
     * @param code the status code number
     * @param name human-readable name
     * @param category category for grouping
     * @param description detailed explanation
     * @param loadTestImplications load testing specific info
     * @param commonCauses array of common causes
     * @param fixStrategy recommended fix strategy
     * @param shouldAcceptStatusCode true if this is normally acceptable
     * @param requiresCorrelation true if correlation issues are common
     */
    public HttpStatusCodeInfo(
        final int code,
        final String name,
        final String category,
        final String description,
        final String loadTestImplications,
        final String[] commonCauses,
        final String fixStrategy,
        final boolean shouldAcceptStatusCode,
        final boolean requiresCorrelation)
    {
        // Strings are stored as given and may be null. The code is not range-checked, so any int
        // is kept, including negatives.
        _code = code;
        _name = name;
        _category = category;
        _description = description;
        _loadTestImplications = loadTestImplications;
        // Copy the caller's array so later writes to it can't change this instance. A null array
        // becomes empty, so _commonCauses and getCommonCauses() are never null.
        _commonCauses = commonCauses != null
            ? commonCauses.clone()
            : new String[0];
        _fixStrategy = fixStrategy;
        // The two flags are independent: an accepted status can still require correlation, as 302
        // does in HttpStatusCodes.
        _shouldAcceptStatusCode = shouldAcceptStatusCode;
        _requiresCorrelation = requiresCorrelation;
    }
    
    /**
     * Gets the HTTP status code number.
     * 
     * @return status code (e.g., 200, 302)
     */
    public int getCode()
    {
        return _code;
    }
    
    /**
     * Gets the human-readable name of this status code.
     * 
     * @return status name (e.g., "OK", "Found")
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Gets the category for grouping this status code.
     * 
     * @return category name (e.g., "2xx Success", "3xx Redirection")
     */
    public String getCategory()
    {
        return _category;
    }
    
    /**
     * Gets the detailed explanation of what this status code means.
     * 
     * @return detailed description
     */
    public String getDescription()
    {
        return _description;
    }
    
    /**
     * Gets the load testing specific implications for this status code.
     * 
     * @return load testing implications
     */
    public String getLoadTestImplications()
    {
        return _loadTestImplications;
    }
    
    /**
     * Gets common causes of this status code.
     * 
     * @return array of common causes
     */
    public String[] getCommonCauses()
    {
        // Return a fresh copy on each call so callers can't alter the stored causes. The elements
        // are immutable Strings, so a shallow copy is enough.
        return _commonCauses.clone();
    }
    
    /**
     * Gets the recommended fix strategy for load testing.
     * 
     * @return fix strategy description
     */
    public String getFixStrategy()
    {
        return _fixStrategy;
    }
    
    /**
     * Checks if this status code should generally be accepted.
     * Success codes return true; errors return false.
     * 
     * @return true if this is typically an acceptable status
     */
    public boolean shouldAcceptStatusCode()
    {
        return _shouldAcceptStatusCode;
    }
    
    /**
     * Checks if this status code typically indicates a correlation problem.
     * 
     * @return true if correlation issues are commonly the cause
     */
    public boolean requiresCorrelation()
    {
        return _requiresCorrelation;
    }
    
    /**
     * Checks if this is a known status code with descriptions.
     * 
     * @return true if we have detailed information about this code
     */
    public boolean isKnown()
    {
        // A name counts as known unless it is null, empty or UNKNOWN_STATUS_NAME.
        // HttpStatusCodes.getInfo gives every unlisted code that name, so short labels,
        // explanations and tooltips all depend on this check. An entry named exactly "Unknown
        // Status Code" would also count as unknown.
        return _name != null && !_name.isEmpty() 
            && !UNKNOWN_STATUS_NAME.equals(_name);
    }
}
