package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * ContentParserFactory pools ContentParser instances so their buffers can be
 * reused instead of being reallocated for every message.
 */
public class ContentParserFactory {

   /**
    * One pool queue per entry of QUEUE_CLASSES, at the same index.
    */
   private final ArrayBlockingQueue<ContentParser> _available_parsers[];
   private static final Class<?>[] QUEUE_CLASSES = { ContentDiscardingParser.class,
                                                     ContentSavingParser.class,
                                                     ZlibContentParser.class,
                                                     GZipContentParser.class        };

   /**
    * Indexes into QUEUE_CLASSES, so the two lists must stay in the same order.
    */
   private static final int
      DISCARDING_PARSER = 0,
      SAVING_PARSER = 1,
      DEFLATE_PARSER      = 2,
      GZIP_PARSER         = 3;

   private static final byte[] XPREFIX = "x-".getBytes();


   public ContentParserFactory(int max_capacity) {
      // Generic array creation, which is an unchecked cast.
      _available_parsers = new ArrayBlockingQueue[QUEUE_CLASSES.length];
      for (int which = _available_parsers.length-1; which >= 0; which--) {
         // max_capacity bounds the idle instances kept per type, and false makes the queue
         // non-fair.
         _available_parsers[which] = new ArrayBlockingQueue<ContentParser>(max_capacity, false);
      }
   }


   /**
    * If the BodyParser "aParser" doesn't have its ContentParser set,
    * this sets the ContentParser according to the destination storage
    * needs as expressed by parameters, and any HTTP headers relevant to
    * the mutations required. Decoding is only done if the storage request
    * expects decoded content.
    */
   public void configureParserFor(
      BodyParser parser,
      HttpMessage message,
      boolean fed_raw_content,
      boolean wants_decoded ) {
      if (parser != null) {
         // A parser that already has a content parser is left untouched.
         if (parser.getContentParser() != null)
            return;
         // Without raw content a discarding parser is chosen anyway, and this keeps its buffer out
         // of setChunkBuffer.
         wants_decoded |= !fed_raw_content;
         ContentParser cp = prepareParserFor( message
            , fed_raw_content
            , wants_decoded
            );
         parser.setContentParser(cp);
         if (( !wants_decoded ) && ( parser instanceof BodyParserChunked))
            // undecoded chunks can be collected straight into the content buffer.
            ((BodyParserChunked)parser).setChunkBuffer(
               cp.peekContentBuffer()
               );
      }
   }

   private ContentParser fetchParser( int which_parser ) {
      // Returns null when the pool is empty, and callers then create a new instance.
      return _available_parsers[which_parser].poll();
   }


   /**
    * Takes a pooled parser (or creates one) matching the message's content
    * encoding: a discarding parser unless content is kept, a gzip or deflate
    * parser when decoding is wanted, otherwise a saving parser.
    */
   ContentParser prepareParserFor(
      HttpMessage message,
      boolean forRawContent,
      boolean wants_decoded )
   {
      ContentParser result;
      result = null; // initially null for following if/else's
     
      if (!forRawContent) {
         if ((result = fetchParser(DISCARDING_PARSER)) == null)
            result = new ContentDiscardingParser();
      } else {
         int encoder_h_id = -1;
         final HeaderSet headers = message.getHeaders();

         // if not requested to do decoding, the encoding header is ignored.
         if (wants_decoded)
            encoder_h_id = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
         // -1 when there is no header or decoding is not wanted.
         if (encoder_h_id >= 0) {
            int v_start = headers.getHeaderValueStart(encoder_h_id);
            int v_len = headers.getHeaderValueLength(encoder_h_id);
            final byte[] buffer = headers.peekBytes();
            // accept "x-gzip" and "x-deflate" too.
            if (ByteArrayUtils.startsWithIgnoreCase(buffer, v_start, XPREFIX)) {
               // Example: "x-gzip" moves the start by 2 and the length by 2, leaving "gzip".
               v_start += XPREFIX.length;
               v_len -= XPREFIX.length;
            }
            if ( ByteArrayUtils.equalsSubarray( buffer, v_start, v_len, HttpConstants.ENCODING_CONTENT_GZIP_BYTES  )) {
               if ((result = fetchParser(GZIP_PARSER)) == null) {
                  result = new GZipContentParser();
               }
            } else if ( ByteArrayUtils.equalsSubarray( buffer, v_start, v_len, HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES  )) {
               if ((result = fetchParser(DEFLATE_PARSER)) == null) {
                  result = new ZlibContentParser();
               }
            }
         }
         // Unknown encodings are saved unchanged.
         if (result == null) {
            // either no encoding or an unknown one.
            if ((result = fetchParser(SAVING_PARSER)) == null) {
               result = new ContentSavingParser();
            }
         }
      }
      return result;
   }


