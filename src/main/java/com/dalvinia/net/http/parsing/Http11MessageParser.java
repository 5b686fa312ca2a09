/*
 * Parses an HTTP/1.1 message in two phases. First a HeaderParser consumes bytes until the header
 * is complete, and the headers are stored in the message that a subclass supplies through
 * getMessage. Then a body parser chosen from those headers consumes the rest. _message_complete is
 * set when no body is expected or once finishBody has stored the content, and after that, body
 * work is skipped. An optional ParserListener hears of finished headers, each run of raw body
 * bytes, and the finished body.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public abstract class Http11MessageParser implements HttpParser
{

public boolean isComplete()
  {
    return _message_complete;
  }

  public boolean isHeaderComplete()
  {
    if (!_header_parser.isHeaderComplete() && !_message_complete)
      return false;
    else
      return true;
  }

  public boolean isStartLineComplete()
  { return true; }


  public void parseData(ByteBuffer buffer) throws ParsingException
  {
    // One call can finish the header and also start the body, using whatever bytes the header
    // parser left in the buffer.
    if (!_header_parser.isHeaderComplete())
      parseHeader(buffer);

    if (_header_parser.isHeaderComplete() && 
	buffer.remaining() > 0 &&
        !isComplete())
      parseBody(buffer);
  }

  /**
   * Completes the body with whatever content has been collected so far, even if the body parser
   * has not reached its end.
   */
  public void finish()
  { finishBody();
  }

  public void reset()
  { _header_parser.reset();
    _message_complete = false;
    // Without a pool, the body parser is kept and replaced when the next header completes.
    if (_body_parser != null && _body_parser_pool != null)
    { _body_parser_pool.returnParser(_body_parser);
      _body_parser = null;
    }
  }

  public void init(byte first_byte)
  { _header_parser.init(first_byte);
  }

  protected void parseHeader(ByteBuffer buffer) throws ParsingException
  { if (_header_parser.parseData(buffer))
    { // The header is complete.
      HttpMessage message = getMessage();
      HeaderSet headers = message.getHeaders();

      headers.setBytes(_header_parser.peekHeader(), 
		       _header_parser.getHeaderLength(),
		       _header_parser.peekMap());

      if (_listener != null)
        _listener.headersComplete(headers, headers.peekBytes(),
				  headers.getLength());
    
      // A header with no fields marks the message complete, so parseData never hands it body
      // bytes.
      if (headers.getNumberHeaders() == 0)
        _message_complete = true;

      _body_parser = getBodyParser(message, null);

      // A null body parser means the headers call for no body.
      if (_body_parser == null)
        _message_complete = true;
    }
  }

  /**
   * The base class passes no request; Http11ResponseParser overrides this to pass its request
   * context.
   */
  protected BodyParser getBodyParser(HttpMessage message, HttpRequest request)
    throws ParsingException
  { if (_body_parser_pool == null)
      return BodyParserFactory.getBodyParser(message, request,
                                             isContentSavingEnabled(),
                                             isContentDecodingEnabled());
    else
      return _body_parser_pool.getParser(message, request,
					 isContentSavingEnabled(),
                                         isContentDecodingEnabled());
  }

  protected boolean isContentDecodingEnabled()
  { return false;
  }

  protected void parseBody(ByteBuffer buffer) throws ParsingException
  { int datastart = buffer.position();
    _body_parser.parseData(buffer);

    if (_listener != null)
    { int dataremainstart = buffer.position();
      int dataremainlimit = buffer.limit();
      try
      { buffer.position(datastart).limit(dataremainstart);
        _listener.bodyRawBytesParsed(buffer);
      }
      finally
      { buffer.limit(dataremainlimit).position(dataremainstart);
      }
    }

    if (_body_parser.isComplete())
      finishBody();
  }


  /**
   * Returns at once if the message is already complete, so a second finish changes nothing.
   */
  private void finishBody()
  { if (_message_complete)
      return;

    HttpMessage message = getMessage();
    if (_body_parser == null)
      // There is nothing to finish.
      return;

    ContentParser content_parser = _body_parser.getContentParser();
    ByteArrayBuffer content_bab = content_parser.peekContentBuffer();
    byte[] content_bts = null;
    int content_len = 0;

    // Without a content buffer, the content is stored as null with length 0.
    if (content_bab != null)
    { content_bts = content_bab.peekByteArray();
      content_len = content_bab.getDataLength();
    }

    if (_body_parser.isContentRaw())
    { MessageBody body = message.getBody();
      if (body != null)
        body.setBytes(content_bts, content_len);
      else
        message.setBody(new MessageBody(content_bts, content_len));
    }
    else
    { // The content is already decoded. The content length is exactly how
      // big the buffer is and the content length will be wrong in the header.
      // The content length should be set to the size of the encoded data.
      message.setContent(content_bab);
      if (message instanceof HttpResponse)
        ((HttpResponse) message).setContentLength(content_parser.getRawContentLength());
    }

    if (_listener != null)
      _listener.bodyComplete(content_bts, content_len);

    _message_complete = true;
  }


  public void setContentSavingEnabled(boolean save)
  { _save_content = save;
  }

  public boolean isContentSavingEnabled()
  { return _save_content;
  }

  public void setParserListener(ParserListener listener)
  { _listener = listener;
    _header_parser.setParserListener(listener);
  }

  /**
   * Returns -1 while the header is incomplete and 0 when no body parser was chosen.
   */
  public int estimateRemainingBytes()
  { if (_header_parser.isHeaderComplete())
    { if (_body_parser == null)
        return 0;
      else
        return _body_parser.estimateRemainingBytes();
    }
    else
      return -1;
  }

  public void setBodyParserPool(BodyParserPool body_parser_pool)
  { _body_parser_pool = body_parser_pool;
  }

  public abstract HttpMessage getMessage();

  protected boolean _message_complete;
  protected HeaderParser _header_parser = new HeaderParser();
  protected BodyParser _body_parser = null;
  private boolean _save_content = true;
  protected ParserListener _listener = null;
  protected BodyParserPool _body_parser_pool = null;
}
