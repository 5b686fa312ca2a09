/*
 * Builds request lines from the collected start-line bytes and hands the rest of each HTTP/1.0 or
 * HTTP/1.1 request to one reused Http11RequestParser.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;

public class Http1xRequestParser extends Http1xParser
  implements HttpRequestParser
{

  protected StartLine createStartLine(byte[] buffer, int length)
  { return new RequestLine(buffer, length);
  }

  /**
   * Any version other than 1.0 or 1.1 raises ParsingException. For the accepted versions, the
   * single inner parser is created on first use, given the current content-saving flag, and
   * reinitialised with the line. When the detector kept the first header byte out of the line,
   * that byte is passed in as well.
   */
  protected HttpParser createParser(StartLine start_line, boolean initial_byte_present, byte first_byte) throws ParsingException
  { if (start_line.getVersion() == HttpVersion.V11 ||
        start_line.getVersion() == HttpVersion.V10)
    { if (_http11_parser == null)
        _http11_parser = new Http11RequestParser();

      _http11_parser.setContentSavingEnabled(isContentSavingEnabled());

      if (initial_byte_present)
        _http11_parser.init((RequestLine) start_line, first_byte);
      else
        _http11_parser.init((RequestLine) start_line);

      _parser = _http11_parser;
    }
    else
      throw new ParsingException("Version not supported: " +
                                 start_line.toString());

    return _parser;
  }


  public HttpRequest getRequestCopy()
  { if (_parser == null)
      return null;
    else
      return _parser.getRequestCopy();
  }

  public HttpRequest peekRequest()
  { if (_parser == null)
      return null;
    else
      return _parser.peekRequest();
  }

  private HttpRequestParser _parser = null;
  private Http11RequestParser _http11_parser = null;

}
