package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.Random;

/**
 * <p>A randomizer that generates values between a range of percentages of
 * the corresponding page think time.  This breaks down into two variables ...</p>
 * 
 * <p>The <b>negative variation</b> sets the <b>lower bound</b> percentage.
 * A value of zero or less gives a lower bound of zero.</p>
 * 
 * <p>The <b>positive variation</b> sets the <b>upper bound</b> percentage.
 * Nothing checks that it is above the negative variation, so it's possible
 * to have this class behave in ways that it was not designed.</p> 
 */
public class ProportionalRangeTTG extends ThinkTimeGenerator {
    /**
     * Instantiates a new think time range.
     *
     * @param negative_variation  lower bound relative to think time
     * @param positive_variation  upper bound relative to think time
     */
    public ProportionalRangeTTG(int negative_variation,
                                int positive_variation) {
        // Each setter calls recalc(), so after the second setter the offset and magnitude reflect
        // both values. The extra recalc() below repeats that result.
        setNegativeVariation(negative_variation);
        setPositiveVariation(positive_variation);
        recalc();
    }

    /**
     * Recomputes the magnitude and offset from the two variations.
     */
    private void recalc() {
        // The magnitude is the span between the upper and lower bounds.
        //
        _magnitude = (_positive_variation - Math.max(_negative_variation, 0)) / 100.0f;

        // The offset is simply the lower bound.  A lower bound of zero or
        // less is treated as zero.
        //
        _offset = 0.0f;
        // The magnitude uses the same clamped lower value, so with -20 and 100 the factor spans
        // 0 to 1.0.
        if (_negative_variation > 0) {
            // For 75 and 150 the offset is 0.75 and the magnitude 0.75, so the factor runs from
            // 0.75 up to just under 1.5.
            _offset = _negative_variation / 100.0f;
        }

        if (_debug_calc) {
            Debug.log.out("ProportionalRangeTTG.recalc(): offset=" + _offset +
                          ", magnitude=" + _magnitude);
        }
    }

    /* (non-Javadoc)
     * @see com.aldelix.trainer.model.replay.ThinkTimeGenerator#getThinkTime(long)
     */
    public long getThinkTime(long page_think_time) {
        // nextFloat() is in [0, 1), so the upper bound is never reached exactly. For 50% - 200%
        // and a 100 ms page, results run from 50 to 199.
        float rand = _generator.nextFloat();
        return calculateThinkTime(rand, page_think_time);
    }

    /* (non-Javadoc)
     * @see com.aldelix.trainer.model.replay.ThinkTimeGenerator#forUser()
     */
    public ThinkTimeGenerator forUser() {
        // With distinct paces every call builds a new wrapper with its own fixed factor. Without
        // them, all users share this instance and draw a new factor per request.
        if (_distinct_paces) {
            return new DistinctPacingTTG(this);
        } else {
            return this;
        }
    }

    /**
     * A class for us in pacing where each user is configured at the pace they
     * have to maintain and not keep randomizing for every request.
     */
    private static class DistinctPacingTTG extends ThinkTimeGenerator {
        private DistinctPacingTTG(ProportionalRangeTTG parent) {
            _parent = parent;
            
            // Keep the random factor that will be used for every request.
            //
            float rand = _parent._generator.nextFloat();
            // Same formula as calculateThinkTime(), but drawn once from the parent's Random. Every
            // request from this user then scales by the same factor.
            _factor = rand * _parent._magnitude + _parent._offset;
        }

        private float _factor;
        private ProportionalRangeTTG _parent;
        
        public long getThinkTime(long page_think_time) {
            // The cast truncates toward zero, so a 1000 ms page at factor 1.2345 gives 1234.
            long think_time = (long) (page_think_time * _factor);
            if (_debug_calc) {
                Debug.log.out("SpreadingTTG.getThinkTimeGenerator(): page-think=" +
                              page_think_time + " calc-think=" + think_time);
            }
            return think_time;
        }

        public long getAverageThinkTime(long page_think_time) {
            // Reports the parent's midpoint, not this user's fixed factor, so it can differ from
            // what getThinkTime() returns here.
            return _parent.calculateThinkTime(0.5f, page_think_time);
        }
    }

