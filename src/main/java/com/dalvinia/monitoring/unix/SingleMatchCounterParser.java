/*
 * Reads counter values from the first match of its pattern in the content, one value per capture
 * group, then runs any subpatterns.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

final class SingleMatchCounterParser
extends PatternizedCounterParser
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
    protected void process(CharSequence content, Matcher matcher, LongBuffer results)
    throws PerformanceMonitorException
    {
        // Only the first match is used, and a missing match fails the whole parse.
        if (!matcher.find()) {
            throw new PerformanceMonitorException("Input did not contain pattern " + _pattern);
        }
        
        int countercount = _behaviors._elements.size();

        // store our values, one per capture group
        for(int ctr = 1; ctr <= countercount; ctr++) {
            results.put(extractValue(matcher, ctr));
        }
        // now check our subpatterns
        processSubPatterns(content, matcher, results);
    }
}
