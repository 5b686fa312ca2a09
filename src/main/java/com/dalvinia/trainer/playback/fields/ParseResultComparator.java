/*
 * Orders parsed field data by ascending source offset, through one shared stateless instance.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Comparator;

public class ParseResultComparator implements Comparator<ParsedFieldData>
{
	public static final ParseResultComparator INSTANCE = new ParseResultComparator();

	public int compare(ParsedFieldData o1, ParsedFieldData o2)
	{
		// Offsets 4 and 10 give -6, placing o1 first.
		return o1.getSourceOffset()-o2.getSourceOffset();
	}
}
