/*
 * Builds status lines and hands the rest of each HTTP/1.0 or HTTP/1.1 response to one lazily
 * created Http11ResponseParser. That parser's content decoding is fixed at creation as the
 * opposite of the raw-preservation flag.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpVersion;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;

public class Http1xResponseParser extends Http1xParser
  implements HttpResponseParser
{

  protected StartLine createStartLine(byte[] buffer, int length)
  {
    return new StatusLine(buffer, length);
  }

  protected HttpParser createParser(StartLine start_line, boolean initial_byte_present, byte first_byte) throws ParsingException
  { if (start_line.getVersion() == HttpVersion.V11 ||
        start_line.getVersion() == HttpVersion.V10)
    { if (_http11_parser == null)
        initParser();

      _http11_parser.setContentSavingEnabled(isContentSavingEnabled());

      if (initial_byte_present)
        _http11_parser.init((StatusLine) start_line, first_byte);
      else
        _http11_parser.init((StatusLine) start_line);

      _parser = _http11_parser;
    }
    else
    { Debug.log.out("Http1xResponseParser.createParser() - start-line: " +
		    new String(start_line.peekBytes()));
      // A null version string means the line carried no recognisable version, which produces a
      // different error message.
      String version = start_line.getVersionString();
      if (version != null)
	throw new ParsingException("Version not supported: " + version);
      else
	throw new ParsingException("Received non HTTP response from server");
    }

    return _parser;
  }

  /**
   * Decoding is set only here, at creation, so later changes to the preservation flag would not
   * reach the inner parser.
   */
  private void initParser()
  { if (_http11_parser == null)
    { _http11_parser = new Http11ResponseParser();
      _http11_parser.setContentDecodingEnabled(!willPreserveRawContent());
    }
  }

  public HttpResponse getResponseCopy()
  { if (_parser == null)
      return null;
    else
      return _parser.getResponseCopy();
  }

  public HttpResponse peekResponse()
  { if (_parser == null)
      return null;
    else
      return _parser.peekResponse();
  }

  /**
   * The XOR is true only when the value changes. Changing it after the inner parser exists throws,
   * while setting the same value again is allowed.
   */
  public void setPreserveRawContent(boolean preserve)
  { if (preserve ^ _preserve_raw_content &&
	_http11_parser != null)
      throw new IllegalStateException("Content preservation already set");
    _preserve_raw_content = preserve;
  }


  public boolean willPreserveRawContent()
  { return _preserve_raw_content;
  }


  /**
   * Creates the inner parser if needed, so raw preservation can no longer be changed afterwards.
   * The inner parser's reset drops this context, so it has to be set again for each response.
   */
  public void setRequestContext(HttpRequest request)
  { initParser();
    _http11_parser.setRequestContext(request);
  }

  private boolean _preserve_raw_content = true;
  private HttpResponseParser _parser = null;
  private Http11ResponseParser _http11_parser = null;
}
