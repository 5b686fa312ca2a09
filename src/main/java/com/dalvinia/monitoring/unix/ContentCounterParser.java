package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Folder of pattern parsers built from properties. With prefix "p." and "p.Patterns=2", the
 * children read keys starting with "p.Pattern1." and "p.Pattern2.".
 */
public abstract class ContentCounterParser
    extends CounterParserNode<PatternizedCounterParser>
    {
    /** key suffix giving the number of patterns */
    public static final String PATTERNS_KEY = "Patterns";

    /** identifier prefix used with ordered integer index suffix that identifies a pattern.*/
    public static final String PATTERN_NUM_KEY = "Pattern";

    /** boolean key suffix that indicates if the counter is accumulating */
    public static final String ACCUMULATE_KEY_PREFIX = "Accumulating";

    /**
     * Constructor.
     * 
     * @param key_prefix all keys evaluated are concatenated with this prefix
     * @param props
     *   configuration properties
     */
    ContentCounterParser(String key_prefix, Properties props)
	{
	super(configureParsers(key_prefix, props));
	}

    ContentCounterParser(ContentCounterParser copy)
	{
	super(copy);
	}

    /**
     * Creates a copy of this parser.
     * 
     * @return clone
     */
    @Override
    public abstract ContentCounterParser cloneState();

    /**
     * Constructs the child parsers based on the configuration properties.
     * 
     * @param key_prefix all keys evaluated are concatenated with this prefix
     * @param props
     *   configuration properties
     * @return the child parsers for this folder
     */
    private static List<PatternizedCounterParser> configureParsers(String key_prefix, Properties props)
	{
	// A count that is not numeric throws NumberFormatException.
	final String patterns_val = props.getProperty(new StringBuilder().
	    append(key_prefix).append(PATTERNS_KEY).toString());
	final int patterns;
	if(patterns_val != null)
	    patterns = Integer.parseInt(patterns_val);
	else
	    patterns = 0;
	// A missing, zero or negative count gives an empty, unmodifiable child list.
	if(patterns <= 0)
	    return Collections.emptyList();
	List<PatternizedCounterParser> parsers = new ArrayList<>(patterns);
	for(int pattern = 1; pattern <= patterns; pattern++)
	    {
	    final String parser_key_prefix = new StringBuilder().
		append(key_prefix).append(PATTERN_NUM_KEY).
		append(pattern).append('.').toString();
	    final PatternizedCounterParser subparser;
	    // The accumulating parser is chosen only for "true", in any case; an absent or other value
	    // gives a single-match parser.
	    if(Boolean.parseBoolean(props.getProperty(new StringBuilder().
		    append(parser_key_prefix).append(ACCUMULATE_KEY_PREFIX).toString())))
		subparser = new AccumulatingCounterParser(parser_key_prefix, props);
	    else
		subparser = new SingleMatchCounterParser(parser_key_prefix, props);
	    parsers.add(subparser);
	    }
	return parsers;
	}

    /**
     * Updates the counter buffer.
     * 
     * @param sequence
     *   the content to be tested
     * @param results
     *   counter values are set in {@code results} for each recognized pattern
     * @throws PerformanceMonitorException
     *   if an unhandled exception is thrown while processing the input data
     */
    public void process(CharSequence sequence, LongBuffer results)
	throws PerformanceMonitorException
	{
	// An inactive folder writes nothing and leaves the buffer position unchanged.
	if(_active)
	    for(PatternizedCounterParser parser : _elements)
		parser.process(sequence, results);
	}

    /**
     * Removes all data contained within this node that is associated with patterns that are not found
     * within {@code sequence}.
     * 
     * <p>This method prunes the data contained within this instance and all descending
     * instances and removes any parser/pattern/counter that is not found.
     * </p>
     * 
     * @param sequence
     *  the content to be tested
     * @return {@code true} if the instance was pruned such that the entire instance 
     * has zero children; returns {@code false} if the instance has children after
     * pruning this node
     */
    public boolean pruneMissingPatterns(CharSequence sequence)
	{
	// A child is removed once pruning has left it with no children. The result tells the parent
	// whether to remove this folder as well.
	Iterator<PatternizedCounterParser> it = _elements.iterator();
	while(it.hasNext())
	    if(it.next().pruneMissingPatterns(sequence))
		it.remove();
	return _elements.isEmpty();
	}
    }
