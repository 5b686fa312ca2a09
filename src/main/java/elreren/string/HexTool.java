/*
 * Converts between numbers and fixed-width uppercase hexadecimal text: ints always take 8 digits
 * and longs 16, most significant first. Strings are encoded by writing each char as an 8-digit
 * int, and decoded by reading the text back in groups of 8 digits.
 */
package elreren.string;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public abstract class HexTool {
  private static final char[] myHexChars =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  /**
   * Indexed by char code; any code below 128 that is not a hex digit keeps the default 0.
   */
  private static final int[] myHexValues = new int[128];

  static {
    myHexValues['0'] = 0;
    myHexValues['1'] = 1;
    myHexValues['2'] = 2;
    myHexValues['3'] = 3;
    myHexValues['4'] = 4;
    myHexValues['5'] = 5;
    myHexValues['6'] = 6;
    myHexValues['7'] = 7;
    myHexValues['8'] = 8;
    myHexValues['9'] = 9;
    myHexValues['a'] = 10;
    myHexValues['b'] = 11;
    myHexValues['c'] = 12;
    myHexValues['d'] = 13;
    myHexValues['e'] = 14;
    myHexValues['f'] = 15;
    myHexValues['A'] = 10;
    myHexValues['B'] = 11;
    myHexValues['C'] = 12;
    myHexValues['D'] = 13;
    myHexValues['E'] = 14;
    myHexValues['F'] = 15;
  }

  public static int decodeInteger(StringReader in) throws IOException {
    int result = 0;
    // Reads exactly 8 chars; each digit is ORed into the low nibble and the result is shifted left
    // except after the last, e.g. "000007AB" gives 0x7AB = 1963.
    for (int idx = 0; idx < 8; idx++) {
      char c = (char) in.read();
      result |= myHexValues[c];
      if (idx < 7)
        result <<= 4;
    }
    return result;
  }

  public static long decodeLong(StringReader in) throws IOException {
    long result = 0;
    for (int idx = 0; idx < 16; idx++) {
      char c = (char) in.read();
      result |= myHexValues[c];
      if (idx < 15)
        result <<= 4;
    }
    return result;
  }

  public static void encodeInteger(int i, StringWriter out) throws IOException {
    char[] work = new char[8];
    for (int idx = 0; idx < 8; idx++) {
      // Fills from the right with the low nibble, then shifts; 8 nibbles cover all 32 bits, so
      // negatives encode too, e.g. -1 gives "FFFFFFFF".
      work[7 - idx] = myHexChars[(byte) (i & 0x000F)];
      i >>= 4;
    }
    out.write(work, 0, work.length);
  }

  public static void encodeLong(long l, StringWriter out) throws IOException {
    char[] work = new char[16];
    for (int idx = 0; idx < 16; idx++) {
      work[15 - idx] = myHexChars[(byte) (l & 0x0000000F)];
      l >>= 4;
    }
    out.write(work, 0, work.length);
  }

  public static String hexToString(String s) {
    try {
      StringBuffer sb = new StringBuffer();
      StringReader in = new StringReader(s);
      // Characters after the last full group of 8 are ignored, and each decoded int keeps only its
      // low 16 bits as a char.
      for (int x = 0; x < (s.length() / 8); x++) {
        sb.append((char) decodeInteger(in));
      }
      return sb.toString();
    }
    catch (Exception e) {
      return "";
    }
  }

  public static void main(String[] args) {
    try {
      //try out long.
      StringWriter out = new StringWriter();
      encodeLong(1963, out);
      System.out.println(out);
      long l = decodeLong(new StringReader(out.toString()));
      System.out.println(l);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String stringToHex(String s) {
    try {
      StringWriter sw = new StringWriter();
      for (int x = 0; x < s.length(); x++) {
        // A char widens to its int code, so "A" becomes "00000041".
        encodeInteger(s.charAt(x), sw);
      }
      return sw.toString();
    }
    catch (Exception e) {
      return "";
    }
  }

}
