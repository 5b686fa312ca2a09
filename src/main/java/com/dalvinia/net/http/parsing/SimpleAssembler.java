/*
 * Serialises one HttpMessage into caller-supplied ByteBuffers in three stages: start line, then
 * headers, then body. This can take as many writeBytes calls as the buffer space requires.
 * Per-stage counters record how far each part has been copied, so each call resumes where the last
 * one stopped. setMessage resets these counters through init. The assembler holds at most one
 * message, at index 0.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;

public class SimpleAssembler implements HttpAssembler<HttpMessage> {

   // Interface Implementation:
   // ------------------------------------------------------------

   public void setMessage(HttpMessage message, HttpTransaction txn) {
      setMessage(message);
   }


   public void setMessage(HttpMessage message) {
      _message = message;

      init();
   }


   public HttpMessage getMessage() {
      return _message;
   }


   public void init() {
      _start_line_written = 0;
      _start_line_complete = false;
      _header_written = 0;
      _header_complete = false;
      _body_written = 0;
      _body_complete = false;
   }


   public boolean isInitialized() {
      if (_message != null) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * Each stage copies the smaller of the bytes left in that part and the space left, and the call
    * returns as soon as the space reaches zero. Example: with a 20-byte start line, 50 bytes of
    * headers and 30 free bytes, the first call writes 20 + 10 and returns 30. The next call then
    * resumes the headers at offset 10.
    */
   public int writeBytes(ByteBuffer buffer) {
      int available_space = buffer.remaining();
      byte[] bytes_to_write = null;
      int num_to_write = 0;
      int bytes_written = 0;
      
      if (!_start_line_complete) {
         bytes_to_write = _message.getStartLine().peekBytes();
         // The length includes the line terminators, so those bytes are written along with the
         // start line.
         num_to_write = _message.getStartLine().getLengthWithLineTerminators() - _start_line_written;
         if (num_to_write > available_space) {
            num_to_write = available_space;
         }
         buffer.put(bytes_to_write, _start_line_written, num_to_write);
         bytes_written += num_to_write;
         _start_line_written += num_to_write;
         if (_start_line_written >= _message.getStartLine().getLengthWithLineTerminators()) {
            _start_line_complete = true;
         }
         available_space -= num_to_write;
         if (available_space == 0) {
            return bytes_written;
         }
      }

      HeaderSet headers = _message.getHeaders();
      if (!_header_complete) {
         bytes_to_write = headers.peekBytes();
         num_to_write = headers.getLength() - _header_written;
         if (num_to_write > available_space) {
            num_to_write = available_space;
         }
         buffer.put(bytes_to_write, _header_written, num_to_write);
         bytes_written += num_to_write;
         _header_written += num_to_write;
         if (_header_written >= headers.getLength()) {
            _header_complete = true;
         }
         available_space -= num_to_write;
         if (available_space == 0) {
            return bytes_written;
         }
      }

      MessageBody body = _message.getBody();
      // A missing body, or a body with no byte array, counts as already complete, so a message
      // with only a start line and headers finishes here.
      if (body == null || body.peekBytes() == null) {
         _body_complete = true;
      }
      
      if (!_body_complete) {
         bytes_to_write = body.peekBytes();
         num_to_write = body.getLength() - _body_written;
         if (num_to_write > available_space) {
            num_to_write = available_space;
         }
         buffer.put(bytes_to_write, _body_written, num_to_write);
         bytes_written += num_to_write;
         _body_written += num_to_write;
         if (_body_written >= body.getLength()) {
            _body_complete = true;
         }
         available_space -= num_to_write;
      }

      // The result can be smaller than the buffer's free space once the body is finished. A call
      // made after completion writes nothing and returns 0.
      return bytes_written;
   }


   public int getTotalBytes() {
      return _message.getLength();
   }

   public int getBytesWritten() {
      // The sum of the three stage counters, which can be compared with getTotalBytes to follow
      // progress.
      return _start_line_written + _header_written + _body_written;
   }


   public boolean isComplete() {
      return _body_complete;
   }


   public int countHeldMessages() {
      if (_message == null) {
         return 0;
      }
      return 1;
   }


   public HttpMessage captureWrittenMessage(int message) {
      // Only index 0 exists, and any other index gives null.
      if (message != 0) {
         return null;
      }
      return _message;
   }

   public int captureIndexOfBaseMessage() {
      // This is 0 when a message is held and -1 when none is set.
      return countHeldMessages() - 1;
   }


   // Private Properties:
   // -------------------

   private HttpMessage _message;

   private int _start_line_written;
   private boolean _start_line_complete;

   private int _header_written;
   private boolean _header_complete;

   private int _body_written;
   private boolean _body_complete;
   
}
