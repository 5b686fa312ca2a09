/*
 * Outcome of one performance analysis: passed, failed or not evaluated, with a failure description
 * that stays null when the one-argument constructor is used.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

public class PerformanceAnalysisResult
{
    public enum Status {PASSED, FAILED, NOT_EVALUATED}
    
    private PerformanceAnalysisResult.Status _status;
    private String _failure_description;
    
    public PerformanceAnalysisResult(Status status)
    {
        _status = status;
    }
    
    public PerformanceAnalysisResult(Status status, String failure_description)
    {
        _status = status;
        _failure_description = failure_description;
    }    
    
    public PerformanceAnalysisResult.Status getStatus()
    {
        return _status;
    }
    
    public String getFailureDescription()
    {
        return _failure_description;
    }
    
}
