package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for performing post-processing on the content arriving from an HTTP
 * server. ContentDecoder currently has two responsibilities: <ol> <li>Strip off
 * any content encoding (compression), since it is of interest only for
 * transmission performance, not content. The content can be decoded for
 * presentation only.</li> <li>Decode textual content so it can be presented in
 * the user interface.</li> </ol> The character set used for decoding is the
 * one the message reports; unknown or malformed charset names fall back to a
 * usable charset.
 * <p>
 * NOTE: the shared resources (KNOWN_CHARSETS, the shared chunked parser) can
 * be used from several threads, so they are concurrent collections or
 * synchronized.
 */
public class ContentDecoder {

   /**
    * Shared, stateful chunk parser, so it is only used inside a synchronized block on itself.
    * GZIP_SIZE_READER is touched only under the same lock.
    */
   private static final BodyParserChunked CHUNKED_BODY_PARSER = new BodyParserChunked();
   private static final GZipSizeReader GZIP_SIZE_READER = new GZipSizeReader();


   // ---- Utilities ----

   /**
    * Strips HTTP transmission encoding (compression) off the raw data stored on
    * the provided HTTP message and returns the result as a new ByteArrayBuffer.
    *
    * @return the decoded content, or null if the message has no body parser type
    */
   public static ByteArrayBuffer decode(HttpMessage message)
         throws ParsingException {
      Class<? extends BodyParser> parserType;
      parserType = BodyParserFactory.determineParserType(message);
      if (parserType == null) {
         return null;
      }

      ContentParserFactory factory = ContentParserFactory.getFactory();
      ContentParser parser;
      parser = factory.prepareParserFor(message, true, true);
      MessageBody body = message.getBody();
      // A saving parser means no encoding to strip, so unchunked bytes are returned as they are.
      // Chunked bodies still have to run through the parser to remove the chunk framing.
      if (parser.getClass() == ContentSavingParser.class
            && parserType != BodyParserChunked.class) {
         factory.recycle(parser);
         return new ByteArrayBuffer(body.peekBytes(), body.getLength());
      }

      ByteBuffer buffer_with_raw_bytes;
      // A read-only view, so parsing cannot alter the message body. Only the first getLength()
      // bytes of the array count as content.
      buffer_with_raw_bytes = ByteBuffer.wrap(body.peekBytes(), 0,
            body.getLength()).asReadOnlyBuffer();
      // the raw size serves as a sizing hint for the decoded buffer.
      parser.suggestRawContentSize(body.getLength());
      if (parserType == BodyParserChunked.class) {
         // chunked bodies go through a shared chunked parser that feeds
         // the content parser directly.
         synchronized (CHUNKED_BODY_PARSER) {
            try {
               // gzip keeps the uncompressed size in its last four bytes
               // (little endian); read it first so the decoder can size its buffer.
               if (parser instanceof GZipContentParser) {
                  try {
                     // GZipSizeReader reads its int in the byte order of the buffer it is handed.
                     // rewind() below does not undo this setting.
                     buffer_with_raw_bytes.order(ByteOrder.LITTLE_ENDIAN);
                     CHUNKED_BODY_PARSER.setContentParser(GZIP_SIZE_READER);
                     CHUNKED_BODY_PARSER.parseData(buffer_with_raw_bytes);
                     // This runs before any decoding. The finally blocks still detach and reset
                     // both shared parsers.
                     if (!CHUNKED_BODY_PARSER.isComplete())
                        throw new ParsingException("Chunked transaction incomplete");
                     // A value of -1 means the last block seen was shorter than four bytes, so no
                     // size hint is given.
                     if (GZIP_SIZE_READER._decompressed_size>=0)
                        ((GZipContentParser)parser).setDecompressedSize(GZIP_SIZE_READER._decompressed_size);
                     // Resetting and rewinding lets the second pass start at the first byte with
                     // fresh chunk state.
                     CHUNKED_BODY_PARSER.reset();
                     buffer_with_raw_bytes.rewind();
                  } finally {
                     GZIP_SIZE_READER.reset(); // release data refs
                  }
               }

               CHUNKED_BODY_PARSER.setContentParser(parser);
               CHUNKED_BODY_PARSER.parseData(buffer_with_raw_bytes);
            } finally {
               // Detaching even on failure, so the shared parser keeps no reference to this
               // content parser once the lock is released.
               CHUNKED_BODY_PARSER.setContentParser(null);
               CHUNKED_BODY_PARSER.reset();
            }
         }
      } else
         // not chunked
         parser.parseData(buffer_with_raw_bytes, true);
      // The buffer must be taken before recycle(), which resets the parser for the pool.
      ByteArrayBuffer decoded_bytes = parser.takeContentBuffer();
      factory.recycle(parser);
      return decoded_bytes;
   }

