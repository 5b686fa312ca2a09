/*
 * Holds the HttpResponse that the shared HTTP/1.1 logic fills. It also keeps an optional request
 * context, used when the body parser is chosen, and a content-decoding flag that the base class
 * reads.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.StatusLine;

public class Http11ResponseParser extends Http11MessageParser
  implements HttpResponseParser
{

  /**
   * The request context is dropped too, so it must be set again before the next response.
   */
  public void reset()
  { super.reset();
    if (_response != null)
      _response.clear(true);

    _request = null;
  }


  public void init(StatusLine status_line)
  { if (!_debug_supress_errors &&
        (_message_complete ||
	 _header_parser.peekMap().getNumberHeaders() > 0 ||
	 _header_parser.isHeaderComplete()))
    { Debug.log.out("Http11ResponseParser.init(SL) - called without prior call to reset()", new IllegalStateException());
      _debug_supress_errors = true;
    }

    super.reset();

    if (_response == null)
      _response = new HttpResponse(status_line);
    else
      _response.clear(false);
  }

  public void init(StatusLine status_line, byte first_byte)
  { init(status_line);
    init(first_byte);
  }


  public HttpMessage getMessage()
  { return _response;
  }


  /**
   * A cleared response, as left by reset, yields null here and in peekResponse. Otherwise a clone
   * is returned, or null if cloning is not supported.
   */
  public HttpResponse getResponseCopy()
  { if (!_response.isCleared())
      try
      { return (HttpResponse) _response.clone();
      } catch (CloneNotSupportedException e)
      { Debug.log.out("Http11ResponseParser.getResponseCopy()", e);
        return null;
      }
    else
      return null;
  }


  public HttpResponse peekResponse()
  { if (_response.isCleared())
      return null;
    else
      return _response;
  }


  public boolean isContentDecodingEnabled()
  { return _content_decoding;
  }


  public void setContentDecodingEnabled(boolean decodeit)
  { _content_decoding = decodeit;
  }

  /**
   * Ignores the request argument, which the base class passes as null, and uses the stored context
   * instead.
   */
  protected BodyParser getBodyParser(HttpMessage message, HttpRequest request)
    throws ParsingException
  { return super.getBodyParser(message, _request);
  }

  public void setRequestContext(HttpRequest request)
  { _request = request;
  }

  private boolean _content_decoding = false;
  private HttpResponse _response = null;
  private HttpRequest _request = null;

  public static boolean _debug_supress_errors = false;
}
