/*
 * Parses content with a regex compiled with UNIX_LINES and MULTILINE. The Counters property lists
 * this parser's own counters, and each becomes a CounterBehavior. Active indexes list its own
 * behaviors first and then those of the sub-parsers from the superclass, matching the order in
 * which subclasses write values: their own groups, then processSubPatterns. Subclasses implement
 * the three-argument process.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class PatternizedCounterParser extends ContentCounterParser
{
	protected PatternizedCounterParser(String key_prefix, Properties props)
	{
		super(key_prefix, props);		
		
		// UNIX_LINES makes only \n end a line, and MULTILINE lets ^ and $ match at each line.
		_pattern = Pattern.compile(props.getProperty(key_prefix + PATTERN_KEY),
				Pattern.UNIX_LINES | Pattern.MULTILINE);

		// Names are separated by commas or spaces and must be LinuxRawCounter constants, or
		// valueOf throws IllegalArgumentException. The default of "" yields no counters of its
		// own.
		StringTokenizer tokenizer = new StringTokenizer(props.getProperty(key_prefix	
				+ COUNTERS_KEY, ""), ", ");
		
		_behaviors = new CounterParserNode<CounterBehavior>(
				new ArrayList<CounterBehavior>(tokenizer.countTokens()));
		
		while(tokenizer.hasMoreTokens())
		{
			_behaviors._elements.add(
					CounterBehavior.createBehavior(
							LinuxRawCounter.valueOf(tokenizer.nextToken()), key_prefix, props)
					);
		}							
	}
	
	/**
	 * The compiled Pattern is immutable, so sharing it is fine. The behaviors are wrapped in a new
	 * node built from the copy's node.
	 */
	protected PatternizedCounterParser(PatternizedCounterParser copy)
	{
		super(copy);
		_pattern = copy._pattern;
		_behaviors = new CounterParserNode<CounterBehavior>(copy._behaviors);
	}
	
	/**
	 * Implements generic process() method to use _pattern
	 */
	@Override
	public void process(CharSequence sequence, LongBuffer counters) throws PerformanceMonitorException
	{
		// An inactive parser writes nothing, so it takes no slots in the results buffer.
		if (isActive())
			process(sequence, _pattern.matcher(sequence), counters);
	}
	
	/**
	 * This method processes subpatterns in old sequence and is equivalent to process(newsequence, buffer) call
	 * 
	 * @param sequence
	 *            the whole content
	 * @param m
	 *            matcher positioned on the matched region
	 * @param results
	 *            buffer receiving the counter values
	 * @throws PerformanceMonitorException
	 *             if a sub-parser fails
	 */
	protected void processSubPatterns(final CharSequence sequence,
			final Matcher m, LongBuffer results) throws PerformanceMonitorException
	{
		// Sub-parsers see only the text that this pattern matched, so their patterns search within
		// that region.
		super.process(sequence.subSequence(m.start(), m.end()), results);
	}
	
	protected long extractValue(Matcher source, int group)
			throws PerformanceMonitorException
	{
		try
		{
			// Group 1 maps to behavior 0, hence group-1 below. A group that did not take part in
			// the match yields null, and parseLong then throws NumberFormatException.
			return Long.parseLong(source.group(group));
		}
		catch(NumberFormatException nfe)
		{
			throw new PerformanceMonitorException("Could not extract value for counter " +
					_behaviors._elements.get(group-1), nfe);
		}
	}
	
	abstract protected void process(CharSequence sequence, Matcher matcher, LongBuffer counters) throws PerformanceMonitorException;

	@Override
	public boolean pruneMissingPatterns(CharSequence sequence)
	{
		// true means the pattern is absent. When it is found, sub-parsers are pruned against the
		// matched text only.
		final Matcher m = _pattern.matcher(sequence);
		final boolean found = m.find();
		if (found)
		{
			super.pruneMissingPatterns(m.group()); // Discards everything that does not match		
		}
		return !found;
	}	
	
	@Override
	public int numberOfActiveCounters()
	{
		return _behaviors.numberOfActiveCounters() + super.numberOfActiveCounters();
	}
	
	@Override
	public int activeIndexOfCounter(LinuxRawCounter counter)
	{
		// Sub-parser indexes are shifted past this parser's own counters; with 3 of its own
		// active, sub-parser index 1 becomes 4.
		int found = _behaviors.activeIndexOfCounter(counter);
		if (found < 0)
		{
			found = super.activeIndexOfCounter(counter);
			if (found >= 0)
				found += _behaviors.numberOfActiveCounters();
		}
		
		return found;
	}
	
	@Override
	public void flattenActiveBehaviorsInto(List<CounterBehavior> behaviors)
	{
		// Adds its own behaviors before those of the sub-parsers, in the same order as the
		// indexes.
		if (_behaviors.isActive())
			behaviors.addAll(_behaviors._elements);
		super.flattenActiveBehaviorsInto(behaviors);
	}
	
	@Override
	public boolean isActive()
	{
		// Active when either this parser's behaviors or any sub-parser is active.
		if (!super.isActive() && !_behaviors.isActive())
			return false;
		else
			return true;
	}
	
	@Override
	public boolean activateCounters(Set<LinuxRawCounter> required)
	{		
		// The non-short-circuit | makes sure the behaviors are offered the set even when the
		// sub-parsers already report a change.
		return super.activateCounters(required) | _behaviors.activateCounters(required);		
	}

	protected final CounterParserNode<CounterBehavior> _behaviors;
	protected final Pattern _pattern;
	
	public static final String PATTERN_KEY = "Pattern";
	public static final String COUNTERS_KEY = "Counters";	
}
