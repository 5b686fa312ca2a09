package com.dalvinia.monitoring.unix;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Isolates dynamic instance information from the configuration of the counter.
 *
 */
public class CounterBehavior
    implements CounterParserElement
    {
    /**
     * Leaf element standing for exactly one raw counter; it fills one result slot.
     */
    protected final LinuxRawCounter _counter;
    private final boolean _use_diff;
    private final long _mask;

    /** Predefined value used to indicate an 64-bit unsigned integer return (the Java maximum). */
    public static final int UNSIGNED_LONG_BIT_COUNT = 64;

    /** Predefined value used to indicate an 32-bit unsigned integer return. */
    public static final int UNSIGNED_INT_BIT_COUNT = 32;

    /** The default counter size. */
    public static final int DEFAULT_BIT_COUNT = UNSIGNED_INT_BIT_COUNT;

    /** The prefix of the key used to specify the counter name. */
    public static final String COUNTER_NAME_PREFIX_KEY = "Counter";

    /** The key used to indicate if the raw counter value or the difference is to be used. */
    public static final String USE_DIFFERENCE_KEY = "UseDifference";

    /** The key used to indicate the number of bits in the counter representation. */
    public static final String SIZE_BITS_KEY = "SizeBits";

    /**
     * Creates an instance.
     * 
     * @param lrc
     *   the counter to be represented by this instance
     * @param usediff
     *   {@code true} if the counter is a monotonically increasing value and the rate should be
     *   computed; {@code false} if the counter value should be used directly
     * @param bitcount
     *   the number of bits in the representation of the counter; this value is used to compute
     *   maximum allowed value when the system counter rolls over; {@link #DEFAULT_BIT_COUNT} is
     *   a valid value that represents 32-bits; {@link #UNSIGNED_LONG_BIT_COUNT} is a
     *   valid values and represents 64-bits
     */
    public CounterBehavior(
	LinuxRawCounter lrc,
	boolean usediff,
	int bitcount)
	{
	if(lrc == null)
	    throw new IllegalArgumentException();
	_counter = lrc;
	_use_diff = usediff;
	// a shift by 64 bits wraps around in Java, so the full-width mask is set directly
	_mask = bitcount >= UNSIGNED_LONG_BIT_COUNT ? -1L : (1L << bitcount) - 1L;
	}

    /**
     * Creates an instance.
     * 
     * @param counter
     *   the counter represented by this instance
     * @param keyPrefix
     *   the beginning portion of the key
     * @param props
     *   configuration properties
     * @return an instance reflecting the provided configuration
     * @throws IllegalArgumentException
     *   if {@code counter} is {@code null}
     */
    static CounterBehavior createBehavior(
	LinuxRawCounter counter, String keyPrefix, Properties props)
	{
	if(counter == null)
	    throw new IllegalArgumentException();
	// For prefix "p." and a counter named N, keys look like "p.Counter.N.UseDifference".
	keyPrefix = new StringBuilder().append(keyPrefix).
	    append(COUNTER_NAME_PREFIX_KEY).append('.').
	    append(counter.name()).append('.').toString();
	final boolean usediff;
	String propval = props.
	    getProperty(new StringBuilder().append(keyPrefix).append(USE_DIFFERENCE_KEY).toString());
	// Difference mode is the default. Only a present value other than "true" turns it off.
	if(propval == null || Boolean.parseBoolean(propval))
	    usediff = true;
	else
	    usediff = false;
	final int bitcount;
	propval = props.
		getProperty(new StringBuilder().append(keyPrefix).append(SIZE_BITS_KEY).toString());
	// A value that is not numeric throws NumberFormatException. When absent, the width is 32 bits.
	if(propval != null)
	    bitcount = Integer.parseInt(propval);
	else
	    bitcount = DEFAULT_BIT_COUNT;
	return new CounterBehavior(counter, usediff, bitcount);
	}

    /**
     * Determines if the counter value represents the change in the
     * counter value across an interval.
     * 
     * @return {@code true} if the counter value represents the change in
     * the counter value across an interval; {@code false} if the counter
     * value represents the instantaneous value of the counter
     */
    public boolean useDifference()
	{
	return _use_diff;
	}

    /**
     * Determines the mask used to mask out the value component of a 64-bit value to reflect
     * the bit range of the counter.
     * 
     * @return the mask
     */
    public long getMaxValueMask()
	{
	// With the default 32 bits the mask is 0xFFFFFFFFL, at 64 or more it is all ones, and with 0
	// bits it is 0.
	return _mask;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int activeIndexOfCounter(LinuxRawCounter lpc)
	{
	// Counters are compared by identity. A leaf's only slot sits at offset 0 of its own range.
	return lpc == _counter ? 0 : -1;
	}

    /**
     * Determines if the provided counter is represented by this behavior.
     * 
     * @param lrc counter to test
     * @return {@code true} if this behavior represents the {@code lrc} counter;
     * {@code false} otherwise
     */
    public boolean isSupportAvailableFor(LinuxRawCounter lrc)
	{
	return lrc == _counter;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int numberOfActiveCounters()
	{
	return 1;
	}

    /**
     * Gets the name of the counter known by this instance.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
	{
	return _counter.toString();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void flattenActiveBehaviorsInto(List<CounterBehavior> target)
	{
	target.add(this);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean activateCounters(Set<LinuxRawCounter> required)
	{
	// Removing the counter from the set means each required counter is claimed by the first
	// behavior visited that holds it.
	return required.remove(_counter);
	}

    @Override
    public CounterBehavior cloneState()
	{
	// All fields are final, so the instance is returned as its own copy. CounterParserNode's copy
	// relies on this identity to skip a deep copy.
	return this;
	}

    }
