package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
	 * Class that generates a sequence of integers, like you might need in an
	 * HTML test.
	 *
	 */
	public class SequenceGenerator {
	
		// CONSTANTS =======================
		private static final String SEVEN_ZEROES = "0000000";
	
		private static final String SIX_ZEROES = "000000";
	
		private static final String TWO_ZEROES = "00";
	
		private static final String EIGHT_ZEROES = "00000000";
	
		private static final String FIVE_ZEROES = "00000";
	
		private static final String NINE_ZEROES = "000000000";
		
		private static final String ONE_ZERO = "0";
		
		private static final String FOUR_ZEROES = "0000";
	
		private static final String THREE_ZEROES = "000";
	
		private static final String TEN_ZEROES = "0000000000";

	
		/**
		 * Generate a sequence of integer numbers.
		 *
		 * @param start     First number to generate.
		 * @param end       Last number to generate
		 * @param increment step between consecutive numbers; must not be zero.
		 * @param fill      set TRUE to fill out the front of the string with zeroes
		 * @param prefix    text put before each item, if not null.
		 * @param suffix    text put after each item, if not null.
		 * @param emergency_break generation continues only while this flag is
		 *                        set. It is checked every loop
		 * @return a List containing a series of incrementing numbers.
		 */
		public  List generate(long start, long end, long increment, boolean fill, String prefix, String suffix, AtomicBoolean emergency_break) {
			
			// The step must move start toward end. With start 1, end 10 and increment -1 this
			// throws.
			if ((start < end && increment < 0) || (start > end && increment > 0))
				throw new IllegalArgumentException("start/end");
			// A single-value range is rejected, so a run with the break flag set always yields at
			// least two values or one value past which end lies.
			if (start == end)
				throw new IllegalArgumentException("start and end");
			if (increment == 0)
				throw new IllegalArgumentException("increment can't be zero");
			
			// calculate the max number of digits. if they want zeroes added, this will insure
			// a constant string length across the entire collection of generated longs.
			int max_digits = -1;
			// Width comes from the endpoints only: 5 to 120 with fill gives "005", "006" and so on
			// up to "120".
			if (fill)
				max_digits = calculateMaxDigits(start, end);
			
			List list = new ArrayList();
			boolean done = false;
			long current_value = start;
			// The flag is tested before each item. The last item is the final value not past end,
			// so 0 to 10 by 3 gives 0, 3, 6, 9.
			while (!done && emergency_break.get()) {
				String item = Long.toString(current_value);
				if (fill)
					item = fillZeroes(item, max_digits);
				item = addPrefixSuffix(item, prefix, suffix);
				list.add(item);
				current_value += increment;
				if (increment > 0 && current_value > end)
					done = true;
				else if (increment < 0 && current_value < end)
					done = true;
			}
			return list;
		}
	
		// calculates the maximum number of digits that will be generated
		// between the given start and end numbers, taken as the longer of
		// the two numbers' string forms.
		private int calculateMaxDigits(long start, long end) {
			// A minus sign counts toward the width, since string lengths are compared.
			int start_digits = Long.toString(start).length();
			int end_digits = Long.toString(end).length();
			if (start_digits > end_digits)
				return start_digits;
			return end_digits;
		}
	
		/**
		 * The item is returned unchanged when it is already as wide as digits. At most ten zeroes
		 * can be added, so padding "1" to thirteen digits throws.
		 */
		private String fillZeroes(String item, int digits) {
			int length = item.length();
			if (length >= digits)
				return item;
			int add_digits = digits - length;
			switch (add_digits) {
				case 1:
					return ONE_ZERO + item;
					
				case 2:
					return TWO_ZEROES + item;
					
				case 3:
					return THREE_ZEROES + item;
					
				case 4:
					return FOUR_ZEROES + item;
					
				case 5:
					return FIVE_ZEROES + item;
					
				case 6:
					return SIX_ZEROES + item;
					
				case 7:
					return SEVEN_ZEROES + item;
					
				case 8:
					return EIGHT_ZEROES + item;
					
				case 9:
					return NINE_ZEROES + item;
					
				case 10:
					return TEN_ZEROES + item;
					
				default:
					throw new IllegalArgumentException("Need more constants.");
			}
		}
	
		/**
		 * A null prefix or suffix is left out instead of being concatenated as "null".
		 */
		private String addPrefixSuffix(String item, String prefix, String suffix) {
			
			if (prefix == null && suffix == null)
				return item;
			if (prefix != null && suffix != null)
				return prefix + item + suffix;
			if (prefix != null)
				return prefix + item;
			else
				return item + suffix;
		}
	}
