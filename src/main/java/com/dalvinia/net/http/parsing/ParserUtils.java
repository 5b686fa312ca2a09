/*
 * Pushes a byte array into a parser in chunks no larger than the buffer's capacity or feed_rate,
 * and requires each chunk to be fully consumed.
 */
package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

public class ParserUtils
{
   
   // PUBLIC STATIC METHODS:
   // ---------------------------------------------------------------

   public static void feedParser(Parser parser, ByteBuffer buffer, byte[] data, int length, int feed_rate) throws ParsingException {

      if (buffer == null) {
         buffer = ByteBuffer.allocate(1000);
      }
      
      int bytes_parsed = 0;
      while (bytes_parsed < length) {
         int bytes_to_parse;
         buffer.clear();
         // Example: length 2500, the default 1000-byte buffer and feed_rate 300 give eight chunks
         // of 300 and then a last one of 100.
         bytes_to_parse = Math.min(length - bytes_parsed, buffer.remaining());
         bytes_to_parse = Math.min(bytes_to_parse, feed_rate);
         buffer.put(data, bytes_parsed, bytes_to_parse);
         buffer.flip();

         parser.parseData(buffer);

         // Any unconsumed byte is an error, and its index in data is the chunk offset plus the
         // buffer position.
         if (buffer.hasRemaining()) {
            throw new ParsingException("The byte was not parsed: byte #" + (bytes_parsed + buffer.position()));
         }
         bytes_parsed += bytes_to_parse;
      }
   }

}
