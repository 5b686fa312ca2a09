package com.peltanor.controller.client;

public class LoadtestStatus {

    public LoadtestStatus() {}

    public LoadtestStatus(LoadtestStatus other) {
        // copy-constructor
        _time_elapsed_text = other._time_elapsed_text;
        _time_est_duration_text = other._time_est_duration_text;
        _time_to_next_step_text = other._time_to_next_step_text;
        _current_step_name = other._current_step_name;
        _next_step_name = other._next_step_name;
    }

    // elapsed time, as a time
    public String getTimeElapsedText() { return _time_elapsed_text; }
    public void setTimeElapsedText(String elapsed) { _time_elapsed_text = elapsed; }

    // duration, as a time
    public String getTimeDurationText() { return _time_est_duration_text; }
    public void setTimeDurationText(String duration) { _time_est_duration_text = duration; }

    // time until the next step, as a time
    public String getTimeToNextStepText() { return _time_to_next_step_text; }
    public void setTimeToNextStepText(String next_step_time) { _time_to_next_step_text = next_step_time; }

    // name of the current step
    public String getCurrentStepName() { return _current_step_name; }
    public void setCurrentStepName(String current_step) { _current_step_name = current_step; }

    // name of the next step
    public String getNextStepName() { return _next_step_name; }
    public void setNextStepName(String next_step) { _next_step_name = next_step; }

    @Override
    public boolean equals( Object other )
    {
        if ( !(other instanceof LoadtestStatus) )
        {
            return false;
        }
        LoadtestStatus that = (LoadtestStatus) other;
        return ( this._time_elapsed_text.equals(that._time_elapsed_text)
                 &&
                 this._time_est_duration_text.equals(that._time_est_duration_text)
                 &&
                 this._time_to_next_step_text.equals(that._time_to_next_step_text)
                 &&
                 this._current_step_name.equals(that._current_step_name)
                 &&
                 this._next_step_name.equals(that._next_step_name)
               );
    }

    @Override
    public int hashCode()
    {
        return ((this._time_elapsed_text.hashCode()
                ^ this._time_est_duration_text.hashCode()
                ^ this._time_to_next_step_text.hashCode())
                ^ this._current_step_name.hashCode())
                ^ this._next_step_name.hashCode();
    }

    // String used to display the time elapsed since the test started
    private String _time_elapsed_text = "";

    // estimated duration of the test
    private String _time_est_duration_text = "";

    // estimated time until next test stage
    private String _time_to_next_step_text = "";

    // name of the current phase of the test
    private String _current_step_name = "";

    // name of the next phase of the test
    private String _next_step_name = "";


}
