package com.peltanor.portal.common.database.controller;

import java.io.Serializable;

/**
 * <p>
 * Represents the status of an attempt to create a repository.
 * </p>
 * 
 */
public class RepositoryCreationStatus implements Serializable
{
    
    /**
     * A new status is incomplete but already reports success, so read isSuccess together with
     * isComplete.
     */
    public RepositoryCreationStatus()
    {
    }
    
    /**
     * Retrieves complete
     * 
     * @return the complete
     */
    public boolean isComplete()
    {
        return _complete;
    }
    
    /**
     * Sets complete
     * 
     * @param complete
     *            the complete to set
     */
    public void setComplete(final boolean complete)
    {
        _complete = complete;
    }
    
    /**
     * Retrieves success
     * 
     * @return the success
     */
    public boolean isSuccess()
    {
        return _success;
    }
    
    /**
     * Sets success
     * 
     * @param success
     *            the success to set
     */
    public void setSuccess(final boolean success)
    {
        _success = success;
    }
    
    /**
     * Retrieves statusMessage
     * 
     * @return the statusMessage
     */
    public String getStatusMessage()
    {
        return _status_message;
    }
    
    /**
     * Sets statusMessage
     * 
     * @param statusMessage
     *            the statusMessage to set
     */
    public void setStatusMessage(final String statusMessage)
    {
        _status_message = statusMessage;
    }
    
    /**
     * Updates this object to indicate failure.
     * 
     * @param errorMessage
     *            the error message to record as the status message
     */
    public void fail(final String errorMessage)
    {
        // All three fields are set together, so after this call the status is complete and
        // unsuccessful until a setter changes it again.
        _complete = true;
        _success = false;
        _status_message = errorMessage;
    }
    
    /**
     * Retrieves requestId
     * 
     * @return the requestId
     */
    public String getRequestId()
    {
        return _request_id;
    }
    
    /**
     * Sets requestId
     * 
     * @param requestId
     *            the requestId to set
     */
    public void setRequestId(final String requestId)
    {
        _request_id = requestId;
    }
    
    private String _request_id;
    private boolean _complete = false;
    /**
     * Starts true; only fail or setSuccess(false) make it false.
     */
    private boolean _success = true;
    private String _status_message;
    private static final long serialVersionUID = 2664836672362076975L;
}
