package com.dalvinia.monitoring.unix;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * 
 * This class is not thread safe.
 *
 */
public class CounterParserNode<C extends CounterParserElement>
	implements CounterParserElement
    {
    /**
     * Children in order. Their active counter slots are laid out one after another in this same
     * order.
     */
    protected final List<C> _elements;

    /**
     * Constructor.
     * 
     * @param parsers
     *   the supported elements
     */
    public CounterParserNode(List<C> parsers)
	{
	if(parsers == null)
	    throw new IllegalArgumentException();
	_elements = parsers;
	}

    /**
     * Copy constructor.
     * 
     * <p>The caller is responsible for providing a thread safe copy.
     * </p>
     * 
     * @param copy instance to copy
     */
    protected CounterParserNode(CounterParserNode<C> copy)
	{
	// Each child is asked for a copy. The list is replaced only if some child returned a distinct
	// instance.
	List<C> copied = new ArrayList<>(copy._elements);
	ListIterator<C> it = copied.listIterator();
	boolean need_deep_copy = false;
	while(it.hasNext())
	    {
	    final C next = it.next();
	    final C elecopy = (C)next.cloneState();
	    if(elecopy != next)
		{
		need_deep_copy = true;
		it.set(elecopy);
		}
	    }
	// When every child returned itself, both nodes share one list, so removals made through one
	// show up in the other.
	if(!need_deep_copy)
	    copied = copy._elements;
	_elements = copied;
	_active = copy._active;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public CounterParserNode<C> cloneState()
	{
	return new CounterParserNode<C>(this);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int numberOfActiveCounters()
	{
	int sum = 0;
	if(_active)
	    for(CounterParserElement parser : _elements)
		sum += parser.numberOfActiveCounters();
	return sum;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int activeIndexOfCounter(LinuxRawCounter lpc)
	{
	if(_active)
	    {
	    int position = 0;
	    // Offset is the sum of active counts of earlier children. With children holding 2 and 3
	    // slots, index 1 of the second child gives 3.
	    for(CounterParserElement parser : _elements)
		{
		final int found = parser.activeIndexOfCounter(lpc);
		if(found >= 0)
		    return found + position;
		position += parser.numberOfActiveCounters();
		}
	    }
	return -1;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void flattenActiveBehaviorsInto(List<CounterBehavior> target)
	{
	if(_active)
	    for(CounterParserElement parser : _elements)
		parser.flattenActiveBehaviorsInto(target);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activateCounters(Set<LinuxRawCounter> required)
	{
	boolean result = false;
	// The |= operator still visits every child after a match, so each child claims its own
	// counters.
	for(CounterParserElement parser : _elements)
	    result |= parser.activateCounters(required);
	// The node becomes inactive when no child claimed anything; it then reports no counters and no
	// indices.
	_active = result;
	return result;
	}

    /**
     * Indicates if this instance contain at least one active
     * parser.
     * 
     * @return {@code true} if one or more of the children are {@code active} and the
     * {@link #activateCounters(Set)} method has been invoked since the last configuration
     * change; {@code false} if no children are active or if the {@link #activateCounters(Set)}
     * method has not been invoked
     */
    public boolean isActive()
	{
	return _active;
	}

    /**
     * Active from the start, until activateCounters first runs.
     */
    protected boolean _active = true;
    }
