package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.io.PrintStream;
import java.nio.ByteBuffer;

/**
 * Outputs each line or block of data parsed from an HTTP stream.
 *
 */
public class LoggingParserListener implements ParserListener {

   // CONSTRUCTOR METHODS:
   // ---------------------------------------------------------------

   public LoggingParserListener(PrintStream log_output) {
      // Every event is written to log_output. The start line and header lines use print, so any
      // line breaks come only from the parsed bytes themselves.
      _log_output = log_output;
   }


   // PUBLIC METHODS:
   // ---------------------------------------------------------------

   public void startLineParsed(StartLine startline, byte[] data, int length) {
      _log_output.print("S> ");
      // Only the first length bytes are shown, decoded with the platform default charset.
      _log_output.print(new String(data, 0, length));
   }

   /**
    * Events that only return a part of the array.
    */
   public void headerParsed(byte[] data, int start, int length) {
      _log_output.print("H> ");
      _log_output.print(new String(data, start, length));
   }

   /**
    * Events that return the whole array.
    */
   public void headersComplete(HeaderSet headers, byte[] data, int length) {
      _log_output.println("   header length is " + length + " bytes");
   }


   // BUFFER EVENTS:
   // ==============

   public void bodyRawBytesParsed(ByteBuffer buffer) {
      // Reads remaining() without moving the position, so the buffer is left as it was for other
      // consumers.
      _log_output.println("   read " + buffer.remaining() + " bytes of the body");
   }


   public void bodyComplete(byte[] data, int length) {
      _log_output.println("   body length is " + length + " bytes");
   }


   // Private Properties:
   // ---------------------------------------------------------------

   private PrintStream _log_output;
}
