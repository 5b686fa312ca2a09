package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/** A class retaining statistics about a load agent engine at a given point in time.
 * <p>
 * Note this class is not thread-safe. <br>
 * Equals and hashCode methods are deliberately omitted. */
@Deprecated
public class EngineStatistic implements iStatistic, Serializable {

	private static final long serialVersionUID = -1305752583759783453L;

	public static final List <String> NAMES;
	
	/** Value used to indicate one of the "percent" statistics has no data. */
	public static final byte NO_DATA = -1;

	/** Gets a {@code String} describing all the errors occurring on the load engine when this statistic was gathered.
	 * This always returns null. */
	@Override
	public String getErrors() {
		return null; }

	/** Indicates whether both user counts are zero and both percent statistics have no data. */
	@Override
	public boolean isZero() {
		// The OR is zero only when both user counts are zero. The AND of two bytes is negative
		// only when both have the sign bit set, as NO_DATA (-1) does. Percent values are
		// non-negative.
		return (_active_users | _estimated_users) == 0 &&
				(_cpu_utilization & _mem_utilization) < 0; }

	@Override
	public String[] getNames() {
		// Both name lookups return fixed values instead of consulting NAMES.
		return null;
	}

	@Override
	public int getNameIndex(String strName) {
		return 0;
	}

	@Override
	public Number getStatistic(int index) {
		// Valid indexes are STAT_CPU (0) through STAT_TIME (4). Placing default first does not
		// change which case matches.
		switch(index) {
		default:	throw new IndexOutOfBoundsException(Integer.toString(index));
		case STAT_CPU:	return getPercentCpuUtilization();
		case STAT_MEMORY:	return getPercentMemoryUtilization();
		case STAT_ACTIVE_USERS:	return getActiveUserCount();
		case STAT_ESTIMATED_USERS:	return getEstimatedUserCapacity();
		case STAT_TIME:	return getTime(); }
	}

	/** Returns the value used for the statistic at the given index when it is omitted: the test's time for the time,
	 * zero for the user counts and {@link #NO_DATA} for the percent statistics. */
	static Number getOmittedStatistic(ProfileTestStatistic test, int index) {
		// The time check must come before the >= test, because STAT_TIME (4) is also >=
		// STAT_ACTIVE_USERS. Indexes 2 and 3 give 0.
		if (0 > index || index > STAT_TIME) throw new IndexOutOfBoundsException(Integer.toString(index));
		Number n;
		if (index == STAT_TIME) n = test.getTime();
		else if (index >= STAT_ACTIVE_USERS) n = 0;
		else n = NO_DATA; //Both CPU and memory utilization
		return n; }

	@Override
	public float getDefaultScale(int index) {
		return (float) 1d;
	}

	@Override
	public void merge(iStatistic stat) {
		// Merging leaves both statistics unchanged; the attempt is only logged.
		Debug.log.out("EngineStatistic.merge() - attempted to merge " + this + " with " + stat);
	}
	/** Returns the {@link #getTime() time} the statistic was taken in milliseconds since the epoch. */
	@Override
	public long getTime() { return _timestamp; }

	/** Sets the {@link #getTime() time} the statistic was taken in milliseconds since the epoch. */
	@Override
	public void setTime(long l) { _timestamp = l; }

	/** Returns the current {@link #STAT_ACTIVE_USERS active user count} for this statistic. */
	public int getActiveUserCount() { return _active_users; }
	
	/** Returns the current {@link #STAT_ESTIMATED_USERS estimated user capacity} for this statistic. */
	public int getEstimatedUserCapacity() { return _estimated_users; }
	
	/** Returns the current {@link #STAT_CPU percent CPU utilization} for this statistic.  If this data has not been
	 * collected, the value of this statistic is {@link #NO_DATA}. */
	public int getPercentCpuUtilization() { return _cpu_utilization; }
	
	/** Returns the current {@link #STAT_MEMORY percent memory utilization} for this statistic.  If this data has not
	 * been collected, the value of this statistic is {@link #NO_DATA}. */
	public int getPercentMemoryUtilization() { return _mem_utilization; }
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(100);
		//Iterate the triple - name=value, (comma)
		ListIterator <String> li = NAMES.listIterator();
		while (li.hasNext()) {
			builder.append(li.next());
			builder.append('=');
			// previousIndex() after next() is the index of the name just read. NAMES order must
			// therefore match the STAT_ indexes.
			builder.append(getStatistic(li.previousIndex()));
			if (li.hasNext()) builder.append(", "); }
		return builder.toString(); }
	
	//DATA// ======================================
	
	/** The timestamp when this statistic was taken as a unix (java) epoch in milliseconds. */
	private long _timestamp = System.currentTimeMillis();
	/** The percent CPU utilization reported by this engine. */
	private byte _cpu_utilization = NO_DATA;
	/** The percent memory utilization reported by this engine. */
	private byte _mem_utilization = NO_DATA;
	
	/** The active user count this engine reported at this point in time. */
	private int _active_users = 0;
	/** The estimated user capacity this engine reported at this point in time. */
	private int _estimated_users = 0;
	
	//SUPPORTING FIELDS// ------------------------
	
	/** The {@link #getStatistic(int) statistic index} of the percent CPU utilization. */
	public static final int STAT_CPU = 0;
	/** The {@link #getStatistic(int) statistic index} of the percent memory utilization. */
	public static final int STAT_MEMORY = 1;
	/** The {@link #getStatistic(int) statistic index} of the active user count. */
	public static final int STAT_ACTIVE_USERS = 2;
	/** The {@link #getStatistic(int) statistic index} of the estimated user capacity. */
	public static final int STAT_ESTIMATED_USERS = 3;
	/** The {@link #getStatistic(int) statistic index} of the time the statistic was taken (not strictly an engine statistic). */
	public static final int STAT_TIME = 4;
	
	//STATIC INITIALIZATION// =====================
	
	static {
		// The order of these names must match STAT_CPU through STAT_TIME.
		String[] names = {"cpu", "memory", "active_users", "estimated_users", "time"};
		// Each name is replaced by its localized text, looked up under the key prefix
		// "EngineStatistics.".
		for (int i = names.length -1; i >= 0; i--) names[i] = TextFactory.getText("EngineStatistics." + names[i]).intern();
		// NAMES is fixed in size and read-only.
		NAMES = Collections.unmodifiableList(Arrays.asList(names)); }
	
}
