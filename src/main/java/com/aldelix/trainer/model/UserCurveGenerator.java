package com.aldelix.trainer.model;

import com.aldelix.util.TimeSeries;
import com.aldelix.util.Timeable;
import com.aldelix.util.TimedNumber;

/**
 * UserCurveGenerator
 * 
 * Generates a linearly increasing number of users over time.
 */
public class UserCurveGenerator extends Timeable
{
	/**
	 * Create a curve instance.  
	 * 
	 * @param iStart The number of users to start with.
	 * @param iInc The number to increase by at each interval.
	 * @param lInterval The interval in milliseconds 
	 */
	public UserCurveGenerator( int iStart, int iInc, long lInterval )
	{
		_iStartUsers = iStart;
		_iIncUsers = iInc;
		// This goes through the checking override, so a non-positive interval fails at
		// construction.
		setInterval(lInterval);
	}


	/**
	 * Return a time series of user information reflecting 
	 * the curve.
	 * @return A time series whose values are the number of users at the given interval of the curve.
	 */
	public TimeSeries getTimeSeries( )
	{
		long lStart = getStartTime();
		long lEnd = lStart + getPlannedDuration();
		long lInc = getInterval();
		long lNumUsers = _iStartUsers;
		TimeSeries ts = new TimeSeries();
		ts.setInterval(getInterval());
		ts.setPlannedDuration(this.getPlannedDuration());
		// One point per interval, from the start up to but excluding the planned end. Example: 10
		// users, +5, a 60,000 ms interval and 180,000 ms planned give 10, 15 and 20 users.
		for( long lTime = lStart; lTime < lEnd; lTime += lInc, lNumUsers += _iIncUsers )
		{
			ts.add( new TimedNumber( lTime, new Long(lNumUsers) ) );
		}
		return ts;	
	}
	
	
	/**
	 * Set the interval for the user curve.  For this parameter, negative numbers have no meaning.
	 * 
	 * @param interval the interval, in ms.
	 */
	public void setInterval( long interval )
	{
		// A non-positive interval would stop the loop in getTimeSeries from ever ending.
		if( interval <= 0 )
		{
			throw new IllegalArgumentException( "Interval must be > 0" );
		}
		super.setInterval(interval);
	}
	
	
	/**
	 * Users at the start and the increase per interval.
	 */
	private long _iStartUsers = 0;
	private long _iIncUsers = 0;

}
