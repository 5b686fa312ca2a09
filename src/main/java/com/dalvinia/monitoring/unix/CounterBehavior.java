package com.dalvinia.monitoring.unix;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The interface between a parser element and the metric values stored in a buffer.
 *
 */
public class CounterBehavior implements CounterParserElement
{
    /** Constructs an instance to provide operational properties of a raw counter value.
     * @param lrc the key identifying the source for values that this behavior describes
     * @param usediff the boolean key given the perspective of recording values indicating whether a
     * difference should be calculated between two values and that difference saved in the buffer
     * @param bitcount the facility used to determine how large of an
     * absolute number a difference can obtain based on the number of bits that can be used to store the value
     */
    public CounterBehavior(LinuxRawCounter lrc, boolean usediff, int bitcount) {
        // The counter is required because toString dereferences it and index lookups compare
        // against it.
        if (lrc == null)
            throw new IllegalArgumentException();
        _counter = lrc;
        // The mask keeps the low bitcount bits. 32 gives 0xFFFFFFFF, so a 32-bit counter that
        // wrapped from 0xFFFFFFF0 to 0x10 differs by -0xFFFFFFE0, which masks to 0x20.
        _use_diff = usediff;
        // a shift by 64 wraps to 1 in Java, so a full-width counter needs an all-ones mask
        _mask = bitcount >= UNSIGNED_LONG_BIT_COUNT ? -1L : (1L << bitcount) - 1L;
    }

    /**
     * Settings are read under key_prefix+"Counter."+name+"."; prefix "cpu." and a counter named X
     * give "cpu.Counter.X.UseDifference" and "cpu.Counter.X.SizeBits".
     */
    static CounterBehavior createBehavior(LinuxRawCounter counter, String key_prefix, Properties props) {
        if (counter == null)
            throw new IllegalArgumentException();
        key_prefix += COUNTER_NAME_PREFIX_KEY + '.' + counter.name() + '.';
        String propval;

        // An absent UseDifference defaults to true. Only a present value other than "true" turns
        // differencing off.
        boolean usediff = (propval = props.getProperty(key_prefix+USE_DIFFERENCE_KEY)) == null || Boolean.parseBoolean(propval);
        int bitcount = DEFAULT_BIT_COUNT;
        // SizeBits defaults to 32. A non-numeric value throws NumberFormatException.
        if ((propval = props.getProperty(key_prefix+SIZE_BITS_KEY)) != null)
            bitcount = Integer.parseInt(propval);

        return new CounterBehavior(counter, usediff, bitcount);
    }

    /** Indication of the difference between two counter values must be calculated.
     * If not either the value itself can be used or if the value is to be treated as an absolute value, the view of the value
     * can be stripped of sign extension based on the absolute numeric capacity of the value. */
    public boolean useDifference() {
        return _use_diff;
    }

    /** Access to the mask indicating the maximum value a raw counter can contain.
     * This mask defines the top end of the range of valid values and does not provide the the distribution of active bits when counters are distributed.
     * @return a long value that has the bit count active reported by this behavior and all other bits inactive.
     */
    public long getMaxValueMask() {
        return _mask;
    }

    /** {@inheritDoc} */
    @Override
    public int activeIndexOfCounter(LinuxRawCounter lpc) {
        // 0 for its own counter and -1 otherwise. CounterParserNode adds sibling offsets to the 0.
        int index = 0;
        if (lpc != _counter)
            index--;
        return index;
    }

    /** Indicates whether this behavior describes the supplied raw counter. */
    public boolean isSupportAvailableFor(LinuxRawCounter lrc) {
        return lrc == _counter;
    }

    /** {@inheritDoc} */
    @Override
    public int numberOfActiveCounters() {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return _counter.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void flattenActiveBehaviorsInto(List<CounterBehavior> target) {
        target.add(this);
    }

    /** Removes the raw counter of this behavior from the required set.
     * @return true if the counter was required. */
    @Override
    public boolean activateCounters(Set<LinuxRawCounter> required) {
        // Removing from the shared set means that when two behaviors name the same counter, only
        // the first one visited reports true.
        return required.remove(_counter);
    }

    /** Nothing other than this has to be copied to establish enough state for the clone to have.
     * @return this object indicating not only is a clone OK but preferable. */
    @Override
    public CounterBehavior cloneState() {
        // All fields are final, so one instance can serve every clone. CounterParserNode treats a
        // returned this as needing no copy.
        return this;
    }
    /** A reference to the raw counter description that this behavior relates. */
    protected final LinuxRawCounter _counter;
    /** A boolean denoting the method of reporting values for the entire set of counters. */
    private final boolean _use_diff;
    /** A bit mask with only bits relevant to the counter allowed in the instance. */
    private final long _mask;

    public final static int UNSIGNED_LONG_BIT_COUNT = 64;
    public final static int UNSIGNED_INT_BIT_COUNT = 32;
    public final static int DEFAULT_BIT_COUNT = UNSIGNED_INT_BIT_COUNT;

    /** The preface prepended to any property entries that define behavior of a given raw counter. */
    public static final String COUNTER_NAME_PREFIX_KEY = "Counter";
    /** The name assigned to the properties entry that defines the internal use and conversion type.
     * A true boolean says that the counter value will be modified to store the difference from the current and previous counter value.
     * A false value indicates the forward current counter value should be stored in the buffer as is. */
    public static final String USE_DIFFERENCE_KEY = "UseDifference";
    /** The name assigned to the properties entry that defines the number of bits that may be used to store data from a
     * counter within the buffer. */
    public static final String SIZE_BITS_KEY = "SizeBits";
}
