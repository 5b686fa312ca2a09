package com.peltanor.controller.client;

/**
 * An object to represent the status of the Controller Server.
 * When fetched at just the right moment, it can provide
 * progress information. It is also used by the UI
 * to decide which stage of UI elements to show.
 */
public class ControllerStatus
{
    // ----------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------
    
    // provided only for serialization
    private ControllerStatus()
    { }
    
    /**
     * Construct status object. Does not check if status is 'in range'.
     */
    public ControllerStatus(ControllerState state)
    {
        _state = state;
    }
    
    /**
     * Construct status object. Does not check if status is 'in range'.
     * 
     * @param progressLabel label for progress meter
     */
    public ControllerStatus(ControllerState state, String progressLabel)
    {
        _state = state;
        _test_progress_label = progressLabel;
    }
    
    /**
     * Construct status object. Does not check if status is 'in range'.
     * 
     * @param progressLabel label for progress meter
     * @param progressPercent percentage complete 
     */
    public ControllerStatus(ControllerState state, String progressLabel, int progressPercent)
    {
        _state = state;
        _test_progress_label = progressLabel;
        _test_progress_percent = progressPercent;
    }
    
    // ----------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------
    
    /**
     * @return the current state of the Controller process.
     */
    public ControllerState getState()
    {
        return _state;
    }
    
    /**
     * Change the state of the Controller process.
     */
    public void setState(ControllerState state)
    {
        _state = state;
    }
    
    /**
     * A label that describes progress made through the test.
     * @return the progress label, or null if none is set
     */
    public String getTestProgressLabel()
    {
        return _test_progress_label;
    }
    
    /**
     * Set the label for progress. Be sure to also set the percent done,
     * or the progress bar will be meaningless.
     *
     */
    public void setTestProgressLabel(String progressLabel)
    {
        _test_progress_label = progressLabel;
    }
    
    /**
     * 
     * @return a value that represents the percentage of progress.
     */
    public  int getTestProgressPercent()
    {
        return _test_progress_percent;
    }
    
    /**
     * Set progress percentage.
     */
    public void setTestProgressPercent(int progressPercent)
    {
        _test_progress_percent = progressPercent;
    }
    
    /**
     * Describes where to go when the report is available, or 
     * null if none is set.
     */
    public String getReportUrl()
    {
        return _report_url;
    }
    
    /**
     * Set URL for the report.
     */
    public void setReportUrl(String reportUrl)
    {
        _report_url = reportUrl;
    }

    // ----------------------------------------------
    // STRING, EQUALS and HASHCODE
    // ----------------------------------------------
    @Override
    public String toString() 
    {
        return String.format("ControllerStatus = %s, task = %s, progress = %d", 
                _state.name(), _test_progress_label, _test_progress_percent);
    }
    
    @Override
    public boolean equals(Object other)
    {
        if ( !(other instanceof ControllerStatus) )
        {
            return false;
        }
        
        ControllerStatus that = (ControllerStatus) other;
        return 
               this._state.equals(that._state) 
               &&
               this._test_progress_percent == that._test_progress_percent
               && 
               ((this._test_progress_label==null && that._test_progress_label==null)
               ||
               (this._test_progress_label!=null && this._test_progress_label.equals(that._test_progress_label)));
    }

    @Override
    public int hashCode() 
    {
        return _state.hashCode()
               ^ _test_progress_percent
               ^ (_test_progress_label==null? 0 : _test_progress_label.hashCode());
    }

    // ----------------------------------------------
    // PRIVATE ATTRIBUTES
    // ----------------------------------------------
    
    // the state of the Controller
    private ControllerState _state;
    
    // description of the progress made in a single statement
    private String _test_progress_label = null;

    // percentage of progress
    private int _test_progress_percent = 0;
    
    // the URL of the report
    private String _report_url = null;
    
}
