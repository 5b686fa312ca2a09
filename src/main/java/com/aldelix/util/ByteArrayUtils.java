package com.aldelix.util;

/**
 * Utility methods for processing byte arrays. Some of them are optimized for speed.
 */
public class ByteArrayUtils {
	
	public static int findChar(byte c, byte[] target, int start, int length)
	{
		// An empty or negative range, or a negative start, finds nothing.
		if (start < 0 || length <= 0)
			return -1;
		
		int end = start + length;
		
		for (int i = start; i < end; i++)
		{
			if (target[i] == c)
				return i;
		}
		
		return -1;
	}

	public static int findChar(byte c, byte[] target)
	{
		return findChar(c, target, 0, target.length);
	}
	
	/**
	 * Starting with the target[start] byte, search within the range (target[start] ... target[start + length - 1]) for byte c. The 
	 * comparison is case-insensitive.
	 */
	public static int findCharIgnoreCase(byte c, byte[] target, int start, int length)
	{
		if (start < 0 || length <= 0)
			return -1;
		
		int end = start + length;
		char lowerCasec = Character.toLowerCase((char) c);
		
		for (int i = start; i < end; i++)
		{
			if (Character.toLowerCase((char) target[i]) == lowerCasec)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Continue searching forward for the end of the line.
	 */
	public static int findLineEnd(byte[] buffer, int start, int length)
	{
		int i = start;
		
		// If no terminator lies in the range, the result is start + length.
		int end = start + length;
		
		while (i < end && !ByteUtils.isLineTerminator(buffer[i]))
			i++;
		
		return i;
	}
	
	/**
	 * Starting at start, skips the rest of the current line (if start is not on a line terminator) and then any line terminators. 
	 * Returns the index of the first byte of the next line in the buffer, or -1 if there is none.
	 */
	public static int findNextLineStart(byte[] buffer, int start)
	{
		// buffer[start] is read before any bounds check, so start must be below buffer.length.
		// Returns -1 when only line terminators remain.
		int i = start;
		
		// If we're in the middle of a line, search for a line terminator
		if (!ByteUtils.isLineTerminator(buffer[i]))
		{
			while (i < buffer.length && !ByteUtils.isLineTerminator(buffer[i]))
				i++;
		}
		
		// Search for a non-line terminator character, i.e. first character of the next line in the buffer.
		while (i < buffer.length)
		{
			if (!ByteUtils.isLineTerminator(buffer[i]))
				return i;
			
			i++;
		}
		
		return -1;
	}
	
	/**
	 * Moves backward from offset over any line terminator bytes and returns the index of the first byte that is not a line 
	 * terminator. Index 0 is not examined; returns -1 if no such byte is found.
	 */
	public static int backupToPreviousLine(byte[] buffer, int offset)
	{
		int i = offset;
		
		while (i > 0)
		{
			if (!ByteUtils.isLineTerminator(buffer[i]))
				return i;
			
			i--;
		}
		
		return -1;
	}
	
	public static boolean startsWith(byte[] source, int offset, byte[] prefix)
	{
		if (source.length < prefix.length + offset)
			return false;
		
		for (int i = 0; i < prefix.length; i++)
		{
			if (prefix[i] == source[offset + i])
				continue;
			else
				return false;
		}
		
		return true;
	}
	public static boolean startsWithIgnoreCase(byte[] source, int offset, byte[] prefix)
	{
		if (source.length < prefix.length + offset)
			return false;
		
		for (int i = 0; i < prefix.length; i++)
		{
			if (prefix[i] == source[offset + i])
				continue;
			else if (prefix[i] >= 'A' && prefix[i] <= 'Z')
			{
				if (source[offset + i] == prefix[i] + 32)
					continue;
				return false;
			}
			else if (prefix[i] >= 'a' && prefix[i] <= 'z')
			{
				if (source[offset + i] == prefix[i] - 32)
					continue;
				return false;
			}
			else
				return false;
		}
		
		return true;
	}
	
	
	public static boolean endsWith(String s, byte[] subarray)
	{
		if (s.length() < subarray.length)
			return false;
		
		int stringOffset = s.length() - 1;
		
		for (int i = subarray.length - 1; i >= 0; i--)
		{
			// A char promotes to 0..65535 and a byte to -128..127, so a negative byte never
			// matches any char.
			if (s.charAt(stringOffset) == subarray[i])
			{
				stringOffset--;
			}
			else
				return false;
		}
		
		return true;
	}
	
	public static boolean endsWith(byte[] source, byte[] subarray)
	{
		if (source.length < subarray.length)
			return false;
		
		int sourceOffset = source.length - 1;
		
		for (int i = subarray.length - 1; i >= 0; i--)
		{
			if (source[sourceOffset] == subarray[i])
			{
				sourceOffset--;
			}
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Optimized for speed, not checking parameters.
	 */
	public static boolean startsWith(String s, byte[] prefix)
	{
		if (s.length() < prefix.length)
			return false;
		
		for (int i = 0; i < prefix.length; i++)
		{
			// As in endsWith, a negative byte never equals a char, so only bytes 0..127 can match.
			if (s.charAt(i) != prefix[i])
				return false;
		}
		
		return true;
	}
	
	public static final byte[] EMPTY_DATA = new byte[0]; 
	
	/*
	 * Returns a copy of source[start .. start + length).
	 */
	public static byte[] getSubArray(byte[] source, int start, int length)
	{
		if (source == null)
			throw new IllegalArgumentException();

		if (source.length < start + length)
			throw new IllegalArgumentException(
				"The length (" + length + ") + start (" + start + ") must not exceed the size of the buffer (" + source.length + ")!");
		
		// An empty range returns the shared EMPTY_DATA instance rather than a new array.
		if (length == 0)
			return EMPTY_DATA;

		byte[] subarray = new byte[length];
		System.arraycopy(source, start, subarray, 0, length);
		return subarray;
	}
	
	public static boolean equalsSubarray(byte[] source, int start, int length, byte[] subarray)
	{
		if (subarray.length != length)
			return false;
		
		return startsWith(source, start, subarray);
	}
	
	public static boolean equalsSubarrayIgnoreCase(byte[] source, int start, int length, byte[] subarray)
	{
		if (subarray.length != length)
			return false;
		
		return startsWithIgnoreCase(source, start, subarray);
	}
	
	public static boolean equals(byte[] b1, byte[] b2)
	{
		if (b1 == null && b2 == null)
			return true;
		if (b1 == null || b2 == null)
			return false;
		
		return equalsSubarray(b1, 0, b1.length, b2);
	}
	
	public static boolean equalsIgnoreCase(byte[] b1, byte[] b2)
	{
		if (b1 == null && b2 == null)
			return true;
		if (b1 == null || b2 == null)
			return false;
		
		return equalsSubarrayIgnoreCase(b1, 0, b1.length, b2);
	}
	
	public static boolean equals(byte[] b1, String s2)
	{
		if (b1.length != s2.length())
			return false;
		
		for (int i = 0; i < b1.length; i++)
		{
			if (b1[i] == s2.charAt(i))
				continue;
			else 
				return false;
		}
		
		return true;
	}
	
	/**
	 * @param baOffset offset within ba
	 * @param baLength number of bytes to be compared
	 */
	public static boolean equals(byte[] ba, int baOffset, int baLength, String string)
	{
		if (baLength != string.length())
			return false;
		
		for (int i = 0; i < baLength; i++)
		{
			if (ba[baOffset + i] == string.charAt(i))
				continue;
			else 
				return false;
		}
		
		return true;
	}
	
	public static boolean equals(byte[] b1, int offset1, int length1, byte[] b2, int offset2, int length2)
	{
		// Unequal lengths give false even when both arrays are null.
		if (length1 != length2)
			return false;
		
		if (b1 == null | b2 == null)
		{
			if (b1 == null & b2 == null)
				return true;
			else
				return false;
		}
		
		// The same array at the same offset is equal without reading any bytes.
		if (b1 == b2 && offset1 == offset2)
			return true;
		
		// This is to prevent index out of bounds exception below.
		if (b1.length < offset1 + length1)
			return false;
		if (b2.length < offset2 + length2)
			return false;
		
		for (int i = 0; i < length1; i++)
		{
			if (b1[offset1 + i] == b2[offset2 + i])
				continue;
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Copies source array whole to a new array.
	 */
	public static byte[] copy(byte[] source)
	{
		return copy(source, source.length);
	}
	
	/**
	 * Copies source array from index 0 to toIndex - 1.
	 */
	public static byte[] copy(byte[] source, int toIndex)
	{
		// Start copying from the first characters.
		return copy(source, 0, toIndex);
	}
	
	/**
	 * Copies length bytes of source, starting at from, to a new array.
	 */
	public static byte[] copy(byte[] source, int from, int length)
	{
		if (source == null)
			throw new IllegalArgumentException();
		// A count of zero returns the shared EMPTY_DATA instance without checking from.
		if (length == 0)
			return EMPTY_DATA;
		
		byte[] copy = new byte[ length ];
		System.arraycopy(source, from, copy, 0, length);
		return copy;
	}
	
	/**
	 * Replaces a subarray in the range [offset ... offset + length) with newValue. If newValue has the same length as the replaced 
	 * range, the replacement is done in place; otherwise a new array is created holding the result.
	 */
	public static byte[] replace(byte[] target, int offset, int length, byte[] newValue)
	{
		// Offset 0 is tested first, so a range covering the whole array goes to replaceStart.
		// Callers must use the returned array, because it is the target itself only when the
		// lengths match.
		if (offset == 0)
			return replaceStart(target, length, newValue);
		else if (offset + length == target.length)
			return replaceEnd(target, length, newValue);
		else
			return replaceMiddle(target, offset, length, newValue);
	}
	
	public static byte[] replaceStart(byte[] target, int length, byte[] newValue)
	{
		if (target == null || newValue == null)
			throw new IllegalArgumentException();
		
		// If the lengths are equal, copy the new value in place and return the target.
		if (length == newValue.length)
		{
			System.arraycopy(newValue, 0, target, 0, newValue.length);
			return target;
		}
		
		byte[] newBuffer = new byte[target.length + newValue.length - length];
		System.arraycopy(newValue, 0, newBuffer, 0, newValue.length);
		System.arraycopy(target, length, newBuffer, newValue.length, target.length - length);
		return newBuffer;
	}

	public static byte[] replaceEnd(byte[] target, int length, byte[] newValue)
	{
		if (target == null || newValue == null)
			throw new IllegalArgumentException();
		
		if (length == newValue.length)
		{
			System.arraycopy(newValue, 0, target, target.length - length, newValue.length);
			return target;
		}

		byte[] newBuffer = new byte[target.length + newValue.length - length];
		System.arraycopy(target, 0, newBuffer, 0, target.length - length);
		System.arraycopy(newValue, 0, newBuffer, target.length - length, newValue.length);
		return newBuffer;
	}

	public static byte[] replaceMiddle(byte[] target, int offset, int length, byte[] newValue)
	{
		if (target == null || newValue == null)
			throw new IllegalArgumentException();
		
		if (length == newValue.length)
		{
			System.arraycopy(newValue, 0, target, offset, newValue.length);
			return target;
		}
		
		// For a target of 10 bytes, offset 3, length 2 and a 4-byte newValue, the result is 12
		// bytes, and the 5-byte tail moves from index 5 to index 7.
		byte[] newBuffer = new byte[target.length + newValue.length - length];
		System.arraycopy(target, 0, newBuffer, 0, offset);
		System.arraycopy(newValue, 0, newBuffer, offset, newValue.length);
		System.arraycopy(target, offset + length, newBuffer, offset + newValue.length, target.length - (offset + length));
		return newBuffer;
	}
	
	/**
	 * Moves the values in buffer within [start .. start+length) range to [start+offset.. start+offset+length) range, up in the buffer. 
	 */
	public static void shiftRangeUp(byte[] buffer, int start, int length, int offset)
	{
		if (start + length + offset > buffer.length)
			throw new IllegalArgumentException("Can't shift bytes past the end");
		
		// The copy runs from the highest index down, so when the ranges overlap each byte is read
		// before it can be overwritten.
		for (int i = length; i > 0; i--)
			buffer[start + i - 1 + offset] = buffer[start + i - 1];
	}
	
	public static void shiftRangeDown(byte[] buffer, int start, int length, int offset)
	{
		if (offset > start)
			throw new IllegalArgumentException("Can't shift bytes past the beginning");
		
		// The copy runs from the lowest index up, so when the ranges overlap each byte is read
		// before it can be overwritten.
		for (int i = 0; i < length; i++)
			buffer[start + i - offset] = buffer[start + i];
	}

	public static int parseIntegerValue(byte[] target, int offset, int maxLength)
	{
		if (offset + maxLength > target.length)
			throw new IllegalArgumentException("start + length > target.length");
		
		int result = 0;
		int i;
		// Only leading digits are read, stopping at the first non-digit or after maxLength bytes.
		// For "42x", 4 is read, then 4 * 10 + 2 gives 42.
		for (i = 0; i < maxLength && Character.isDigit((char) target[offset + i]); i++)
		{
			if (i > 0)
				result *= 10;
			result += target[offset + i] - '0';
		}
		
		// Throws when the first byte is not a digit or maxLength is zero or less, so a zero result
		// always means a real "0".
		if (i == 0)
			throw new IllegalArgumentException("No bytes parsed!");
		else
			return result;
	}
	
	/**
	 * Searches in the target subarray [start .. start + length) for the search pattern, checking each position in turn.
	 */
	public static int findSubarray(byte[] target, int start, int length, byte[] searchPattern)
	{
		// The last position where the whole pattern still fits. With start 0, length 10 and a
		// 3-byte pattern, positions 0 to 7 are tried. An empty pattern matches at start.
		int end = start + length - searchPattern.length;
		
		for (int i = start; i <= end; i++)
		{
			if (startsWith(target, i, searchPattern))
				return i;
		}
		
		return -1;
	}
	
	public static int findSubarrayIgnoreCase(byte[] target, int start, int length, byte[] searchPattern)
	{
		int end = start + length - searchPattern.length;
		
		for (int i = start; i <= end; i++)
		{
			if (startsWithIgnoreCase(target, i, searchPattern))
				return i;
		}
		
		return -1;
	}
	
	public static int findRepeditiveSubarray(byte[] target, int start, int length, byte[] searchPattern, int count)
	{
		int offset = start;
		// Each pass searches again from one byte past the previous match, so overlapping
		// occurrences are counted. The result is one past the start of the count-th occurrence, -1
		// if there are fewer, and start itself when count is zero or less.
		for (int i = count; --i >= 0; )
		{
			int found = findSubarray(target, offset, length, searchPattern);
			if (found < 0)
				return found;
			length -= found - offset + 1;
			offset = found;
			offset++;
		}
		return offset;
	}
	
	public static int findLastSubarray(byte[] target, int start, int length, byte[] searchPattern)
	{
		// Scans from the rightmost position where the pattern fits down to start; if the pattern
		// is longer than the range, no position is tried and -1 is returned.
		for (int i = start + length - searchPattern.length; i >= start; i--)
		{
			if (equalsSubarray(target, i, searchPattern.length, searchPattern))
				return i;
		}
		
		return -1;
	}
	
	public static int findLastSubarrayIgnoreCase(byte[] target, int start, int length, byte[] searchPattern)
	{
		for (int i = start + length - searchPattern.length; i >= start; i--)
		{
			if (equalsSubarrayIgnoreCase(target, i, searchPattern.length, searchPattern))
				return i;
		}
		
		return -1;
	}
	
	public static byte[] join(byte[] ...arrays)
	{
		int length = 0;
		// Lengths are summed first so the result is allocated once; a null element throws.
		for (byte[] array : arrays)
			length += array.length;
		byte[] array = new byte[length];
		int offset = 0;
		for (int i = 0; i < arrays.length; i++)
		{
			System.arraycopy(arrays[i], 0, array, offset, arrays[i].length);
			offset += arrays[i].length;
		}
		return array;
	}
	
	
	/**
     * Tests if two regions are equal ignoring case. The bytes are treated as unsigned character codes.
     */ 
	public static boolean regionMatchesIgnoreCase(String values1, int start1, byte[] values, int start2, int length)
	throws IndexOutOfBoundsException
	{
		// Bytes are compared from the last one back to the first; length counts down to zero.
		while (length-- > 0)
		{
			char c1 = values1.charAt(start1 + length);
			// Masking with 0xFF turns signed bytes into unsigned codes 0..255, so 0xE9 is compared
			// as 233, not -23.
			int c2 = values[start2 + length] & 0xFF;
			if (Character.toUpperCase((int) c1) != Character.toUpperCase(c2))
				return false;
		}
		return true;
	}
	
	public static boolean regionMatchesIgnoreCase(byte[] values1, int start1, byte[] values2, int start2, int length)
	throws IndexOutOfBoundsException
	{
		while (length-- > 0)
		{
			int c1 = values1[start1 + length] & 0xFF;
			int c2 = values2[start2 + length] & 0xFF;
			if (Character.toUpperCase(c1) != Character.toUpperCase(c2))
				return false;
		}
		return true;
	}

	/**
	 * Same as Arrays.hashCode(byte[]) applied to the range [offset .. offset + length).
	 */
    public static int hashCode(byte[] value, int offset, int length) {
         int h = 1;
         for (int i = 0; i < length; i++)
             h = 31 * h + value[offset + i];
         return h;
     }
    
}
