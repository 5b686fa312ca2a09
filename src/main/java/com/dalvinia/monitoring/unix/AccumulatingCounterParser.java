package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * A counter parser for raw counters that are updated by
 * adding up multiple values in the input stream.
 *
 */
final class AccumulatingCounterParser extends PatternizedCounterParser
{
    /**
     * Reads its pattern and counter settings from the properties under key_prefix.
     */
    public AccumulatingCounterParser(String key_prefix, Properties props) {
        super(key_prefix, props);
    }

    protected AccumulatingCounterParser(AccumulatingCounterParser copy) {
        super(copy);
    }

    /** {@inheritDoc} */
    @Override
    public AccumulatingCounterParser cloneState() {
        return new AccumulatingCounterParser(this);
    }

    /** Searches the input for matches and adds all of the raw counter values to the target helping to accumulate total count
     * and then parses for matches on sub-patterns. */
    @Override
    protected void process(CharSequence content, Matcher matcher, LongBuffer results) throws PerformanceMonitorException {
        final int counter_count = _behaviors._elements.size();
        final int result_start = results.position();
        // With no match, the position still advances past every active slot, so later parsers keep
        // their offsets.
        if (matcher.find())
            do {
                // Moves the position past this parser's own slots before the sub-patterns run, so
                // their results land after them. The sums below use absolute get and put and do
                // not move the position.
                results.position(result_start+counter_count);
                for (int idx=0; idx < counter_count; idx++) {
                    // Each match adds to its slot instead of overwriting it, so matches of 5 and 7
                    // leave 12. This relies on the buffer being zeroed before parsing.
                    results.put(idx+result_start, results.get(idx+result_start) + extractValue(matcher, idx+1));
                }
                processSubPatterns(content, matcher, results);
            } while (matcher.find());
        else
            results.position(result_start+numberOfActiveCounters());
    }
}
