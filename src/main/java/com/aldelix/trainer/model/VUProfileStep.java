package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * VUProfileStep.java
 *
 * This is the model for the user incrementing test.  In a VU incrementing test
 * there are a number of properties that describe the number of users at any time.  
 */

/*  

This is the profile of an incrementing test:

                      (3) Steady state until
                          done
                        +--------------------+   Limit of test
                        |                    |
  Duration /           * *                   * *
           /           * *                   * *
*---------*             *   Once the number  *
(1)                     *   of users reaches *
The first portion of    *   the max, stay    *
the test occurs at      *   there             *
the start number of  ***or***               ***
users (startUsers).
The minimum time      (2)
is increasePeriod     Every increasePeriod
                      add increaseUsers more
                      users
*/

public class VUProfileStep implements VUProfile, Cloneable, Serializable
{
	/**
	 * Default constructor.
	 */
	public VUProfileStep()
	{
		// Defaults come from SystemProperties, and the setters below write back to it, so a new
		// profile starts from the last values set.
		SystemProperties props = SystemProperties.getInstance();

		_start_users = props.getPlaybackStartUsers();
		_increase_users = props.getPlaybackIncrementUsers();
		_increase_period = props.getPlaybackIncrementPeriod();
		_increase_duration = props.getPlaybackIncrementDuration();
		_limit_users = props.getLimitUsers();
		_increase_active = props.getPlaybackIncrementActive();
		_limit_active = props.getPlaybackLimitActive();
	}
	

	/**
	 * Constructor for VUProfileStep.
	 */
	public VUProfileStep(int start_users,
							int increase_users,
							Duration increase_period,
							Duration increase_duration,
							int limit_users,
							boolean increment_enabled,
							boolean limit_enabled )
	{
		_start_users = start_users;
		_increase_users = increase_users;
		_increase_period = increase_period;
		_increase_duration = increase_duration;
		_limit_users = limit_users;
		_increase_active = increment_enabled;
		_limit_active = limit_enabled;
	}

	
    /** 
     * Clones this profile. 
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	super.clone();
    	
		// Fresh Duration objects are built from the getters, so the copy also gets
		// getIncreaseDuration's one-minute default.
		return new VUProfileStep( _start_users,
									_increase_users,
									new Duration(getIncreasePeriod()),
									new Duration(getIncreaseDuration()),
									_limit_users,
									_increase_active,
									_limit_active
									);    	
    }
	

	public int getStartUsers()
	{ return _start_users; }
	

	public void setStartUsers( int start_users )
	{
		// Values below 1 are ignored without error and are not saved.
		if( start_users < 1 )
		{
			return;
		}
		_start_users = start_users;
        SystemProperties.getInstance().setPlaybackStartUsers(start_users);
	}


	public int getIncreaseUsers()
	{
		// When increasing is off this reports 0; getSavedIncreaseUsers still returns the stored
		// value.
		if( this.getIncreaseActive() )
		{
			return _increase_users;
		}
		else
		{
			return 0;
		}
	}


	/**
	 * Get the increase users value -- even when it is not active.
	 */
	public int getSavedIncreaseUsers()
	{
		return _increase_users;
	}


	public void setIncreaseUsers( int increase_users )
	{
		if( increase_users < 1 )
		{
			return;
		}
		_increase_users = increase_users;
      	SystemProperties.getInstance().setPlaybackIncrementUsers(increase_users);
	}


	public Duration getIncreasePeriod()
	{ return _increase_period; }
	

	public void setIncreasePeriod( Duration increase_period )
	{
		if( increase_period == null )
		{
			return;
		}
		_increase_period = increase_period;
      	SystemProperties.getInstance().setPlaybackIncrementPeriod(increase_period);
	}


	public Duration getIncreaseDuration()
	{
		// Old test cases may have no duration; default to one minute.
		if( _increase_duration == null )
		{
			// The default is kept in the field only and is not written to SystemProperties.
			_increase_duration = new Duration( 1L, Duration.Unit.MINUTES );
		}
		return _increase_duration;
	}
	
	
	public void setIncreaseDuration( Duration increase_duration )
	{
		if( increase_duration == null )
		{
			return;
		}
		_increase_duration = increase_duration;
		SystemProperties.getInstance().setPlaybackIncrementDuration(increase_duration);
	}


	public int getLimitUsers()
	{
		// When the limit is off this reports 0.
		if( this.getLimitActive() )
		{
			return _limit_users;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Get the limit users value -- even when it is not active.
	 */
	public int getSavedLimitUsers()
	{
		return _limit_users;
	}


	public void setLimitUsers( int limit_users )
	{
		// Only zero is ignored here.
		if( limit_users == 0 )
		{
			return;
		}
		_limit_users = limit_users;
		SystemProperties.getInstance().setLimitUsers(limit_users);
	}


	public boolean getLimitActive( )
	{ return _limit_active; }


	public void setLimitActive( boolean active )
	{
		_limit_active = active;
		SystemProperties.getInstance().setPlaybackLimitActive(active);
	}


	public boolean getIncreaseActive( )
	{ return _increase_active; }


	public void setIncreaseActive( boolean active )
	{
		_increase_active = active;
      	SystemProperties.getInstance().setPlaybackIncrementActive(active);
	}


	public int getMaximumPotentialUsers()
	{
		int users;
		// Without increments the start count is the peak. With increments, the limit is the peak
		// when it is active; otherwise Integer.MAX_VALUE stands for no bound.
		if( _increase_active == false )
		{
			users = this._start_users;
		}
		else if( _limit_active )
		{
			users = _limit_users;
		}
		else
		{
			users = Integer.MAX_VALUE;
		}
		return users;
	}


	private int _start_users;
	private int _increase_users;
	private Duration _increase_period;
	private Duration _increase_duration;
	private int _limit_users;
	private boolean _increase_active;
	private boolean _limit_active;

	/**
	 * Changing this stops previously serialized profiles from being read back.
	 */
	static final long serialVersionUID = -4689793688116803084L;
}
