package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

public class MultipartBodyParser
{
   
   // TODO: make a MultipartMessage class???
   
   // PUBLIC STATIC METHODS:
   // ---------------------------------------------------------------

   public static MultipartMap mapParts(HttpMessage message) throws ParsingException {
      // The boundary comes from the "boundary" attribute of the Content-Type header value.
      HeaderSet headers = message.getHeaders();
      int content_type_index = headers.findHeaderByID(HeaderID.CONTENT_TYPE);
      
      HeaderValueAttributesMap value_map = new HeaderValueAttributesMap(
         headers.peekBytes(),
         headers.getHeaderValueStart(content_type_index),
         headers.getHeaderValueLength(content_type_index));
      byte[] boundary = value_map.getDetailValueBytes(value_map.findDetail("boundary"));
      
      return mapParts(message.getBody(), boundary);
   }
   
   /**
    * Each part lies between delimiters of "--" plus the boundary, e.g. boundary "xyz" gives
    * "--xyz". Content with no delimiter returns an empty map.
    */
   public static MultipartMap mapParts(MessageBody body, byte[] boundary) throws ParsingException {
      byte[] content = body.peekBytes();
      int length = body.getLength();
      byte[] main_boundary = createMainBoundary(boundary);
      
      if(_debug_progress){
         Debug.log.out("MultipartBodyParser.mapParts() - main boundary is " + new String(boundary) );
      }

      MultipartMap map = new MultipartMap(content, length);
      
      int start_boundary = ByteArrayUtils.findSubarray(content, 0, length, main_boundary);
      if (start_boundary < 0) {
         // No parts.
         return map;
      }

      // Only whitespace may come before the first delimiter; any other leading byte fails the
      // parse.
      for(int ii = start_boundary - 1; ii >= 0; ii--){
         if(! ByteUtils.isWhitespace(content[ii])){
            throw new ParsingException("The first boundary must be at the beginning of the content");
         }
      }
      
      TerminationDetector detector = new TerminationDetector();
      try {
         // TODO: a body starting with a boundary might be invalid.
         while (true) {

            // Go forward to the end of the first line of the boundary:
            int start_index = start_boundary + main_boundary.length;
            detector.reset();
            // Scans to the terminator ending the delimiter line, so the part starts on the line
            // after it.
            while (true) {
               if (detector.isTerminatorDetected(content[start_index])) {
                  break;
               }
               start_index++;
            }
            if (!detector.isLastByteExtra()) {
               // Increment start index when non CRLF is used:
               start_index++;
            }
            
            // Look for the end of the part (or the start of the next one):
            int end_boundary = ByteArrayUtils.findSubarray(content, start_index, length - start_index, main_boundary);
            
            // Go from the end of the part backward to eat up whitespace:
            int end_index = end_boundary;
            detector.reset();
            // Walks backward from the next delimiter so that the line break before it is not
            // counted in the part.
            while (true) {
               if (detector.isTerminatorDetected(content[end_index - 1])) {
                  break;
               }
               end_index--;
            }
            if (!detector.isLastByteExtra()) {
               end_index--;
            }
            
            MultipartPart part = parsePart(content, start_index, end_index);
            map.addPart(part);
            
            // Go to the next boundary if there are more, or end in this one.
            start_boundary = end_boundary;

            // The delimiter followed by "--", e.g. "--xyz--", closes the body and ends the loop.
            if (ByteArrayUtils.startsWith(content, end_boundary + main_boundary.length, DASH_DASH)) {
               // Terminating boundary found.
               break;
            }
         }
      } catch (ArrayIndexOutOfBoundsException aiob) {
         // TODO: these may be recoverable.
         ParsingException pe = new ParsingException("Past the end of the content looking for boundary end");
         pe.initCause(aiob);
         throw pe;
      }

      return map;
   }


   // PRIVATE STATIC METHODS:
   // ---------------------------------------------------------------

   private static MultipartPart parsePart(byte[] content, int start_index, int end_index)
   {
      if(_debug_progress){
         Debug.log.out("MultipartBodyParser.parsePart() - creating part: start=" + start_index + ", length=" + (end_index - start_index));
      }
      MultipartPart part = new MultipartPart(content, start_index, end_index - start_index);

      return part;
   }



   private static byte[] createMainBoundary(byte[] boundary) {
      return ByteArrayUtils.join(new byte[][] {DASH_DASH, boundary});
   }


   // PRIVATE SYMBOLIC CONSTANTS:
   // ---------------------------------------------------------------

   private static final byte[] DASH_DASH = new byte[] {(byte)'-', (byte)'-'};
   public static boolean _debug_progress = DebugProperties.getDebugState("MultipartBodyParser.progress");
}
