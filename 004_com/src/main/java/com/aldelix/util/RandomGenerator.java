package com.aldelix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
	 * A class that generates strings of lowercase characters of a given length.
	 * For example, to generate two key-value pairs for use as CSV input for
	 * a database regression test, one might do the following:
	 * <p/>
	 * <pre>
	 *    List list = new RandomGenerator().generate(8, 2);
	 *    Iterator iter = list.iterator();
	 *    while (iter.hasNext())
	 *       System.out.println((String) iter.next() + "="
	 *             + ((String) iter.next()));
	 * </pre>
	 * <p/>
	 * Or, to generate a list of terms for pairing with random second terms, do
	 * this:
	 * <p/>
	 * <pre>
	 *    RandomGenerator keyGen = new RandomGenerator();
	 *    List keys = keyGen.generate(6, 20);
	 *    RandomGenerator valueGen = new RandomGenerator();
	 *    List values = valueGen.generate(10, 20);
	 * </pre>
	 *
	 */
	public class RandomGenerator {
		
		public static final int ALPHA = 0;
		public static final int NUMERIC = 1;
		
		
		/**
		 * The mode is read for every character generated, so a change applies to all later calls.
		 */
		public  void setMode(int iMode) {
			
			_iMode = iMode;
		}
		
		
		/**
		 * Every string has exactly iWidth characters.
		 */
		public  List generate(int iWidth, int iHowMany) {
			
			return generate(iWidth, iWidth, iHowMany);
		}


		/**
		 * Generate a random list of Strings, each composed of between
		 * <code>min_width</code> and <code>max_width</code> characters
		 * (lower-case letters or digits, depending on the mode).
		 *
		 * @param min_width minimum length of a generated String. Value should be
		 *                  greater than zero.
		 * @param max_width maximum length of a generated String. Value should be
		 *                  greater than zero.
		 * @param iHowMany  the number of Strings to generate.
		 * @return list of generated Strings, with no surrounding double-quotes.
		 */
		public  List generate(int min_width, int max_width, int iHowMany) {
			List list = new ArrayList();
			int width;
			for (int i = 0; i < iHowMany; i++) {
				// Width is drawn uniformly from min_width to max_width inclusive. For 3 and 5,
				// nextDouble() * 3 truncates to 0, 1 or 2, giving widths 3, 4 or 5.
				if (min_width != max_width)
					width = min_width + (int) (_random.nextDouble() * (max_width - min_width + 1));
				else
					width = min_width; // keep everything the same size.
				
				char[] arrayChar = generateItem(width); 
				list.add(new String(arrayChar));
			}
			return list;
		}
		
		/**
		 * Characters follow the current mode. A width of zero yields an empty array.
		 */
		public char[] generateItem(int width) {
			
			char[] arrayChar = new char[width];
			for (int j = 0; j < width; j++) {
				// One draw feeds both candidate values, and only the one matching the mode is
				// used.
				double dRandom = _random.nextDouble();  // random number between 0 and 1
				int iChar = (int)(dRandom * 26);  // 0 to 25
				int iNum = (int)(dRandom * 10);  // 0 to 9
				if(_iMode == ALPHA)
					arrayChar[j] = (char) ('a' + iChar);
				else if(_iMode == NUMERIC)
					arrayChar[j] = (char) ('0' + iNum);
			}
			return arrayChar;
		}

		/**
		 * Generate a sequence of uniformly-random strings composed of characters
		 * of the current mode.
		 *
		 * @param min_width          minimum length to generate.
		 * @param max_width          maximum length to generate.
		 * @param num_to_generate    number of items to generate.
		 * @param prefix             text put before each item, if not null.
		 * @param suffix             text put after each item, if not null.
		 * @param emergency_break    generation continues only while this flag is
		 *                           set. It is checked every loop
		 * @return list of generated Strings.
		 */
		public  List generate(int min_width, int max_width, int num_to_generate, String prefix, String suffix, AtomicBoolean emergency_break) {
			
			List list = new ArrayList();
			int width;
			// The flag is tested before each item. A flag that is already cleared returns an empty
			// list, and clearing it mid-run returns the items made so far.
			for (int i = 0; i < num_to_generate && emergency_break.get(); i++) {
				width = min_width;
				if (min_width != max_width)
					width = min_width + (int) (_random.nextDouble() * (max_width - min_width + 1));
				
				char[] achar = generateItem(width);
				String str = new String(achar);
				// A null prefix or suffix is skipped, since string concatenation would otherwise
				// insert the text "null".
				if (prefix != null) str = (prefix + str);
				if (suffix != null) str = str + suffix;
				list.add(str);
			}
			return list;
		}
		
		/**
		 * The result is uniform in [min_delay, max_delay). nextDouble() never returns 1, so
		 * max_delay itself is not produced, and equal bounds always return min_delay.
		 */
		public double generateRange(double min_delay, double max_delay) {
			
			return min_delay + _random.nextDouble() * (max_delay - min_delay);
		}

	
	// Member Data ======================
	private Random _random;
	private int _iMode;
	

	// CONSTRUCTORS =====================
	public  RandomGenerator() {
		
		_iMode = ALPHA;
		_random = new Random();
	}
	
}
