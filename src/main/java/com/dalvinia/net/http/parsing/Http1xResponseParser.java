/*
 * Turns the start line into a StatusLine and sends HTTP 1.0 or 1.1 responses to one lazily built
 * Http11ResponseParser that is reused across messages. That parser's content decoding is fixed
 * when it is first built, from the raw-content preservation flag. So setPreserveRawContent has to
 * come before the first createParser or setRequestContext call. After that, only a repeat of the
 * current value is accepted. setRequestContext also builds the parser early, so a request can be
 * attached before any response bytes arrive.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;

public class Http1xResponseParser  extends Http1xParser implements HttpResponseParser
{

   // Protected Methods:
   // ==================

   protected StartLine createStartLine(byte[] buffer, int length) {
      return new StatusLine(buffer, length);
   }

   protected HttpParser createParser(StartLine start_line,
                                     boolean initial_byte_present,
                                     byte init_byte) throws ParsingException {
      HttpParser parser = null;

      if ((start_line.getVersion() == HttpVersion.V11) || (start_line.getVersion() == HttpVersion.V10)) {

         if (_http11_parser == null) {
            initParser();
         }

         _http11_parser.setContentSavingEnabled(isContentSavingEnabled());
         if (initial_byte_present) { // TODO: incorporate this logic into the parser class.
            _http11_parser.init((StatusLine) start_line, init_byte);
         } else {
            _http11_parser.init((StatusLine) start_line);
         }
         _parser = _http11_parser;
         parser = _http11_parser;
      } else {
         _parser = null;
         // Unsupported or unrecognised versions log the raw start line and then fail. When no
         // version string could be read from the line at all, the error reports a non-HTTP
         // response instead.
         Debug.log.out("Http1xResponseParser.createParser() - start-line: " + new String(start_line.peekBytes()));
         String version = start_line.getVersionString();
         if(version != null){
            throw new ParsingException("Version not supported: " + version);
         }else{
            throw new ParsingException("Received non HTTP response from server");
         } 
      }

      return parser;
   }

   public void reset() {
      super.reset();
      _parser = null;
   }


   // PUBLIC METHODS:
   // ---------------------------------------------------------------

   public HttpResponse getResponseCopy() {
      if (_parser == null) {
         return null;
      }

      return _parser.getResponseCopy();
   }


   public HttpResponse peekResponse() {
      if (_parser == null) {
         return null;
      }

      return _parser.peekResponse();
   }


   public void setPreserveRawContent(boolean preserve) {
      // The XOR is true only when the new value differs from the current one, so repeating the
      // same value is always allowed. Example: the default is true, the parser is built, and then
      // setPreserveRawContent(false) throws.
      if (preserve ^ _preserve_raw_content && _http11_parser != null) {
         throw new IllegalStateException("Content preservation already set");
      }

      _preserve_raw_content = preserve;
   }


   public boolean willPreserveRawContent()
   {
      return _preserve_raw_content;
   }


   public void setRequestContext(HttpRequest request)
   {
      initParser(); // make sure the parser is initialized.
      _http11_parser.setRequestContext(request);
   }


   private void initParser()
   {
      if (_http11_parser == null) {
         _http11_parser = new Http11ResponseParser();
         // Decoding is the inverse of preservation, so the default of preserving raw content
         // leaves decoding off.
         _http11_parser.setContentDecodingEnabled(!willPreserveRawContent());
      }
   }


   // Private Properties:
   // ===================

   private boolean _preserve_raw_content = true;
   private HttpResponseParser _parser = null;
   private Http11ResponseParser _http11_parser = null;
}
