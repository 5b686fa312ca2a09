package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/** A point in time of server measurement data. */

@Deprecated
public class ServerStatistic implements iStatistic, Serializable {

	private static final long serialVersionUID = 1778855766813910604L;

	/** Localized names of the statistics, in the order of the STAT_* ids. */

    public static final List<String> NAMES;
    static {
    	// Entries must stay in STAT_CPU, STAT_MEM, STAT_TIME order, because toString and
    	// getNameIndex map list positions to these ids. Each text key is "ServerStatistics." plus
    	// the name.
    	String[] names = {
    		"cpu",        // STAT_CPU
            "memory",     // STAT_MEM
            "time"        // STAT_TIME
    	};
    	// set array for localization/internationalization
    	for (int i=names.length-1;i>=0;i--) {
			names[i] = TextFactory.getText("ServerStatistics." + names[i]).intern();
		}
    	// export as an unmodifiable list
    	NAMES = Collections.unmodifiableList(Arrays.asList(names));
    }
    
    /** Creates a statistic with no cpu or memory data. */
    
    public ServerStatistic() {
    	;
    }
    
    public ServerStatistic(byte cpu,byte mem) {
    	this();
    	setPercentCpuUtilization(cpu);
    	setPercentMemoryUtilization(mem);
    }
    
    @Override
    public String[] getNames() {
    	// Returns a new array on each call, so callers cannot change NAMES through it.
    	return NAMES.toArray(new String[NAMES.size()]);
    }
    
    @Override
    public int getNameIndex(String strName) {
    	// Matches against the localized names; returns -1 if absent.
    	return NAMES.indexOf(strName);
    }

    static Number getOmittedStatistic(ProfileTestStatistic stat,int index) {
        Number n;
        // Relies on the ids being contiguous, 0 to 2. Time is taken from the owning
        // ProfileTestStatistic, since no server sample exists.
        if (index >= STAT_CPU && index <= STAT_TIME) {
            // identify CPU, MEM as unknown
            if (index == STAT_TIME) {
                    n = new Long(stat.getTime());
            }
            else {
                n = new Byte(NO_DATA);
            }
        }
        else {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return n;
    }

    @Override
    public Number getStatistic(int index) {
        Number n;
        switch (index) {
        case STAT_CPU:  n = new Byte(_cpu_utilization); break;
        case STAT_MEM:  n = new Byte(_mem_utilization); break;
        case STAT_TIME: n = new Long(_timestamp); break;
        default:
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return n;
    }

    @Override
    public float getDefaultScale(int index) {
        return 1.0f;
    }

    /* keeps own values, takes the other's only where this one has none */
    @Override
    public void merge(iStatistic stat_other) {
        ServerStatistic other = (ServerStatistic)stat_other;
        // The OR is non-negative only when both values are. In that case this statistic's own
        // value is kept and the other's is only logged, not used.
        if ((other._cpu_utilization|_cpu_utilization) >= 0) {
             Debug.log.out("ServerStatistic.merge()- merging two server statistics with cpu samples");
        }
        if (_cpu_utilization == NO_DATA) {
            _cpu_utilization = other._cpu_utilization;
        }
        if ((other._mem_utilization|_mem_utilization) >= 0) {
             Debug.log.out("ServerStatistic.merge()- merging two server statistics with memory samples");
        }
        if (_mem_utilization == NO_DATA) {
            _mem_utilization = other._mem_utilization;
        }
    }

    @Override
    public String getErrors() {
        return null;
    }

    @Override
    public boolean isZero() {
        // True only when both cpu and memory are negative, i.e. neither has a value.
        return ((_cpu_utilization&_mem_utilization) < 0);
    }

    /** Time of measurement */

    @Override
    public long getTime() {
        return _timestamp;
    }

    /** Sets time of measurement */

    @Override
    public void setTime(long lTime) {
       _timestamp = lTime;
    }

    public int getPercentCpuUtilization() {
        return _cpu_utilization;
    }

    public void setPercentCpuUtilization(byte value) {
        _cpu_utilization = value;
    }

    public int getPercentMemoryUtilization() {
        return _mem_utilization;
    }

    public void setPercentMemoryUtilization(byte value) {
        _mem_utilization = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        ListIterator<String> li = NAMES.listIterator();
        while (li.hasNext()) {
            builder.append(li.next());
            builder.append('=');
            builder.append(getStatistic(li.previousIndex()));
            if (li.hasNext()) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /** Percent of CPU utilization on the server.  Valid values are
     * 0-100.  NO_DATA means that there is no value. */

    private byte _cpu_utilization = NO_DATA;

    /** Conceptually the same as _cpu_utilization, the Memory percent.  0-100
     * is OK. */

    private byte _mem_utilization = NO_DATA;

    /** Time of measurement in msec, by default the creation time. */

    private long _timestamp;

    /**
     * These ids also serve as positions in NAMES.
     */
    public static final int STAT_CPU = 0;
    public static final int STAT_MEM = 1;
    public static final int STAT_TIME = 2;

    /** Marks a value that is not available. */

    public static final byte NO_DATA = (byte) -1;

    { _timestamp = System.currentTimeMillis(); }
}
