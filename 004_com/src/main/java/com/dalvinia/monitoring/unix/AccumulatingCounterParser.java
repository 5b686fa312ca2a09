package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * A pattern parser that sums the counter values of every match of its pattern.
 *
 */
final class AccumulatingCounterParser
    extends PatternizedCounterParser
    {

    /**
     * Constructor.
     * 
     * @param key_prefix parser key
     * @param props
     *   configuration properties
     */
    public AccumulatingCounterParser(String key_prefix, Properties props)
	{
	super(key_prefix, props);
	}

    /**
     * Copy constructor.
     * 
     * @param copy instance to copy
     */
    protected AccumulatingCounterParser(AccumulatingCounterParser copy)
	{
	super(copy);
	}

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public AccumulatingCounterParser cloneState()
	{
	return new AccumulatingCounterParser(this);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void process(CharSequence content, Matcher matcher, LongBuffer results)
	throws PerformanceMonitorException
	{
	// Each behavior owns one slot, starting at result_start. Capture groups 1..n are added to
	// slots 0..n-1, so matches of 3 and 4 add 7 to the slot's existing value.
	final int counter_count = _behaviors._elements.size();
	final int result_start = results.position();
	// With no match, the slots keep their values and only the position is advanced.
	if(matcher.find())
	    do {
		// The position moves past this parser's slots before sub-patterns write. The absolute put
		// and get below do not move it.
		results.position(result_start + counter_count);
		for(int idx = 0; idx < counter_count; idx++)
		    results.put(idx + result_start, results.get(idx + result_start) +
		    extractValue(matcher, idx + 1));
		processSubPatterns(content, matcher, results);
		} while(matcher.find());
	else
	    results.position(result_start + numberOfActiveCounters());
	}
    }
