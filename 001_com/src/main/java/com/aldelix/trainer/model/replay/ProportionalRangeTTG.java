package com.aldelix.trainer.model.replay;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.Random;

/**
 * This is a "think time" generator that takes the user's
 * recorded page "think time" and generates "think time" values 
 * that are a range of proportional values to the user's 
 * establish page "think time".
 * <p>
 * This generator takes in negative and positive percentages
 * that are used to create the given range.
 */
public class ProportionalRangeTTG extends ThinkTimeGenerator {


	public ProportionalRangeTTG(int negative_variation, int positive_variation) {
		setNegativeVariation(negative_variation);
		setPositiveVariation(positive_variation);
		recalc();
	}
	
	private void recalc() {
		// The think time factor is rand * magnitude + offset; (90, 120) gives magnitude 0.30 and
		// offset 0.90, so factors run from 0.90 up to just under 1.20.
		_magnitude = ((float)(_positive_variation - Math.max(_negative_variation, 0))/(float)100);
		_offset = 0;
		// With zero negative variation the offset stays 0; (0, 100) gives factors from 0 up to
		// just under 1.0.
		if(_negative_variation > 0) {
			_offset = (float)((float)_negative_variation/(float)100);
		}
		if(_debug_calc) {
			Debug.log.out("ProportionalRangeTTG.recalc(): offset=" + _offset + ", magnitude=" + _magnitude);
		}
	}
	
	
	/**
	 * A new random factor is drawn on every call, so the same page varies from one replay to the
	 * next.
	 */
	public long getThinkTime(long page_think_time) {
		// Get a new random number between 0 and 1
		float rand = _generator.nextFloat();
		// Calculate the resulting "think time"
		return calculateThinkTime(rand, page_think_time);
	}
	
	/**
	 * Gets a ThinkTimeGenerator instance that is tailored to each user
	 * in the user profile. When distinct paces are enabled, each user
	 * gets its own fixed pacing factor; otherwise this instance is
	 * returned.
	 * This method never returns null.
	 */
	@Override
	public ThinkTimeGenerator forUser() {
		// The per-user generator fixes its factor once, so that user keeps one pace across all
		// pages.
		if(_distinct_paces) {
			return new DistinctPacingTTG(this);
		} else {
			// Return the current instance to the caller
			return this;
		}
	}
	
	/**
	 * The think time generator object used for a single simulated user,
	 * with a pacing factor chosen once at creation.
	 */
	private static class DistinctPacingTTG extends ThinkTimeGenerator {
		
		private DistinctPacingTTG(ProportionalRangeTTG parent) {
			_parent = parent;
			// The factor is drawn once from the parent's shared Random; later setter calls on the
			// parent do not change it.
			_factor = (_parent._generator.nextFloat()*_parent._magnitude) + _parent._offset;
		}

		private float _factor;
		
		private ProportionalRangeTTG _parent;
		
		public long getThinkTime(long page_think_time) {
			// The cast truncates toward zero; 1000 ms with factor 1.1575 gives 1157.
			long think_time = (long)(page_think_time * _factor);
			if(_debug_calc) {
				Debug.log.out("SpreadingTTG.getThinkTimeGenerator(): page-think=" + page_think_time + " calc-think=" + think_time);
			}
	        return think_time;
		}

		@Override
		public long getAverageThinkTime(long page_think_time) {
			// The MEAN of random() is "0.5"
			return _parent.calculateThinkTime(0.5f, page_think_time);
		}
	}
	
	/**
	 * Calculates the "think time" based on the provided
	 * random value (0 - 1) and the provided page think-time.
	 * @param rand - a random value between 0 and 1.
	 * @param page_think_time - the page "think time". 
	 */
	private long calculateThinkTime(float rand, long page_think_time) {
		// For (50, 200), magnitude 1.5 and offset 0.5; rand 0.5 gives factor 1.25, so 100 ms
		// becomes 125.
		float factor = (rand*_magnitude) + _offset;
		long think_time = (long)(page_think_time * factor);
		if(_debug_calc) {
			Debug.log.out("ProportionalRangeTTG.getThinkTimeGenerator(): rand=" + rand + ", factor="+ factor + " page-think=" + page_think_time + " calc-think=" + think_time);
		}
        return think_time;
	}
	
