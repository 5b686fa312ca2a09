package com.dalvinia.util.usage;

/**
 * Counts users based on any criteria needed.
 */
public class UserCounter {

    private int _count = 0;
    private long _start_date = 0;


    public UserCounter() {
        // this version will count _all_ users
    }

    /**
     * A start_at of 0 behaves like the no-argument constructor and counts every user.
     */
    public UserCounter(long start_at) {
        // this version will count only those who have logged in the specified
        // span of time
        _start_date = start_at;
    }

    public void processStats(UserStats stats) {

        // don't count users who haven't been around since the start date
        if ((_start_date == 0) ||
            (stats.getLastUsageTime() > _start_date))
            _count++;
    }

    public int getUserCount() {
        return _count;
    }

    public void reset() {
        _count = 0;
    }
}
