package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;

/**
 * Keeps track of the overall usage of a given user.
 */
public class UserStats {

    private String _iid;
    private int _usages = 0;
    /**
     * With these sentinels, the first recordUsage call sets both first and last usage.
     */
    private long _first_usage = Long.MAX_VALUE;
    private long _last_usage = 0;

    public UserStats(String iid) {
        _iid = iid;
        // A null iid is only logged; the object is still built with it.
        if (iid == null)
            Debug.log.out("UserStats.UserStats() - null iid!");
    }

    public void recordUsage(long when) {
        _usages++;

        if (when < _first_usage)
            _first_usage = when;

        if (when > _last_usage)
            _last_usage = when;
    }

    public int getUsages() {
        return _usages;
    }

    public long getFirstUseTime() {
        return _first_usage;
    }

    /**
     * Returns 0 when all usages share one timestamp. Otherwise it is the difference of
     * DateUtil.getJulianDay for the last and first usage.
     */
    public int getUseSpan() {
        // if single use, quick get-out
        if (_first_usage == _last_usage)
            return 0;

        // return the difference between the julian day of the last
        // use and the first use
        return DateUtil.getJulianDay(_last_usage) -
               DateUtil.getJulianDay(_first_usage);
    }

    public long getLastUsageTime() {
        return _last_usage;
    }

    public String getIID() {
        return _iid;
    }
}