	/**
	 * Returns the average think time used by this generator type.
	 */
	public long getAverageThinkTime(long page_think_time) {
	    // nextFloat is uniform over [0, 1), so 0.5 gives the range midpoint; (90, 120) turns 1000
	    // ms into 1050.
	    return calculateThinkTime(0.5f, page_think_time);
	}

	/**
	 * Sets the negative variation percent for this TTG.
	 * For example, if the negative variation is 90%, then the 
	 * lowest generated value is 90% x the actual 
	 * page "think time"
	 * @param negative_variation
	 */
	public void setNegativeVariation(int negative_variation) {
		// Derived fields are recomputed at once, so the next think time uses the new range.
		_negative_variation = negative_variation;
		recalc();
	}


	/**
	 * Sets the positive variation percent for this TTG.
	 * For example, if the positive variation parameter is 120%, then the
	 * highest generated value is 120% x the actual
	 * page "think time"
	 * @param positive_variation
	 */
	public void setPositiveVariation(int positive_variation) {
		_positive_variation = positive_variation;
		recalc();
	}


	public int getPositiveVariation() {
		return _positive_variation;
	}

	public int getNegativeVariation() {
		return _negative_variation;
	}

	public boolean isDistinctPaces() {
        return _distinct_paces;
    }

    public void setDistinctPaces(boolean enabled) {
        _distinct_paces = enabled;
    }

    /**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String label = "" + _negative_variation + "% - " + _positive_variation + "%";
		if(_distinct_paces) {
			label += " (distinct)";
		}
		return label;
	}

	/**
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // The two variations and the distinct-paces flag are compared.
        if(obj instanceof ProportionalRangeTTG) {
            ProportionalRangeTTG other = (ProportionalRangeTTG) obj;
            // If both variations and the flag match, then the
            // two instances match.
            if(other._negative_variation == _negative_variation && 
               other._positive_variation == _positive_variation &&
               other._distinct_paces == _distinct_paces) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
	
	/**
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Built from the two variation values that equals() compares.
        return 31 * _negative_variation + _positive_variation;
    }

	/**
	 * Sampling check: for (50, 200) and 100 ms, values fall from 50 to 199, averaging near 125.
	 */
	public static void main(String[] args) {
	    long min = 100;
	    long max = 100;
	    long total = 0;
		ProportionalRangeTTG generator = new ProportionalRangeTTG(50, 200);
		for(int x=0; x < 10000; x++) {
		    long time = generator.getThinkTime(100);
		    if(time < min) {
		        min = time;
		    }
		    if(time > max) {
		        max = time;
		    }
            total += time;
			System.out.println("time = " + time);
		}
		System.out.println("min = " + min);
        System.out.println("max = " + max);
        System.out.println("avg = " + total / 10000);
	}

	private boolean _distinct_paces = false;
	
	/**
	 * Shared by this generator and every per-user generator made from it.
	 */
	private Random _generator = new Random();
	
	// Percentage values
	private int _positive_variation;
	private int _negative_variation;
	
	/**
	 * The multiply coefficient for adjusting "think times" based on the 
	 * negative and positive variations.
	 */
	private float _magnitude;
	
	/**
	 * The offset based on the negative variation.
	 */
	private float _offset;

    /**
     * Serial version id.
     */
    static final long serialVersionUID = -6887761914553303488L;
    
    /**
     * Read once when the class loads.
     */
    public static boolean _debug_calc = DebugProperties.getDebugState("ProportionalRangeTTG.calc");
	
}
