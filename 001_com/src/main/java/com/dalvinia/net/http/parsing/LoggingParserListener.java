/*
 * Echoes parser callbacks to a PrintStream as a trace. Start-line and header bytes are printed
 * verbatim after an "S> " or "H> " tag, while the header block, body chunks and body total are
 * reported only as byte counts.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.io.PrintStream;
import java.nio.ByteBuffer;

public class LoggingParserListener implements ParserListener
{
    public LoggingParserListener(PrintStream log_output)
    {
        _log_output = log_output;
    }

    // methods from ParserListener
    public void startLineParsed(StartLine startline, byte[] data, int length) {
        _log_output.print("S> ");
        // The bytes are decoded with the platform default charset and written with print rather
        // than println, so any line break comes from the parsed bytes themselves.
        _log_output.print(new String(data, 0, length));
    }

    public void headerParsed(byte[] data, int start, int length) {
        _log_output.print("H> ");
        _log_output.print(new String(data, start, length));
    }

    public void headersComplete(HeaderSet headers, byte[] data, int length) {
        _log_output.println("   header length is "+length+" bytes");
    }

    public void bodyRawBytesParsed(ByteBuffer buffer) {
        _log_output.println("   read "+buffer.remaining()+" bytes of the body");
    }

    public void bodyComplete(byte[] data, int length) {
        _log_output.println("   body length is "+length+" bytes");
    }

    private PrintStream _log_output;
}
