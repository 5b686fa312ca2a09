package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Enum representing the various levels of confidence for entries in an {@link FieldAssignmentMap},
 * ordered from best to worst.
 */
public enum AssignmentConfidence 
{
	// user specified variables
	ExternallyConfigured,
	
	// exact match. High confidence this is a legit var
	DEFINITE,   
	
	// Partial match. It's a reasonable assumption this is a var, but may misfire in some cases
	PARTIAL,
	
	// One of the data points matched, but the new matches didn't match anything else.
	MISDIRECTED,
	
	// A match occured, but it couldn't be positively associated with it's life cycle. 
	Fragmented,
	
	// There's a failed match. This can be used when a value replacement triggers an alignment
	// between two nodes that are not really the same
	LOOKSLIKE;
	
	/**
	 * A lower ordinal is better, so declaration order is the ranking. Reordering the constants
	 * changes every comparison.
	 */
	public boolean isBetterThan(AssignmentConfidence conf)
	{
		if (this.compareTo(conf) < 0) return true;
		return false;
	}
	
	public boolean isWorseThan(AssignmentConfidence conf)
	{
		if (this.compareTo(conf) > 0) return true;
		return false;
	}
	
	public static AssignmentConfidence bestConfidence(AssignmentConfidence a, AssignmentConfidence b)
	{
		// On a tie, a is returned.
		if (b.isBetterThan(a)) return b;
		return a;
	}
	
	public static AssignmentConfidence leastConfidence(AssignmentConfidence a, AssignmentConfidence b)
	{
		if (b.isWorseThan(a)) return b;
		return a;
	}
}
