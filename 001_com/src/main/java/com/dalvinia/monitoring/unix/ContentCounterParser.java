package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Operates on the decoded text of a {@link LinuxStatChannelSource}.
 *
 */
public abstract class ContentCounterParser extends CounterParserNode<PatternizedCounterParser>
{
    ContentCounterParser(String key_prefix, Properties props) {
        super(configureParsers(key_prefix, props));
    }

    ContentCounterParser(ContentCounterParser copy) {
        super(copy);
    }

    /** {@inheritDoc} */
    @Override
    public abstract ContentCounterParser cloneState();

    /**
     * Reads key_prefix+"Patterns" as a count N and builds one subparser for each index 1..N, under
     * key_prefix+"Pattern"+n+"." (prefix "cpu." with N=2 gives "cpu.Pattern1." and
     * "cpu.Pattern2."). A missing, zero or negative count gives an empty immutable list. A
     * non-numeric count throws NumberFormatException.
     */
    private static List<PatternizedCounterParser> configureParsers(String key_prefix, Properties props) {
        final String patterns_val = props.getProperty(key_prefix+PATTERNS_KEY);
        int patterns = 0;
        if (patterns_val != null)
            patterns = Integer.parseInt(patterns_val);
        if (patterns <= 0)
            return Collections.emptyList();

        final List<PatternizedCounterParser> parsers = new ArrayList<PatternizedCounterParser>(patterns);

        for (int pattern=1; pattern<=patterns; pattern++) {
            final String parser_key_prefix = key_prefix+PATTERN_NUM_KEY+pattern+'.';
            PatternizedCounterParser subparser;
            // Only "true", in any case, selects accumulation. An absent or different value gives a
            // single-match parser.
            if (Boolean.parseBoolean(props.getProperty(parser_key_prefix+ACCUMULATE_KEY_PREFIX)))
                subparser = new AccumulatingCounterParser(parser_key_prefix, props);
            else
                subparser = new SingleMatchCounterParser(parser_key_prefix, props);

            parsers.add(subparser);
        }
        return parsers;
    }

    /** Call each enclosed parser to process the input and save/accumulate discovered counter values.
     * @param sequence decoded data
     * @param results buffer for recording values from the data based on remaining space and the number and order of active counters expected.
     * @throws PerformanceMonitorException if an enclosed parser fails to process the data.
     */
    public void process(CharSequence sequence, LongBuffer results) throws PerformanceMonitorException {
        // An inactive node writes no slots, which matches numberOfActiveCounters reporting 0 for
        // it.
        if (_active) {
            for (PatternizedCounterParser parser : _elements)
                parser.process(sequence, results);
        }
    }

    /** Removes the enclosed parsers whose patterns are missing from the supplied content.
     * @return true if no parsers remain. */
    public boolean pruneMissingPatterns(CharSequence sequence) {
        // Removal goes through the iterator so the list can shrink while it is being walked.
        for (Iterator<PatternizedCounterParser> it = _elements.iterator(); it.hasNext(); ) {
            if (it.next().pruneMissingPatterns(sequence))
                it.remove();
        }
        return _elements.isEmpty();
    }

    /** The properties key to use as the prefix for properties associated with the pattern descriptors. */
    public static final String PATTERNS_KEY = "Patterns";

    /** The prefix to prepend to the enumerated pattern that corresponds to a pattern that must be used to detect the start of
     * data to record. */
    public static final String PATTERN_NUM_KEY = "Pattern";

    /** The prefix to prepend to the enumerated {@link #PATTERN_NUM_KEY} index.
     * This property is used to determine if multiple sets of data should be accumulated into a single sum. */
    public static final String ACCUMULATE_KEY_PREFIX = "Accumulating";
}