   /**
    * Unicode HORIZONTAL ELLIPSIS, used as the single-char marker for truncated text.
    */
   public static final char ELLIPSIS = 0x2026;

   /**
    * Decodes the content of the provided HTTP message as a String, starting at
    * offset firstPrefixToProcess and looking at no more than
    * number_of_bytes_to_process bytes, stopping early if the decoded text would
    * exceed maxTextChars. Truncated text ends with an ellipsis.
    *
    * @return The decoded content of the message, or null if the message has
    *         no body or no content.
    */
   public static String decodeTextContent(HttpMessage log_entry,
         int firstPrefixToProcess, int number_of_bytes_to_process,
         int maxTextChars) {
      // negative values are not meaningful for any of the arguments.
      if ((firstPrefixToProcess | number_of_bytes_to_process | maxTextChars) < 0)
         throw new IllegalArgumentException();
      // A null body gives null. An empty body still decodes to an empty string.
      MessageBody body=log_entry.getBody();
      if (body==null)
         return null;
      // Cached text is used only when the request covers the whole body from offset 0.
      if (firstPrefixToProcess == 0){
         if (number_of_bytes_to_process >= body.getLength()) {
            String previous;
            previous = body.peekTextContent();
            if (previous != null) {
               if (maxTextChars < previous.length()) {
                  StringBuilder sb = new StringBuilder(maxTextChars);
                  // maxTextChars - 1 chars plus the ellipsis keeps the result at maxTextChars.
                  // Example: limit 5, cached "abcdefgh", gives "abcd…".
                  sb.append(previous, 0, maxTextChars - 1);
                  sb.append(ELLIPSIS);
                  previous = sb.toString();
               }
               return previous;
            }
         } // else fall through
      }
      ByteArrayBuffer contentBuffer=log_entry.getContent();
      if (contentBuffer==null)
         return null;
      
      // this needs to know how much data is actually available.
      int contentLen=contentBuffer.getDataLength();

      // wrap the requested area of the content.
      ByteBuffer buffer_we_decode_from = ByteBuffer.wrap(
            contentBuffer.peekByteArray(),
            firstPrefixToProcess, Math.min(contentLen - firstPrefixToProcess, number_of_bytes_to_process));
      StringBuilder decoded_content;
      int decoded_length;

      // REPLACE turns bad bytes into replacement chars instead of making decode() return an error
      // result.
      CharsetDecoder decoder = log_entry.getContentTextCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
      float decoder_chars_per_byte = decoder.averageCharsPerByte();
      boolean truncated;
      int truncation_threshold_in_bytes;
      // Truncation cuts by bytes, so the char count is only approximate. Example: 1000 chars at an
      // average of 0.5 chars per byte gives a limit of 2000 bytes.
      truncation_threshold_in_bytes = Math.round(maxTextChars
            / decoder_chars_per_byte);
      // a limit of MAX_VALUE never truncates.
      truncated = (maxTextChars != Integer.MAX_VALUE)
            && (truncation_threshold_in_bytes < buffer_we_decode_from.remaining());
      if (truncated) {
         buffer_we_decode_from.limit(buffer_we_decode_from.position()
               + truncation_threshold_in_bytes);
         // One extra slot for the appended ellipsis.
         decoded_length = maxTextChars + 1;
      } else {
         decoded_length = 0;
      }
      // estimate the decoded size from the decoder's average, with a small
      // safety margin, so the builder rarely has to grow.

      {
         int initial_allocation;
         if (decoded_length == 0) {
            // Example: average 1.0, 10000 bytes gives round(1.05 * 10000) + 32 = 10532.
            initial_allocation = Math.round((decoder_chars_per_byte + 0.05F)
                  * buffer_we_decode_from.remaining())
                  + 32;
            try {
               decoded_content = new StringBuilder(initial_allocation);
            } catch (NegativeArraySizeException negative_size) {
               // a bogus average from the charset can make the estimate negative.
               reportCharsetProblem(decoder.charset().name(),
                     decoder_chars_per_byte, negative_size);
               // try again with the byte count as the size
               initial_allocation = buffer_we_decode_from.remaining();
               decoded_content = new StringBuilder(initial_allocation);
            } catch (OutOfMemoryError out_of_memory) {
               // only large estimates fall back to the byte count.
               if (initial_allocation <= 128 * 1024)
                  throw out_of_memory;
               // try again with the byte count as the size
               initial_allocation = buffer_we_decode_from.remaining();
               decoded_content = new StringBuilder(initial_allocation);
               reportCharsetProblem(decoder.charset().name(),
                     decoder_chars_per_byte, out_of_memory);
            }
         } else {
            // room for the truncated text plus the ellipsis.
            decoded_content = new StringBuilder(decoded_length);
         }
      }
      // Decodes the whole window in 2048-char steps and appends everything produced.
      fastForward(decoded_content,
            CharBuffer.allocate(2048), buffer_we_decode_from, decoder);
      if (truncated) {
         decoded_content.append(ELLIPSIS);
      }
      String page_text = decoded_content.toString();
      decoded_content = null;
      // only cache the text when it covers the whole, untruncated content.
      if (firstPrefixToProcess == 0)
         if (number_of_bytes_to_process >= contentLen)
            if (!truncated) {
               // Later calls reach this text through peekTextContent() and skip decoding.
               body.setTextContent(page_text);
            }
      return page_text;
   }

