package com.dalvinia.monitoring.unix;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A node in the content parser layer structure that is expanded before the work it is to perform can properly discern
 * positions within the accumulated state.
 *
 */
public class CounterParserNode<C extends CounterParserElement> implements CounterParserElement
{
    /** Constructs an instance from the list of subordinate elements.
     */
    public CounterParserNode(List <C> parsers) {
        // The list is kept by reference, not copied.
        if (parsers == null)
            throw new IllegalArgumentException();
        _elements = parsers;
    }

    /** Copies the state of the reference instance arranging the subordinate elements to correctly operate independent of the source, but coordinated with each other. */
    protected CounterParserNode(CounterParserNode<C> copy) {
        // Elements whose cloneState returns themselves are shared. If every element does so, the
        // source list itself is reused, and any structural change to it shows in both nodes.
        List<C> copied = new ArrayList<C>(copy._elements);
        boolean need_deep_copy = false;
        for (ListIterator<C> it = copied.listIterator(); it.hasNext(); ) {
            C next = it.next();
            // Unchecked cast: an element's cloneState must return an instance of the same type C.
            C elecopy = (C)next.cloneState();
            if (elecopy == next)
                continue;
            need_deep_copy = true;
            it.set(elecopy);
        }
        if (need_deep_copy)
            _elements = copied;
        else
            _elements = copy._elements;

        // Copying _active gives the clone the same slot layout as the source.
        _active = copy._active;
    }

    /** Copies the state of the reference instance arranging the subordinate elements to correctly operate independent of the source, but coordinated with each other. */
    @Override
    public CounterParserNode<C> cloneState() {
        return new CounterParserNode<C>(this);
    }

    /** Provides the total of the active elements that will be required if the each element is operating in it's active according to it's configuration.
     * @return the count of entries within the target buffer required to put all of the results from the active elements in that order. */
    @Override
    public int numberOfActiveCounters() {
        // An inactive node counts 0 slots whatever its elements report, matching
        // activeIndexOfCounter and flattening, which also skip it.
        int sum = 0;
        if (_active)
            for (CounterParserElement parser : _elements) {
                sum += parser.numberOfActiveCounters();
            }
        return sum;
    }

    /** {@inheritDoc} */
    @Override
    public void flattenActiveBehaviorsInto(List<CounterBehavior> target) {
        if (_active)
            for (CounterParserElement parser : _elements)
                parser.flattenActiveBehaviorsInto(target);
    }

    /** {@inheritDoc} */
    @Override
    public int activeIndexOfCounter(LinuxRawCounter lpc) {
        if (_active) {
            int position = 0;
            // An element's local index is offset by the active slot counts of the elements before
            // it. With siblings holding 3 and 2 slots, local index 1 in the second becomes 4.
            for (CounterParserElement parser : _elements) {
                int found = parser.activeIndexOfCounter(lpc);
                if (found >= 0)
                    return found + position;
                position += parser.numberOfActiveCounters();
            }
        }
        return -1;
    }

    /** Sets each element to active according to the steady and dynamic requirements.
     * This method is provided the set of counters requested by all of the data counters that are contained within the monitor.
     * Counters that are provided by the elements are removed from the set.  When this is complete, if the
     * remaining set is not empty, more counters are required than will ever be provided. */
    @Override
    public boolean activateCounters(Set<LinuxRawCounter> required) {
        boolean result = false;
        // Uses |= rather than || so every element still claims its counters after an earlier one
        // has succeeded.
        for (CounterParserElement parser : _elements)
            result |= parser.activateCounters(required);
        // A node that claimed nothing goes inactive and drops out of counts, indexes and
        // flattening.
        _active = result;
        return result;
    }

    /** Provides the indication of whether this element is active and will be providing parsing results to the monitor or inactive. */
    public boolean isActive() { return _active; }
    /** Set to true if there is a reason for this node to be active.
     * NOTE: a root node containing the top level elements is OK to always be set to true. Only branch elements that can disappear when properties change.
     */
    protected boolean _active = true;
    /** The elements under this node identified with the content they operate on. */
    protected final List<C> _elements;
}
