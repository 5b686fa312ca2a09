/*
 * Parses ASCII hex digits as a big-endian int, so "1A" gives 1*16 + 10 = 26.
 */
package com.dalvinia.util;

public class HexValueParser {

  public static int parseHexBytes(final byte[] bytes){
    return parseHexBytes(bytes, 0, bytes.length);
  }
  
  public static int parseHexBytes(final byte[] bytes, final int offset, int length){
    // Allows at most 8 digits, and an 8-digit value must start with a digit of 7 or less so the
    // result stays non-negative; a length of 0 returns 0.
    if(length > 8 || (length == 8 && getHexValue(bytes[offset + length - 8]) > 7)){
      throw new NumberFormatException("The hex-string exceeds the capacity of an Integer: "+
          new String(bytes, offset, length));
    }
    int power = length - 1;
    int total = 0;
    for(int i=0; i<length; i++){
      if(power==0){
        total += getHexValue(bytes[offset + i]);
      }else{
        total += (getHexValue(bytes[offset + i]) * Math.pow(16, power));
      }
      power--;
    }
    return total;
  }
  
  /**
   * Accepts upper and lower case.
   */
  public static int getHexValue(final byte b){
    if(b >= '0' && b <= '9'){
      return (b - '0');
    }else if(b >= 'a' && b <= 'f'){
      return ((b - 'a') + 10);
    }else if(b >= 'A' && b <= 'F'){
      return ((b - 'A') + 10);
    }else{
      throw new NumberFormatException("The parameter is not a hex character: "+
          b);
    }
  }
}
