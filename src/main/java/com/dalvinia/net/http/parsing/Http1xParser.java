package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Captures the logic common to both HTTP 1.0 and 1.1 parsing.
 *
 */
public abstract class Http1xParser implements HttpParser {

   // METHODS:
   // ------------------------------------------------------------

   public void setContentSavingEnabled(boolean save) {
      _save_content = save;
      if (_parser != null) {
         _parser.setContentSavingEnabled(save);
      }
   }

   public boolean isContentSavingEnabled() {
      return _save_content;
   }

   @Override
   public void setBodyParserPool(BodyParserPool body_parser_pool) {
      _body_parser_pool = body_parser_pool;
   }

   /**
    * Until a start line is complete, bytes are taken one at a time into _buffer; after that, each
    * call hands the whole buffer to the delegate parser.
    */
   public void parseData(ByteBuffer buffer) throws ParsingException {
      // 1a. If the parser was not yet created, keep accumulating bytes in the buffer until either a start-line is found, or the buffer is empty.
      if (_parser == null) {
         byte b = 0;
         while(buffer.remaining() > 0) {
            b = buffer.get();
            boolean ternimated = _term_detector.isTerminatorDetected(b);
            if (!ternimated) {
               _buffer.addByte(b);
               continue;
            } else {
               // A terminated line shorter than MIN_START_LINE_LENGTH is dropped and scanning
               // starts again, so short lines before the real start line (such as a bare CRLF) are
               // skipped.
               if (_buffer.getDataLength() < MIN_START_LINE_LENGTH) {
                  // It's not a start line after all.
                  _buffer.clear();
                  _term_detector.reset();
               } else {
                  // We found the end of a start-line:
                  completeStartLine(b);
                  break;
               }
            }
         }

         // 2a. If any bytes remain in the buffer, forward them to the newly created parser.
         if (buffer.hasRemaining()) {
            _parser.parseData(buffer);
         }
        
         return;
      }

      // 1b. If the parser was already created, pass off bytes in the buffer immediately.
      _parser.parseData(buffer);
   }
   
   private void completeStartLine(byte b) throws ParsingException {
      // Add the final terminator byte, if it's not already there:
      if (!_term_detector.isLastByteExtra() && !_term_detector.isDoubleTerminated()) {
         _buffer.addByte(b);
      }

      _start_line_buffer = _buffer.getByteArrayCopy(_start_line_buffer);
      if(_debug_start_line){
    	  Debug.log.out("Http1xParser.completeStartLine() - start-line: '" + new String(_start_line_buffer) +"'");
      }

      // 2b. Create a start-line object.
      if (_start_line == null) {
         // The StartLine object is created once and refilled with setBytes for later messages,
         // because reset keeps it.
         _start_line = createStartLine(_start_line_buffer, _buffer.getDataLength());
      } else {
         _start_line.setBytes(_start_line_buffer, _buffer.getDataLength());
      }

      // 3b. If listener is configured, call it with the newly parsed start-line.
      if (_listener != null) {
         _listener.startLineParsed(_start_line, _start_line_buffer, _buffer.getDataLength());
      }

      // 4b. Create an HTTP 1.x parser.
      if (_term_detector.isLastByteExtra() || _term_detector.isDoubleTerminated()) {
         // Terminators were detected after the end of the buffered data. They are still in
         // the detector. Therefore, put the terminator data back.
         _parser = createParser(_start_line, true, b);
      } else {
         // The terminators are not yet being processed. They will be read now from
         // the buffer.
         _parser = createParser(_start_line, false, (byte) 0);
      }

      // The pool and listener are pushed each time, because subclasses may hand back the same
      // delegate for a new message.
      _parser.setBodyParserPool(_body_parser_pool);
      _parser.setParserListener(_listener);
   }

   public void finish() {
      if (_parser == null) {
         return;
      }

      _parser.finish();
   }

   /**
    * The start-line object and its byte array survive a reset for reuse. Only the delegate, the
    * byte buffer and the detector are cleared.
    */
   public void reset() {
      if (_parser != null) {
         _parser.reset();
      }
      _parser = null;
      _buffer.clear();
      _term_detector.reset();
   }


   // Protected Methods:
   // ==================

   protected abstract StartLine createStartLine(byte[] buffer, int length);

   protected abstract HttpParser createParser(StartLine start_line,
                                              boolean initial_byte_present,
                                              byte init_byte) 
      throws ParsingException;


   // Property Get Methods:
   // ---------------------

   public boolean isStartLineComplete() {
      if (_parser == null) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isHeaderComplete() {
      if (_parser == null) {
         return false;
      }

      return _parser.isHeaderComplete();
   }

   public boolean isComplete() {
      if (_parser == null) {
         return false;
      } else {
         return _parser.isComplete();
      }
   }

   /**
    * Returns -1 while the start line is still incomplete.
    */
   public int estimateRemainingBytes() {
      if (_parser == null) {
         return -1;
      }

      return _parser.estimateRemainingBytes();
   }

   public void setParserListener(ParserListener listener) {
      _listener = listener;
      if (_parser != null) {
         _parser.setParserListener(_listener);
      }
   }

   
   // Private Constants:
   // ------------------
   
   private static final int MIN_START_LINE_LENGTH = 12; // 12 is length of "HTTP/1.0 200"

   
   // Private Properties:
   // -------------------
   
   private byte _start_line_buffer[] = null;
   private StartLine _start_line = null;
   private HttpParser _parser = null;
   private ByteArrayBuffer _buffer = new ByteArrayBuffer(200);
   private TerminationDetector _term_detector = new TerminationDetector();
   private boolean _save_content = true;
   private ParserListener _listener = null;
   protected BodyParserPool _body_parser_pool = null;
   public static boolean _debug_start_line = DebugProperties.getDebugState("Http1xParser.show_start_line");

}
