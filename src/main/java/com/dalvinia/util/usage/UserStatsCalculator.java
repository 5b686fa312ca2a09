/*
 * Aggregates session logs into per-user usage statistics and time-bucketed maps. processLog keys a
 * UserStats by each log's IID, records the log's start time, feeds the log straight into three
 * active-user maps, and marks the data dirty. The summary figures, the usage-span maps and the
 * first-usage maps are rebuilt only by recalculate, which the min/max/avg getters call lazily when
 * dirty. During that rebuild every registered UserCounter is reset and then fed each user's stats,
 * so counter totals match the last recalculation.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class UserStatsCalculator implements SessionLogCalculator {

    // holds all the user stats data
    private HashMap _users = new HashMap(100);
    /**
     * Set by processLog and cleared at the end of recalculate; only the summary getters check it,
     * so the span and first-usage map getters return null until recalculate has run once.
     */
    private boolean _dirty = false;

    // the min/max/avg of usages per user
    private int _min_usages;
    private int _max_usages;
    private float _avg_usages;

    // the min/max/avg of number days in use-span per user
    private int _min_use_span;
    private int _max_use_span;
    private int _avg_use_span;
    
    // number of single-day user-spans
    private int _single_uses;

    // the maps showing the number of users by usage-span
    private UsageSpanMap _usage_span_days_map;
    private UsageSpanMap _usage_span_weeks_map;
    private UsageSpanMap _usage_span_months_map;

    // active user maps
    private ActiveUserEventMap _daily_active_user_map;
    private ActiveUserEventMap _weekly_active_user_map;
    private ActiveUserEventMap _monthly_active_user_map;

    // first usage maps
    private FirstUsageEventMap _daily_first_usage_map;
    private FirstUsageEventMap _weekly_first_usage_map;
    private FirstUsageEventMap _monthly_first_usage_map;

    // user counters
    private ArrayList _counters = new ArrayList();


    /**
     * Active-user maps are built once here: daily, weekly and 30-day periods, 30 periods each,
     * anchored at construction time. The first-usage maps, by contrast, are rebuilt on every
     * recalculate.
     */
    public UserStatsCalculator() {
        // initialize the data maps
        _daily_active_user_map = new ActiveUserEventMap(86400000L,
                                                        System.currentTimeMillis(),
                                                        30);
        _weekly_active_user_map = new ActiveUserEventMap(604800000L,
                                                         System.currentTimeMillis(),
                                                         30);
        _monthly_active_user_map = new ActiveUserEventMap(2592000000L,
                                                         System.currentTimeMillis(),
                                                         30);
    }

    public void processLog(SessionLog log) {

        String iid = log.getIID();
        UserStats stats = (UserStats)_users.get(iid);
        if (stats == null) {
            stats = new UserStats(iid);
            _users.put(iid, stats);
        }

        // Only the start time counts, so a user's usage count is the number of logs seen for that
        // IID.
        stats.recordUsage(log.getStartTime());


        // map the usage to all three maps -- go!
        _daily_active_user_map.mapUsage(log);
        _weekly_active_user_map.mapUsage(log);
        _monthly_active_user_map.mapUsage(log);

        // Aggregates are deferred: ten processLog calls followed by one getter cost a single
        // recalculate.
        _dirty = true;

        // we don't process the data at this time -- this is only
        // done when we actually need the data
    }

    /**
     * Counters are only evaluated inside recalculate, so a counter added after the last
     * recalculation reads 0 until data is recalculated again.
     */
    public void addUserCounter(UserCounter uc) {
        _counters.add(uc);
    }

    public int getTotalUsers() {
        return _users.size();
    }

    public int getMinUsages() {
        if (_dirty)
            recalculate();
        return _min_usages;
    }

    public int getMaxUsages() {
        if (_dirty)
            recalculate();
        return _max_usages;
    }

    public float getAvgUsages() {
        if (_dirty)
            recalculate();
        return _avg_usages;
    }

    public int getMinUseSpan() {
        if (_dirty)
            recalculate();
        return _min_use_span;
    }

    public int getMaxUseSpan() {
        if (_dirty)
            recalculate();
        return _max_use_span;
    }

    public int getAvgUseSpan() {
        if (_dirty)
            recalculate();
        return _avg_use_span;
    }

    public int getSingleUses() {
        if (_dirty)
            recalculate();
        return _single_uses;
    }

    public UsageSpanMap getUsageSpanDaysMap() {
        return _usage_span_days_map;
    }

    public UsageSpanMap getUsageSpanWeeksMap() {
        return _usage_span_weeks_map;
    }
    
    public UsageSpanMap getUsageSpanMonthsMap() {
        return _usage_span_months_map;
    }

    public ActiveUserEventMap getDailyUsageMap() {
        return _daily_active_user_map;
    }

    public ActiveUserEventMap getWeeklyUsageMap() {
        return _weekly_active_user_map;
    }

    public ActiveUserEventMap getMonthlyUsageMap() {
        return _monthly_active_user_map;
    }

    public FirstUsageEventMap getDailyFirstUsageMap() {
        return _daily_first_usage_map;
    }

    public FirstUsageEventMap getWeeklyFirstUsageMap() {
        return _weekly_first_usage_map;
    }

    public FirstUsageEventMap getMonthlyFirstUsageMap() {
        return _monthly_first_usage_map;
    }

    /**
     * Sets min values to Integer.MAX_VALUE and max values to 0 so the first user's value replaces
     * them; averages and maps are left alone here.
     */
    public void reset() {
        _min_usages = Integer.MAX_VALUE;
        _max_usages = 0;
        _min_use_span = Integer.MAX_VALUE;
        _max_use_span = 0;
        _single_uses = 0;

        resetCounters();
    }
    /**
     * Runs a full pass over all users, replacing the span and first-usage maps with fresh
     * instances anchored at the current time.
     */
    public void recalculate() {

        // reset the calculator
        reset();

        int total_usages = 0;
        // Span total and multi-day user count are kept apart from the usage total because
        // single-day users are left out of the span average.
        long total_use_span = 0;
        long total_users = 0;
        _usage_span_days_map = new UsageSpanMap(86400000L, 30);
        _usage_span_weeks_map = new UsageSpanMap(604800000L, 30);
        _usage_span_months_map = new UsageSpanMap(2592000000L, 30);

        // first usage maps
        _daily_first_usage_map = new FirstUsageEventMap(86400000L,
                                                        System.currentTimeMillis(),
                                                        30);
        _weekly_first_usage_map = new FirstUsageEventMap(604800000L,
                                                         System.currentTimeMillis(),
                                                         30);
        _monthly_first_usage_map = new FirstUsageEventMap(2592000000L,
                                                         System.currentTimeMillis(),
                                                         30);

        Set entries = _users.entrySet();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            UserStats stats = (UserStats)entry.getValue();

            // need to process the counters
            processCounters(stats);

            // map the usage
            _usage_span_days_map.mapUsage(stats);
            _usage_span_weeks_map.mapUsage(stats);
            _usage_span_months_map.mapUsage(stats);
            
            // map first usages
            _daily_first_usage_map.mapFirstUsage(stats);
            _weekly_first_usage_map.mapFirstUsage(stats);
            _monthly_first_usage_map.mapFirstUsage(stats);
            
            
            // process min/max of usages
            int usages = stats.getUsages();
            if (usages < _min_usages)
                _min_usages = usages;

            if (usages > _max_usages)
                _max_usages = usages;

            total_usages += usages;
            
            // Prints a console notice for any user with more than 1000 usages; it does not affect
            // the figures.
            if (usages > 1000)
                System.out.println("big user!");

            // process use span
            int use_span = stats.getUseSpan();
            if (use_span == 0)
                _single_uses++;
            else if (use_span >= 0) {
                if (use_span < _min_use_span)
                    _min_use_span = use_span;

                if (use_span > _max_use_span)
                    _max_use_span = use_span;

                total_use_span += use_span;
                total_users++;
            }
            else
                System.out.println("negative UseSpan ignored: " +
                        DateUtil.toDurationString(use_span, 1, null));

        }

        // With no users this is 0f/0f, so the average is NaN and the min usages stays
        // Integer.MAX_VALUE.
        _avg_usages = (float)total_usages / (float)_users.size();

        // no multi-day users means no average span
        _avg_use_span = total_users == 0 ? 0 : (int)(total_use_span / total_users);

        // done calculating!
        _dirty = false;
    }

    /**
     * Called from reset so counters start from zero before processCounters runs over every user
     * again.
     */
    private void resetCounters() {
        // reset the counters
        for (int i=0; i<_counters.size(); i++) {
            ((UserCounter)_counters.get(i)).reset();
        }
    }

    /**
     * Each counter sees every user once per recalculation, in HashMap iteration order.
     */
    private void processCounters(UserStats stats) {
        // recalculate the counters
        for (int i=0; i<_counters.size(); i++) {
            ((UserCounter)_counters.get(i)).processStats(stats);
        }
    }
}