    private long calculateThinkTime(float rand, long page_think_time) {
        // Example for 75% - 150% at rand 0.5: 0.5 * 0.75 + 0.75 = 1.125, so a 2000 ms page gives
        // 2250.
        float factor = rand * _magnitude + _offset;
        long think_time = (long) (page_think_time * factor);

        if (_debug_calc) {
            Debug.log.out("ProportionalRangeTTG.getThinkTimeGenerator(): rand=" +
                          rand + ", factor=" + factor +
                          " page-think=" + page_think_time +
                          " calc-think=" + think_time);
        }

        return think_time;
    }

    /* (non-Javadoc)
     * @see com.aldelix.trainer.model.replay.ThinkTimeGenerator#getAverageThinkTime(long)
     */
    public long getAverageThinkTime(long page_think_time) {
        // The mid-point.
        //
        return calculateThinkTime(0.5f, page_think_time);
    }

    public void setNegativeVariation(int negative_variation) {
        _negative_variation = negative_variation;
        recalc();
    }

    public void setPositiveVariation(int positive_variation) {
        _positive_variation = positive_variation;
        recalc();
    }

    /**
     * @return the positive percentage modifier
     */
    public int getPositiveVariation() {
        return _positive_variation;
    }

    /**
     * @return the negative percentage modifier
     */
    public int getNegativeVariation() {
        return _negative_variation;
    }

    /**
     * @return the distinctPaces.
     */
    public boolean isDistinctPaces() {
        return _distinct_paces;
    }

    /**
     * @param distinct_paces the distinctPaces to set.
     */
    public void setDistinctPaces(boolean distinct_paces) {
        // No recalc() here, since the flag only affects which object forUser() returns later.
        _distinct_paces = distinct_paces;
    }

    /**
     * Returns a string description of this generator that looks like:
     * <b>50% - 200%</b>, with " (distinct)" appended when distinct pacing
     * is enabled.
     *
     * @return the description
     */
    public String toString() {
        String label = _negative_variation + "% - " +
                       _positive_variation + "%";
        if (_distinct_paces) {
            label = label + " (distinct)";
        }
        return label;
    }

    /**
     * Equals, that just compares the two variation values.  This has nothing
     * to do with the distinct pacing feature, since that's just a derived
     * value that's we only want applied to the user when we create the
     * user's capture instance. 
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // The distinct-paces flag is ignored, so two ranges with equal bounds are equal either
        // way. The generator lists' contains() and remove() rely on this.
        if (obj instanceof ProportionalRangeTTG) {
            ProportionalRangeTTG other = (ProportionalRangeTTG) obj;
            return other._negative_variation == _negative_variation &&
                   other._positive_variation == _positive_variation;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Built from the same two variation values that equals() compares.
        return 31 * _negative_variation + _positive_variation;
    }

    public static void main(String args[]) {
        // Samples the 50% - 200% range and prints the spread.
        int total = 10000;
        long base_think_time = 100;
        // min and max start at the base time. A value only replaces them when it falls below or
        // above 100.
        long min = base_think_time;
        long max = base_think_time;
        long sum = 0;

        ProportionalRangeTTG range = new ProportionalRangeTTG(50, 200);
        for (int count = 0; count < total; count++) {
            long value = range.getThinkTime(base_think_time);
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
            sum += value;
            System.out.println("time = " + value);
        }

        System.out.println("min = " + min);
        System.out.println("max = " + max);
        // Integer division, so the printed average is truncated.
        System.out.println("avg = " + (sum / total));
    }
    
    private float _magnitude;
    private float _offset;
    private boolean _distinct_paces = false;
    /**
     * Distinct-pacing wrappers draw their one-time factor from this shared Random.
     */
    private Random _generator = new Random();
    private int _positive_variation;
    private int _negative_variation;
    
    /** Class version number. */
    static final long serialVersionUID = -6887761914553303488L;

    /**
     * Read once when the class loads, and shared by the wrapper class.
     */
    public static boolean _debug_calc = DebugProperties.getDebugState("ProportionalRangeTTG.calc");
}
