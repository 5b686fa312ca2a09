package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

public class ParserUtils
{
    /**
     * Feeds data[0, length) to the parser in chunks no larger than feed_rate or the buffer's
     * capacity. A null buffer is replaced with a 1000-byte one. feed_rate must be at least 1,
     * since with 0 nothing is consumed and the loop never ends.
     */
    public static void feedParser(Parser parser, ByteBuffer buffer, byte[] data,
                                  int length, int feed_rate)
        throws ParsingException
    {
        // is it okay if the start line can also parse the headers?
        // this would eliminate having to subclass HeaderParser
        // and CookieParser
        // if body parser were a top-level parser, it would not have the correct
        // notifications

        if (buffer == null) {
            buffer = ByteBuffer.allocate(1000);
        }

        int bytes_parsed = 0;
        while (bytes_parsed < length) {
            buffer.clear();
            int bytes_to_parse = Math.min(length-bytes_parsed, buffer.remaining());
            // break it into arbitrary size chunks
            bytes_to_parse = Math.min(bytes_to_parse, feed_rate);
            buffer.put(data, bytes_parsed, bytes_to_parse);
            buffer.flip();
            parser.parseData(buffer);
            if (buffer.hasRemaining()) {
                // The reported byte number is the offset in data of the first byte the parser did
                // not consume.
                throw new ParsingException("The byte was not parsed: byte #"+(bytes_parsed+buffer.position()));
            }
            bytes_parsed += bytes_to_parse;
        }
    }
}
