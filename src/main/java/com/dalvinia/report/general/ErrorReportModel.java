/*
 * Holds an error message and an optional exception for display. getException and getTrace
 * dereference the exception, so callers should check isExceptionRecorded first; otherwise both
 * throw NullPointerException.
 */
package com.dalvinia.report.general;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class ErrorReportModel
  {
    String _message;
    Throwable _exception;

    public ErrorReportModel(String message, Throwable exception)
      {
        _message = message;
        _exception = exception;
      }

    public String getMessage()
      { return _message; }

    public boolean isExceptionRecorded()
      {
        if (_exception == null)
          return false;

        return true;
      }

    public String getException()
      { return _exception.getMessage(); }

    public String getTrace()
      {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(outstream);

        // The trace is written through the PrintWriter into the in-memory buffer. close flushes
        // the writer before the bytes are turned into text with the platform default charset.
        _exception.printStackTrace(writer);

        writer.close();
        return outstream.toString();
      }

  }
