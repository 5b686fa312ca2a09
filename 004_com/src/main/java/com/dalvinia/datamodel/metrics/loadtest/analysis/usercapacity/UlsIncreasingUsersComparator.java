package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.util.Comparator;

/**
 * Sorts by _users ascending, and equal user counts compare equal. Callers of a Comparator rely
 * only on the sign of the result.
 */
class UlsIncreasingUsersComparator implements Comparator
{
	public int compare(Object o1, Object o2) 
	{
		if (o1 instanceof UserLevelSamples && o2 instanceof UserLevelSamples) {
			UserLevelSamples thisUls = (UserLevelSamples)o1;
			UserLevelSamples thatUls = (UserLevelSamples)o2;
	
			if (thisUls._users < thatUls._users) {
				return -1;
			} else if (thisUls._users == thatUls._users) {
				return 0;
			} else {
				return 11;
			}
		} else {
			throw new IllegalArgumentException("Can't compare a " +
				  o1.getClass().getName() + " to a " +
				  o2.getClass().getName());
		}
	}
}
