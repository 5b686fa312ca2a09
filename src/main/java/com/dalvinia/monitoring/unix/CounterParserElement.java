package com.dalvinia.monitoring.unix;

import java.util.List;
import java.util.Set;

/**
 * An element of the parser structure that turns raw system data into raw counter values. Each
 * active element fills a fixed number of consecutive slots of the monitor's value buffer.
 */
public interface CounterParserElement
{
    /** Copies the state of this element so the copy can operate independently of it.
     * @return the copy, or this element if it holds no state that has to be copied */
    CounterParserElement cloneState();

    /** @return the number of buffer slots this element fills while active */
    int numberOfActiveCounters();

    /** Adds the behaviors of the active counters, in slot order, to the target list. */
    void flattenActiveBehaviorsInto(List<CounterBehavior> target);

    /** @return the slot of the raw counter among this element's active slots, or -1 if it provides no such active counter */
    int activeIndexOfCounter(LinuxRawCounter lpc);

    /** Activates the counters of this element that are in the required set and removes them from it.
     * @return true if this element provides at least one required counter */
    boolean activateCounters(Set<LinuxRawCounter> required);
}
