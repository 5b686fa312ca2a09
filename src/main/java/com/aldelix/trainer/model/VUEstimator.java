package com.aldelix.trainer.model;

/** Class to estimate VU presence	
 */
class VUEstimator
{
	float _cases_per_min;
	float _cases_completed;
	
	public VUEstimator ( float cases_per_min )
	{
		_cases_per_min = cases_per_min;
		_cases_completed += _cases_per_min; // add first sample
	}
	
	public void addMinute()
	{
		_cases_completed += _cases_per_min;
	}
	
	public float getCasesCompleted()
	{
		return _cases_completed;
	}
}
