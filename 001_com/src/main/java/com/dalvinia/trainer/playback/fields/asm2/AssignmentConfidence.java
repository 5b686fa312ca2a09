package com.dalvinia.trainer.playback.fields.asm2;

/**
 * How strongly does an assignment "match".  Each level
 * is described from highest to lowest.
 */
public enum AssignmentConfidence
{
	/** 
	 * Defined from an external source; not inherently applicable to system inference.
	 */
	ExternallyConfigured,
		
	/**
	 * The assignment is definitely applicable.
	 */
	DEFINITE,
	
	/**
	 * The assignment is partially valid based on provided data. 
	 */
	PARTIAL,
	
	/**
	 * There is a better match for the data but the assignment is correlated.
	 */
	MISDIRECTED,
	
	/**
	 * There are a series of discrete matches that may be concatenated.
	 */
	Fragmented,
	
	/** 
	 * Data "looks like" it would come from that source - but not proved.
	 */
	LOOKSLIKE;
	
	/**
	 * Declaration order defines ranking: earlier constants are better. ExternallyConfigured is
	 * best and LOOKSLIKE worst, so reordering the constants changes every comparison.
	 */
	public boolean isBetterThan(AssignmentConfidence conf)
	{
		return compareTo(conf) < 0;
	}
	
	public boolean isWorseThan(AssignmentConfidence conf)
	{
		return compareTo(conf) > 0;
	}

	
	/**
	 * Compute the better of the two input confidences.
	 * If identical then {@code confidence_a} is returned.
	 */
	public static AssignmentConfidence bestConfidence(
		AssignmentConfidence confidence_a,
		AssignmentConfidence confidence_b)
	{
		// On a tie the first argument wins. For example, bestConfidence(PARTIAL, LOOKSLIKE) gives
		// PARTIAL.
		return confidence_b.isBetterThan(confidence_a) ?
			confidence_b : confidence_a;
	}
		
	/**
	 * Compute the worst of the two input confidences.
	 * If identical then {@code confidence_a} is returned.
	 */
	public static AssignmentConfidence leastConfidence(
		AssignmentConfidence confidence_a,
		AssignmentConfidence confidence_b)
	{
		return confidence_b.isWorseThan(confidence_a) ?
			confidence_b : confidence_a;
	}
}
