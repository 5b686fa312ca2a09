/*
 * Finds the first match of the pattern and stores capture groups 1 to n as the values of its n
 * behaviors, in order, then passes the matched region to its sub-parsers.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

final class SingleMatchCounterParser extends PatternizedCounterParser
{
	public SingleMatchCounterParser(String pattern, Properties props)
	{
		super(pattern, props);
	}
	
	protected SingleMatchCounterParser(SingleMatchCounterParser copy)
	{
		super(copy);
	}
	
	@Override
	public SingleMatchCounterParser cloneState()
	{
		return new SingleMatchCounterParser(this);
	}

	@Override
	protected void process(CharSequence content, final Matcher matcher, LongBuffer results)
			throws PerformanceMonitorException
	{
		// No match is an error; the buffer slots are not left zeroed.
		if (!matcher.find())
			throw new PerformanceMonitorException("Input did not contain pattern " + _pattern);
		
		// Groups are 1-based, so three counters read groups 1, 2 and 3 into the next three buffer
		// slots.
		for(int countercount=_behaviors._elements.size(), ctr=1; ctr<=countercount; ctr++)
		{
			results.put(extractValue(matcher, ctr));
		}	
		
		processSubPatterns(content, matcher, results);
	}	
}
