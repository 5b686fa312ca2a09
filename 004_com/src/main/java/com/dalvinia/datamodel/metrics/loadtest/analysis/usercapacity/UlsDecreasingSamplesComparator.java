package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

/**
 * Sorts by _samples descending, with ties sorted by _users descending. For example, (users 10,
 * samples 5) comes before (20, 3), and (20, 5) before (10, 5).
 */
class UlsDecreasingSamplesComparator implements Comparator
{
	public int compare(Object o1, Object o2) 
	{
		if (o1 instanceof UserLevelSamples && o2 instanceof UserLevelSamples) {
			UserLevelSamples thisUls = (UserLevelSamples)o1;
			UserLevelSamples thatUls = (UserLevelSamples)o2;
	
			if (thisUls._samples < thatUls._samples) {
				return 1;
			} else if (thisUls._samples == thatUls._samples) {
				if (thisUls._users < thatUls._users)
					return 1;
				else if (thisUls._users == thatUls._users)
					return 0;
				else
					return -1;
			} else {
				return -1;
			}
		} else {
			// Anything other than two UserLevelSamples is rejected.
			throw new IllegalArgumentException("Can't compare a " +
				  o1.getClass().getName() + " to a " +
				  o2.getClass().getName());
		}
	}
}
