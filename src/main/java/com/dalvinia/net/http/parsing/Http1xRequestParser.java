/*
 * Turns the buffered start-line bytes into a RequestLine and, for HTTP 1.0 or 1.1, hands the rest
 * of the stream to one Http11RequestParser that is created once and re-initialised for every
 * message. The request accessors delegate to that parser and return null until a start line has
 * been accepted, and again after reset.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;

public class Http1xRequestParser extends Http1xParser implements HttpRequestParser
{

   // Protected Methods:
   // ==================

   protected StartLine createStartLine(byte[] buffer, int length) {
      return new RequestLine(buffer, length);
   }

   protected HttpParser createParser(StartLine start_line,
                                     boolean initial_byte_present,
                                     byte init_byte) 
      throws ParsingException {

      if ((start_line.getVersion() == HttpVersion.V11) || (start_line.getVersion() == HttpVersion.V10)) {

         // Created lazily and kept across reset calls, so later messages reuse the same instance
         // through init.
         if ( _http11_parser == null) {
            _http11_parser = new Http11RequestParser();
         }
         _http11_parser.setContentSavingEnabled(isContentSavingEnabled());
         // When the terminator detector has already consumed the line-end byte, that byte is
         // passed in so the inner parser still sees it first.
         if (initial_byte_present) { // TODO: incorporate this logic into the parser class.
            _http11_parser.init((RequestLine) start_line, init_byte);
         } else {
            _http11_parser.init((RequestLine) start_line);
         }
         _parser = _http11_parser;
      } else {
         // Cleared before throwing so that peekRequest and getRequestCopy return null for an
         // unsupported version.
         _parser = null;
         throw new ParsingException("Version not supported: " + start_line.toString());
      }

      return _parser;
   }

   public void reset() {
      super.reset();
      _parser = null;
   }


   // HttpRequestParser Interface:
   // ============================
   
   public HttpRequest getRequestCopy() {
      if (_parser == null) {
         return null;
      } else {
         return _parser.getRequestCopy();
      }
   }

   public HttpRequest peekRequest() {
      if (_parser == null) {
         return null;
      } else {
         return _parser.peekRequest();
      }
   }


   // Private Properties:
   // ===================

   private HttpRequestParser _parser = null;
   private Http11RequestParser _http11_parser = null;
}
