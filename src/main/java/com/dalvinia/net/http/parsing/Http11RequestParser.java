/*
 * Holds the HttpRequest that the shared HTTP/1.1 header and body logic fills, creating it from the
 * first request line and clearing it for later messages.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.RequestLine;

public class Http11RequestParser extends Http11MessageParser
  implements HttpRequestParser
{

  public void reset()
  { super.reset();
    if (_request != null)
      _request.clear(true);
  }


  /**
   * Leftover state from a message that was not reset is logged only once across all instances,
   * since the static flag then stays set. The parsing state is reset either way.
   */
  public void init(RequestLine request_line)
  { if (!_debug_supress_errors &&
        (_message_complete ||
	 _header_parser.peekMap().getNumberHeaders() > 0 ||
	 _header_parser.isHeaderComplete()))
    { Debug.log.out("Http11RequestParser.init(RL) - called without prior call to reset()", new IllegalStateException());
      _debug_supress_errors = true;
    }

    super.reset();

    if (_request == null)
      _request = new HttpRequest(request_line);
    else
      _request.clear(false);
  }

  public void init(RequestLine request_line, byte first_byte)
  { init(request_line);
    init(first_byte);
  }


  public HttpMessage getMessage()
  { return _request;
  }


  public void setRequestLine(RequestLine req_line)
  { reset();
    _request = new HttpRequest(req_line);
  }


  public HttpRequest getRequestCopy()
  { try { return (HttpRequest) _request.clone();
    } catch (CloneNotSupportedException e)
    { Debug.log.out("Http11RequestParser.getRequestCopy()", e);
      return null;
    }
  }
  

  public HttpRequest peekRequest()
  { return _request;
  }

  private HttpRequest _request = null;

  public static boolean _debug_supress_errors = false;
}