   // ---- Decoding Routines

   /**
    * Decodes all of encodedSource through the decodeTarget buffer, appending
    * the characters to outDecodedChars when it is not null, and flushes the
    * decoder.
    *
    * @return the number of characters produced
    */
   public static int fastForward(
         StringBuilder outDecodedChars, CharBuffer decodeTarget,
         ByteBuffer encodedSource, CharsetDecoder aDecoder)
   {
      // This counts chars produced, not bytes.
      int decoded_bytes = 0;

      while (true) {
         int chars_produced;
         // endOfInput is true because the whole input is here. The decoder must be fresh or reset,
         // and flush() must follow.
         CoderResult result = aDecoder.decode(encodedSource, decodeTarget, true);
         // flip() exposes the chars just produced, and clear() readies the buffer for the next
         // round.
         decodeTarget.flip();
         if (outDecodedChars != null)
            outDecodedChars.append(decodeTarget);
         chars_produced = decodeTarget.remaining();
         decoded_bytes += chars_produced;
         decodeTarget.clear();
         // Any result other than overflow, normally underflow, ends the loop.
         if (!result.isOverflow())
            break;
         // overflow means the target is full and has to be emptied again.
      }
      {
         CoderResult result;
         do {
            // flush() may also overflow the target, so it repeats until it doesn't.
            result = aDecoder.flush(decodeTarget);
            decodeTarget.flip();
            if (outDecodedChars != null)
               outDecodedChars.append(decodeTarget);
            int chars_produced = decodeTarget.remaining();
            decoded_bytes += chars_produced;
            decodeTarget.clear();
           
         } while (result.isOverflow()); // repeat until no overflow
      }
      return decoded_bytes;
   }

   /**
    * Counts the number of bytes the provided characters will consume after
    * encoding, using conv_dist_factored_in as scratch output buffer. The
    * encoder is reset afterwards.
    */
   public static int measureBytes(CharBuffer chars,
         ByteBuffer conv_dist_factored_in, CharsetEncoder encoder) {
      // Expects the scratch buffer empty (position 0) on entry, because each position is added as
      // a byte count.
      int outputBytes = 0;
      CoderResult result;
      do {
         // The buffer is drained after every call, so a small scratch buffer only costs more
         // rounds.
         result = encoder.encode(chars, conv_dist_factored_in, true);
         outputBytes += conv_dist_factored_in.position();
         conv_dist_factored_in.clear();
      } while (result.isOverflow());
      do {
         result = encoder.flush(conv_dist_factored_in);
         outputBytes += conv_dist_factored_in.position();
         conv_dist_factored_in.clear();
      } while (result.isOverflow());
      // Reset so the caller can reuse the encoder for another measurement.
      encoder.reset();
      return outputBytes;
   }

   // ---------------------------------------- Charset Lookup Utilities

   // cache of charset names to the charsets used for them.
   private static final ConcurrentHashMap<String, Charset> KNOWN_CHARSETS;

   static {
      KNOWN_CHARSETS = new ConcurrentHashMap<String, Charset>();
   }

   // charsets already reported as problematic.
   private static final Set<String> KNOWN_PROBLEMATIC_CHARSETS;
   static {
      KNOWN_PROBLEMATIC_CHARSETS = new ConcurrentSkipListSet<String>();
   }

