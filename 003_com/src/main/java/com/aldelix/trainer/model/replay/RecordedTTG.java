/*
 * Replays think times exactly as recorded: both the per-call and the average think time return
 * their input unchanged, and the display name is the localized text for "Recorded".
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

public class RecordedTTG extends ThinkTimeGenerator
{
	@Override
	public long getThinkTime(long txn_ttime) 
	{
		return txn_ttime;
	}

	@Override
	public long getAverageThinkTime(long txn_ttime) 
	{
		return txn_ttime;
	}
	
	@Override
	public String toString()
	{
		return TextFactory.getText("Recorded");
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Every RecordedTTG equals every other one, so list lookups in ThinkTimeGenerator match
		// any instance.
		if(o instanceof RecordedTTG)
			return true;
		return false;
	}
	
	@Override
	public int hashCode()
	{
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		return System.identityHashCode(this);
	}
	
	static final long serialVersionUID = -7322896148618880600L;
}
