/*
 * Caps replay think time at a fixed maximum, which the constructor converts from a Duration to
 * milliseconds; nothing is random, so the average equals the capped value.
 */
package com.aldelix.trainer.model.replay;

import com.dalvinia.util.Duration;

public class CappedTTG extends ThinkTimeGenerator {
    /**
     * Serialization version identifier.
     */
    private static final long serialVersionUID = -1455203035784245442L;

    public CappedTTG(Duration dur) {
        _max_think_time = dur.toMilliSeconds();
    }

    /**
     * For example, with a 2000 ms cap, a recorded 3500 becomes 2000 and 800 stays 800.
     */
    public long getThinkTime(long page_think_time) {
        return java.lang.Math.min(page_think_time, _max_think_time);
    }

    @Override
    public long getAverageThinkTime(long page_think_time) {
        return getThinkTime(page_think_time);
    }

    private final long _max_think_time;

}