   // a run of characters that may form a legal charset name.
   private static final Pattern LEGAL_CHARSET_NAME;
   static {
      LEGAL_CHARSET_NAME = Pattern.compile("\\w(?:[\\w\\Q-+.:_\\E]*\\w)?");
   }

   /**
    * Gets the Charset to use for a charset name, caching the result. Unknown
    * names map to the default charset; illegal names map to the first legal
    * part of the name that is a known charset, or to the default charset.
    */
   public static Charset lookupCharsetForConversion(String charset_name) {
      Charset result_charset;

      // A null name goes straight to the default charset; the map cannot hold a null key.
      if (charset_name == null) {
         return Charset.defaultCharset();
      }

      // The cache also holds fallback mappings, so each bad name is resolved and logged only once.
      if ((result_charset = KNOWN_CHARSETS.get(charset_name)) != null)
         return result_charset;

      try {
         result_charset = Charset.forName(charset_name);
         // putIfAbsent keeps the first entry if two threads resolve the same name at once.
         KNOWN_CHARSETS.putIfAbsent(charset_name, result_charset);
      }
      catch (UnsupportedCharsetException unsupported) {
         result_charset = Charset.defaultCharset();
         // log only the first time the name is seen.
         if (KNOWN_CHARSETS.putIfAbsent(charset_name, result_charset) == null)
            Debug.log.out("Unsupported charset: \"" + charset_name
                  + "\", assuming default", unsupported);

      } catch (IllegalCharsetNameException illegal_name) {

         // Candidate parts start and end with a word char, with -+.:_ allowed inside. Example: a
         // quoted "UTF-8" yields UTF-8.
         Matcher m = LEGAL_CHARSET_NAME.matcher(charset_name);

         // Tries each legal part in order until one names a supported charset.
         do {
            if (!m.find()) {
               // no usable part in the name, fall back to the default.
               result_charset = Charset.defaultCharset();
               if (KNOWN_CHARSETS.putIfAbsent(charset_name, result_charset) == null)
                  Debug.log.out("Illegal charset \"" + charset_name
                        + "\", assuming default", illegal_name);

               return result_charset;
            }

            String sub_part = m.group();
            try {
               result_charset = Charset.forName(sub_part);
               if (KNOWN_CHARSETS.putIfAbsent(charset_name, result_charset) == null)
                  Debug.log.out("Illegal charset \"" + charset_name
                        + "\", replacing with \"" + sub_part + '\"', illegal_name);

            } catch (UnsupportedCharsetException unsupported) {
               // try the next part
               result_charset = null;
            } catch (IllegalArgumentException malfunction) {
               Debug.log
                     .out("ContentDecoder - malfunction trying to lookup charset \""
                           + sub_part
                           + "\" as alternate for invalid charset \""
                           + charset_name + '\"', malfunction);
               result_charset = null;
            }

         } while (result_charset == null);
      }

      return result_charset;
   }

   /**
    * Logs each charset name at most once. The float parameter receives the decoder's average chars
    * per byte.
    */
   private static void reportCharsetProblem(String charset_name,
         float average_bytes_per_output_char, Throwable marker) {

      final Set<String> problem_charset_history = KNOWN_PROBLEMATIC_CHARSETS;
      // add() returns true only the first time, so each charset is reported once.
      if (problem_charset_history.add(charset_name)) {
         Debug.log
               .out("ContentDecoder - possible charset defect. Charset: \""
                     + charset_name
                     + "\", average chars per byte: "
                     + average_bytes_per_output_char
                     + " Result",
                     marker);
      }
   }

   /**
    * Discards the content but remembers the last four bytes of each block
    * read as an int, which for gzip data is the uncompressed size.
    */
   private static class GZipSizeReader extends ContentDiscardingParser
   {
      /**
       * -1 when fewer than four bytes were seen.
       */
      int _decompressed_size;

      public GZipSizeReader() {}

      @Override
      public void reset() {
         super.reset();
         _decompressed_size = -1;
      }

      @Override
      public void parseData(ByteBuffer buffer) throws ParsingException {
         int length = buffer.remaining();
         if (length >= 4) {
             // An absolute getInt leaves the position alone, so super.parseData() still consumes
             // the whole block.
             _decompressed_size = buffer.getInt(buffer.limit() - 4);
         } else {
            _decompressed_size = -1; // Data not big enough, can't be legit gzip data
         }
         super.parseData(buffer);
      }
   }

}