   /**
    * Determines which ContentParser type fits the message's content encoding.
    * @param message the message whose headers are inspected
    * @return the gzip, deflate or plain saving parser class
    */
   public static Class<? extends ContentSavingParser> getContentParserType( HttpMessage message ) {
      // NOTE: much of this code duplicates prepareParserFor; if you change here then
      // consider changing there, too.
      HeaderSet headers = message.getHeaders();
      int v_id = headers.findHeaderByID(HeaderID.CONTENT_ENCODING);
      if (v_id >= 0) {
         int vstart = headers.getHeaderValueStart(v_id);
         int vlen = headers.getHeaderValueLength(v_id);
         final byte[] value_bytes = headers.peekBytes();

         if (ByteArrayUtils.startsWithIgnoreCase(value_bytes,vstart,XPREFIX)) {
            vstart += XPREFIX.length;
            vlen -= XPREFIX.length;
         }

         if ( ByteArrayUtils.equalsSubarray( value_bytes, vstart, vlen, HttpConstants.ENCODING_CONTENT_GZIP_BYTES  )) {
            return GZipContentParser.class;
         }
         if ( ByteArrayUtils.equalsSubarray( value_bytes, vstart, vlen, HttpConstants.ENCODING_CONTENT_DEFLATE_BYTES  )) {
            return ZlibContentParser.class;
         }
      }
      return ContentSavingParser.class;
   }

   /**
    * Restores a ContentParser instance to the pool. This also resets the ContentParser.
    * @param parser the parser to return to the pool,
    * or <code>null</code> if nothing has to be done.
    */
   public void recycle( ContentParser parser ) {
      if (parser==null)
         return;
      Class<? extends ContentParser> desired_type;
      desired_type = parser.getClass();

      // Linear search on the exact class, so subclasses never match.
      int which=0;
      do {
         if (QUEUE_CLASSES[which]==desired_type)
            break;
         which++;
      } while (which<QUEUE_CLASSES.length);
      // These parsers are neither reset nor pooled.
      if (which>=QUEUE_CLASSES.length)
         return; // not ours - ignore for now
      // Reset before pooling, so a reused parser starts with no old content.
      parser.reset();
      // offer() drops the parser if the pool is already full.
      _available_parsers[which].offer(parser);
   }


   // ---- Utilities ----

   private static Reference<ContentParserFactory> GLOBAL_FACTORY=null;

   /**
    * synchronized guards GLOBAL_FACTORY.
    */
   static synchronized ContentParserFactory getFactory() {
      ContentParserFactory result=null;
      if (GLOBAL_FACTORY!=null)
         result=GLOBAL_FACTORY.get();
      if (result==null){
         // held weakly so the pool can be collected when unused.
         result=new ContentParserFactory(15);
         GLOBAL_FACTORY=new WeakReference<ContentParserFactory>
            (result);
      }
      return result;
   }

   /**
    * Configures the parser using the shared factory.
    */
   public static void createParserFor(
      BodyParser parser,
      HttpMessage message,
      boolean forRawContent,
      boolean is_known_decoder_for_output) {
      getFactory().configureParserFor(parser, message, forRawContent, is_known_decoder_for_output);
   }
}
