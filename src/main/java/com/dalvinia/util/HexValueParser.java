package com.dalvinia.util;

/**
 * Parses hex-string values.
 *
 */
public class HexValueParser
{
    /**
     * Returns the int value of a hex-string.
     *
     * @param bytes hex-string in byte-form.
     * @return the int value of the hex-string.
     *
     * @throws NumberFormatException if the hex-string exceeds the
     *         capacity of an Integer, or if the hex-string does not represent a
     *         hexidecimal number.
     */
    public static int parseHexBytes(final byte[] bytes)
    {
        return parseHexBytes(bytes, 0, bytes.length);
    }
    
    /**
     * Returns the int value of a hex-string.
     *
     * @param bytes hex-string in byte-form.
     * @return the int value of the hex-string.
     *
     * @throws NumberFormatException if the hex-string exceeds the
     *         capacity of an Integer, or if the hex-string does not represent a
     *         hexidecimal number.
     */
    public static int parseHexBytes(final byte[] bytes, final int offset, final int length)
    {
        // Over eight digits, or eight digits starting above 7, would exceed Integer.MAX_VALUE, so
        // the largest accepted value is "7FFFFFFF". A length of 0 yields 0.
        if (length > 8 || (length == 8 && getHexValue(bytes[offset + length - 8]) > 7))
        {
            throw new NumberFormatException("The hex-string exceeds the capacity of an Integer: " + new String(bytes, offset, length));
        }
        
        int power = length -1;
        int total = 0;
        for (int i = 0; i < length; i++)
        {
            if (power == 0)
            {
                total += getHexValue(bytes[offset+i]);
            }
            else
            {
                // Math.pow gives a double and += casts the sum back to int. This is exact here
                // because every term fits in a double. Example: "1A" is 1*16 + 10 = 26.
                total += getHexValue(bytes[offset+i]) * (Math.pow(16, power));
            }
            power--;
        }
        return total;
    }
    
    /**
     * Returns the int value of a hex-byte.
     *
     * @param character hex-string digit in byte-form.
     * @return the value of the hex digit.
     *
     * @throws NumberFormatException if the byte is not a hexidecimal digit.
     */
    public static int getHexValue(final byte character)
    {
        // Only ASCII hex digits are accepted, so a sign, whitespace or "0x" prefix throws.
        if (character >= '0' && character <= '9')
        {
            return character-'0';
        }
        if (character >= 'a' && character <= 'f')
        {
            return 10 + character-'a';
        }
        if (character >= 'A' && character <= 'F')
        {
            return 10 + character-'A';
        }
        throw new NumberFormatException("The parameter is not a hex character: " + character);
    }
    
}
